/*
 * Fixed set of GUI icons, each holding a texture under shels_quest_book:textures/gui/icons and its
 * exact pixel size. Drawing sets the shader colour from an ARGB tint, blits the texture one-to-one
 * at that size, then resets the colour and blending. drawQuestNavigation first asks UiSkins for a
 * skin replacement, using a relative path built from the same name, and falls back to the default
 * texture when there is none.
 */
package net.evvavo.shels_quest_book.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Native-size GUI icons.
 */
public enum GuiIcons {
    CATEGORY_ALL("category_all", 9, 9),
    CATEGORY_MAIN("category_main", 9, 9),
    CATEGORY_SIDE("category_side", 9, 9),
    CATEGORY_OTHER("category_other", 9, 9),
    CATEGORY_COMPLETED("category_completed", 9, 9),
    SETTINGS("settings", 9, 9),
    ADD("add", 9, 9),
    DELETE("delete", 9, 9),
    EXIT("exit", 9, 9),
    RESET("reset", 11, 11),
    ARROW_UP("arrow_up", 9, 9),
    ARROW_DOWN("arrow_down", 9, 9),
    PIN("pin", 11, 14),
    EXPAND("expand", 7, 7),
    COLLAPSE("collapse", 7, 7),
    CHEVRON_LEFT("chevron_left", 6, 7),
    CHEVRON_RIGHT("chevron_right", 6, 7),
    SCROLL_DOWN("scroll_down", 10, 6),
    FILTER("filter", 14, 10),
    CHECK("check", 12, 9),
    LINK_ARROW("link_arrow", 6, 11),
    LOGS("logs", 11, 11),
    ENCYCLOPEDIA_CATEGORIES("encyclopedia_categories", 13, 13),
    CHECKBOX_CHECKED("checkbox_checked", 14, 14),
    CHECKBOX_UNCHECKED("checkbox_unchecked", 14, 14);

    private final ResourceLocation texture;
    private final String questNavigationPath;
    private final int width;
    private final int height;

    GuiIcons(String name, int width, int height) {
        this.texture = ResourceLocation.fromNamespaceAndPath(
                "shels_quest_book", "textures/gui/icons/" + name + ".png");
        // Relative path handed to UiSkins.optionalQuestTexture; a null result means no skin
        // replacement exists.
        this.questNavigationPath = "quest/navigation/" + name + ".png";
        this.width = width;
        this.height = height;
    }

    public int width() { return width; }

    public int height() { return height; }

    /** Draw at the exact source size using white/no tint. */
    public void draw(GuiGraphics graphics, int x, int y) { draw(graphics, x, y, 0xFFFFFFFF); }

    /** Draw at the exact source size with an ARGB tint. */
    public void draw(GuiGraphics graphics, int x, int y, int color) {
        draw(graphics, texture, x, y, color);
    }

    /** Quest-navigation skin texture, untinted but keeping the alpha; the default icon otherwise. */
    public void drawQuestNavigation(GuiGraphics graphics, int x, int y, int color) {
        ResourceLocation override = UiSkins.optionalQuestTexture(questNavigationPath);
        if (override == null) {
            draw(graphics, x, y, color);
            return;
        }
        // OR-ing with 0x00FFFFFF whitens the tint but keeps its alpha. For example, 0x80FF0000
        // becomes 0x80FFFFFF, so the skin texture is drawn in its own colours at about half
        // opacity.
        draw(graphics, override, x, y, color | 0x00FFFFFF);
    }

    private void draw(GuiGraphics graphics, ResourceLocation source, int x, int y, int color) {
        graphics.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Each byte becomes a 0..1 multiplier. For example, 0xFF808080 gives 128/255 ≈ 0.50 for
        // red, green and blue and 1.0 for alpha; the unsigned shift keeps the alpha byte positive.
        RenderSystem.setShaderColor(
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                ((color >>> 24) & 0xFF) / 255.0F);
        try {
            // The icon's width and height serve both as drawn size and as texture size, with
            // source offset 0,0, so the whole image maps onto the icon area without scaling.
            graphics.m_280163_(source, x, y, 0.0F, 0.0F, width, height, width, height);
            graphics.m_280262_();
        } finally {
            // Restoring white and disabling blend in finally stops the tint from reaching later
            // draws, even when the blit throws.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
        }
    }
}
