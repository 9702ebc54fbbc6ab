// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/** How an advancement is shown: its title. */
public class DisplayInfo {
    private final Component title;

    public DisplayInfo(Component title) {
        this.title = title;
    }

    public Component m_14977_() {
        return title;
    }
}
