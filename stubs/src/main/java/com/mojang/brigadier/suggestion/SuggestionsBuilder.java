// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** Gathers the completions offered for the typed word. */
public class SuggestionsBuilder {
    private final String typed;
    private final Set<String> offered = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public SuggestionsBuilder(String typed) {
        this.typed = typed;
    }

    public String typedLowerCase() {
        return typed.toLowerCase(Locale.ROOT);
    }

    public void suggest(String text) {
        offered.add(text);
    }

    /** The completions in alphabetical order, each once; what is typed already is none. */
    public List<String> build() {
        // Plain strings here; brigadier builds a Suggestions object with each text's range.
        return offered.stream().filter(text -> !text.equals(typed)).toList();
    }
}
