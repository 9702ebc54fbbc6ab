/*
 * Defines the quest book wand item, which shows two translated tooltip lines, one describing the
 * item and one about permission.
 */
package net.evvavo.shels_quest_book.content.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class QuestBookWand  extends Item {

    public QuestBookWand() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public void m_7373_(ItemStack stack, Level world, List<Component> tooltip,
                        TooltipFlag flag) {
        // The description line comes first in gray and the permission line second in dark gray,
        // both added after any lines the list already holds.
        tooltip.add(Component.m_237115_("item.shels_quest_book.quest_book_wand.desc")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.shels_quest_book.quest_book_wand.permission")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

}
