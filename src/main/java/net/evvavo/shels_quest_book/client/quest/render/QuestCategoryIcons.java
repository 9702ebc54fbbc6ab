/*
 * Draws a category icon into a 9 by 9 cell. It tries the icon's texture first, then the icon's
 * item, then a built-in icon chosen by primary category. The texture and item paths take only the
 * alpha byte of color, while the built-in icon receives the whole value.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;

public class QuestCategoryIcons {
    private QuestCategoryIcons() {
    }

    public static void draw(GuiGraphics graphics, ResourceLocation category, int x, int y, int color) {
        draw(graphics, ClientQuestCategories.get(category), x, y, color);
    }

    public static void draw(GuiGraphics graphics, QuestCategory category, int x, int y, int color) {
        var icon = category.icon();
        // size returns an Optional; when the texture or its size is absent, drawing falls through
        // to the item path.
        var texture = icon == null || icon.texture() == null ? null : QuestCategoryTextures.size(Minecraft.m_91087_().m_91098_(), icon.texture()).orElse(null);
        if (texture != null) {
            int width = texture.displayWidth();
            int height = texture.displayHeight();
            graphics.m_280262_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Alpha comes from the top byte of color, so a top byte of 0x80 gives 128/255, about
            // 0.5. The finally below resets the shader colour, so later draws are not faded even
            // if drawing throws.
            RenderSystem.setShaderColor(1, 1, 1, (color >>> 24) / 255f);
            try {
                // Centred by display size, so a texture 7 wide sits 1 unit right of x. The
                // texture's own width and height are passed as both the region and the full size.
                graphics.m_280411_(icon.texture(), x + (9 - width) / 2, y + (9 - height) / 2, width, height,
                        0, 0, texture.width(), texture.height(), texture.width(), texture.height());
                graphics.m_280262_();
            } finally {
                RenderSystem.setShaderColor(1, 1, 1, 1);
            }
            return;
        }
        var item = icon == null || icon.item() == null ? null : ForgeRegistries.ITEMS.getValue(icon.item());
        // An item equal to Items.f_41852_ is treated as missing.
        if (item != null && item != Items.f_41852_) {
            graphics.m_280262_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1, 1, 1, (color >>> 24) / 255f);
            graphics.m_280168_().m_85836_();
            try {
                graphics.m_280168_().m_252880_(x, y, 0);
                // Scaling by 9/16 shrinks a 16-unit item into the 9-unit cell; m_85836_ here and
                // m_85849_ in finally keep this translate and scale from reaching later draws.
                graphics.m_280168_().m_85841_(9f / 16f, 9f / 16f, 1f);
                graphics.m_280480_(new ItemStack(item), 0, 0);
            } finally {
                graphics.m_280262_();
                graphics.m_280168_().m_85849_();
                RenderSystem.setShaderColor(1, 1, 1, 1);
            }
            return;
        }
        // MAIN and SIDE get their own icons; any other value, null included, gets CATEGORY_OTHER.
        var fallback = category.primaryCategory() == QuestPrimaryCategory.MAIN ? GuiIcons.CATEGORY_MAIN
                : category.primaryCategory() == QuestPrimaryCategory.SIDE ? GuiIcons.CATEGORY_SIDE : GuiIcons.CATEGORY_OTHER;
        fallback.draw(graphics, x, y, color);
    }
}
