// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/** How an advancement is shown: its title and description. */
public class DisplayInfo {
    private final Component title;
    private final Component description;

    public DisplayInfo(Component title, Component description) {
        this.title = title;
        this.description = description;
    }

    public Component m_14977_() {
        return title;
    }

    public Component description() {
        return description;
    }
}
