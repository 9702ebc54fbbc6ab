// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The in-game HUD: its overlays in drawing order (the game's first, then those registered through
 * RegisterGuiOverlaysEvent). Each draw posts RenderGuiOverlayEvent.Pre and skips a cancelled one.
 */
public class ForgeGui {
    private final Minecraft minecraft;
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();
    private int chatY = -1;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) overlays.add(overlay.type());
    }

    /**
     * The chat panel: its bottom sits 40 above the window's bottom, where listeners of
     * CustomizeGuiOverlayEvent.Chat may move it; the host shows where it was drawn.
     */
    void renderChat(int height) {
        CustomizeGuiOverlayEvent.Chat event = new CustomizeGuiOverlayEvent.Chat(minecraft.m_91268_(), height - 40);
        MinecraftForge.EVENT_BUS.post(event);
        chatY = event.getPosY();
    }

    /** Host side: where the chat panel was last drawn (its bottom), or -1 before the first frame. */
    public int chatY() {
        return chatY;
    }

    /** The overlays in drawing order; RegisterGuiOverlaysEvent adds to this list. */
    public List<NamedGuiOverlay> overlays() {
        return overlays;
    }

    /** Draws every overlay on the window's scaled size. */
    public void render(GuiGraphics graphics, float partialTick) {
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        for (NamedGuiOverlay overlay : List.copyOf(overlays)) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(overlay))) continue;
            // No RenderGuiOverlayEvent.Post follows, which Forge posts after each overlay it
            // draws.
            overlay.overlay().render(this, graphics, partialTick, width, height);
        }
    }
}
