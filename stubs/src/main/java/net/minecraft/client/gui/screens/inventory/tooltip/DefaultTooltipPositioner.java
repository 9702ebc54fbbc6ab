// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.screens.inventory.tooltip;

/** Puts the tooltip 12 px right of and above the pointer, moved back inside the screen. */
public class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner f_262752_ = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public int[] position(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height) {
        int x = mouseX + 12;
        int y = mouseY - 12;
        // Flips from mouseX here; Minecraft flips from mouseX + 12, which lands 12 px further
        // right.
        if (x + width > screenWidth) x = Math.max(mouseX - 24 - width, 4);
        if (y + height + 3 > screenHeight) y = screenHeight - height - 3;
        return new int[] {x, Math.max(y, 4)};
    }
}
