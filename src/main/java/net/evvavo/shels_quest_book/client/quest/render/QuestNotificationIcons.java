/*
 * Draws the 16 by 16 icon of a notice. It uses the icon's texture, scaled to fit, when there is
 * one. Otherwise it uses the icon's item, then the item QuestApi gives for the quest, and finally
 * Items.f_42517_.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.quest.definition.QuestNotificationIcon;

public class QuestNotificationIcons {
    private QuestNotificationIcons() {
    }

    public static void draw(GuiGraphics graphics, QuestNotificationIcon icon, String questId, int x, int y) {
        var image = icon == null || icon.texture() == null ? null : QuestCategoryTextures.size(Minecraft.m_91087_().m_91098_(), icon.texture()).orElse(null);
        if (image != null) {
            // Fit the longer side of the texture into a 16x16 cell
            float scale = 16f / Math.max(image.width(), image.height());
            // For example, a 32 by 16 texture gives scale 0.5, a 16 by 8 image and a vertical
            // offset of 4. Math.max keeps a very thin side at least 1, since 64 by 1 would
            // otherwise round its height to 0.
            int width = Math.max(1, Math.round(image.width() * scale));
            int height = Math.max(1, Math.round(image.height() * scale));
            graphics.m_280262_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Drawn fully opaque, unlike category icons, which take their alpha from a colour.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            graphics.m_280411_(icon.texture(), x + (16 - width) / 2, y + (16 - height) / 2, width, height,
                    0, 0, image.width(), image.height(), image.width(), image.height());
            graphics.m_280262_();
            return;
        }
        var item = icon == null || icon.item() == null ? null : ForgeRegistries.ITEMS.getValue(icon.item());
        // An item that is missing or equal to Items.f_41852_ falls back to the quest's icon from
        // QuestApi; if that is also missing or f_41852_, Items.f_42517_ is drawn.
        if (item == null || item == Items.f_41852_) {
            item = ForgeRegistries.ITEMS.getValue(QuestApi.notificationIcon(questId));
        }
        graphics.m_280480_(new ItemStack(item == null || item == Items.f_41852_ ? Items.f_42517_ : item), x, y);
    }
}
