// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** A language the client offers, shown by its name and region, as in "English (US)". */
public final class LanguageInfo {
    private final Component shown;

    public LanguageInfo(String name, String region) {
        this.shown = Component.m_237113_(name + " (" + region + ")");
    }

    public Component m_264517_() {
        return shown;
    }
}
