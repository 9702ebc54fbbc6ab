// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.resources.language;

import java.util.Map;

/** The languages the client offers, by code: English (US) as "en_us". */
public class LanguageManager {
    /**
     * Only English (US) exists here, unlike the real manager, which lists every language in the
     * loaded resource packs.
     */
    private final Map<String, LanguageInfo> languages = Map.of("en_us", new LanguageInfo("English", "US"));

    /** The language with this code, or null. */
    public LanguageInfo m_118976_(String code) {
        return languages.get(code);
    }

    public Map<String, LanguageInfo> m_264450_() {
        return languages;
    }
}
