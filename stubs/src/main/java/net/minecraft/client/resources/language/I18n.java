// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

/** Client-side translation through the current language. */
public final class I18n {
    private I18n() {
    }

    /** True when the current language has a text for the key (a missing key reads as itself). */
    public static boolean m_118936_(String key) {
        return !Language.m_128107_().m_6834_(key).equals(key);
    }

    /**
     * The translated text with its arguments formatted in; a missing key gives the key itself, and
     * a text that the arguments do not fit is given as it stands.
     */
    public static String m_118938_(String key, Object... args) {
        String format = Language.m_128107_().m_6834_(key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException unfit) {
            // The real I18n returns this text with "Format error: " in front of it.
            return format;
        }
    }
}
