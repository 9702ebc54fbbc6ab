// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /** suggestResource: ids whose full text or path starts with what is typed. */
    static CompletableFuture<Suggestions> m_82957_(Stream<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        ids.map(ResourceLocation::toString).forEach(id -> {
            String path = id.substring(id.indexOf(':') + 1);
            if (id.toLowerCase(Locale.ROOT).startsWith(typed) || path.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(id);
            }
        });
        return builder.buildFuture();
    }

    /** Words that start with what is typed. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> words, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String word : words) {
            if (word.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(word);
            }
        }
        return builder.buildFuture();
    }
}
