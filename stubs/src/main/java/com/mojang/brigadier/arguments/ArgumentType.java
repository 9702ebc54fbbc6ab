// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/** Reads the value of one typed word, or refuses it. */
public interface ArgumentType<T> {
    /**
     * Brigadier's parse reads from a StringReader, not from a word already cut out.
     */
    T parse(String word) throws CommandSyntaxException;

    /** Completions of the typed word; none unless the type knows its values. */
    default void suggest(CommandContext<?> context, SuggestionsBuilder builder) {
    }
}
