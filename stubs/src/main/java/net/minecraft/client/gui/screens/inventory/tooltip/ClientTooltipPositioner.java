// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.screens.inventory.tooltip;

/** Places a tooltip of the given size near the pointer inside the screen. */
public interface ClientTooltipPositioner {
    /**
     * Returns {x, y} here; Minecraft's returns a Vector2ic.
     */
    int[] position(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height);
}
