package net.evvavo.shels_quest_book.client.render;

import net.minecraft.client.gui.GuiGraphics;

/** Common currency mark. */
public class CurrencyIcon {
    private CurrencyIcon() {}
    /** Draw the mark at its natural size. */
    public static void draw(GuiGraphics graphics, int x, int y) {
        // Always drawn at the material's own source width and height, untinted.
        PlayerUiMaterials.COMMON_CURRENCY.draw(graphics, x, y);
    }
}
