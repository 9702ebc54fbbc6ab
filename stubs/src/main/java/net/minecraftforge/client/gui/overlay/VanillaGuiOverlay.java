// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The game's own HUD overlays; the stand-in draws nothing for them, but posts their events. */
public enum VanillaGuiOverlay {
    ITEM_NAME("item_name");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String path) {
        this.type = new NamedGuiOverlay(ResourceLocation.parse("minecraft:" + path),
                (gui, graphics, partialTick, width, height) -> { });
    }

    public ResourceLocation id() {
        return type.id();
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
