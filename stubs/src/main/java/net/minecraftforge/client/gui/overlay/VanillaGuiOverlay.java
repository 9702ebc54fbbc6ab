// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/**
 * The game's own HUD overlays; the stand-in draws nothing for them, but posts their events (the
 * chat panel its CustomizeGuiOverlayEvent.Chat).
 */
public enum VanillaGuiOverlay {
    /**
     * Only two here; Forge lists every vanilla HUD layer, hotbar and crosshair among them.
     */
    ITEM_NAME("item_name", (gui, graphics, partialTick, width, height) -> { }),
    CHAT_PANEL("chat_panel", (gui, graphics, partialTick, width, height) -> gui.renderChat(height));

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String path, IGuiOverlay overlay) {
        this.type = new NamedGuiOverlay(ResourceLocation.parse("minecraft:" + path), overlay);
    }

    public ResourceLocation id() {
        return type.id();
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
