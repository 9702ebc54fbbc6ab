// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.commands;

import java.util.Locale;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /** suggestResource: ids whose full text or path starts with what is typed. */
    static void m_82957_(Stream<ResourceLocation> ids, SuggestionsBuilder builder) {
        // The real game also matches the namespace and word starts inside the path, such as after
        // an underscore; here only the start of the full id or the path counts.
        String typed = builder.typedLowerCase();
        ids.map(ResourceLocation::toString).forEach(id -> {
            String path = id.substring(id.indexOf(':') + 1);
            if (id.toLowerCase(Locale.ROOT).startsWith(typed) || path.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(id);
            }
        });
    }

    /** Words that start with what is typed. */
    static void suggest(Iterable<String> words, SuggestionsBuilder builder) {
        String typed = builder.typedLowerCase();
        for (String word : words) {
            if (word.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(word);
            }
        }
    }
}
