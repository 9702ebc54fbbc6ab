// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.CommandContext;

/** Offers completions of the typed word for an argument. */
@FunctionalInterface
public interface SuggestionProvider<S> {
    /**
     * Returns nothing, where brigadier's provider gives a CompletableFuture of Suggestions.
     */
    void suggest(CommandContext<S> context, SuggestionsBuilder builder);
}
