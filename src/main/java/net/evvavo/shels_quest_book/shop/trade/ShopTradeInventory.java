/*
 * Holds a working list of item stacks for a trade so items can be counted, removed and added
 * without touching the source list. Stacks are taken through m_41777_ on the way in and out, and
 * take and give walk slots in list order, throwing ShopTradeFailure when they cannot complete.
 */
package net.evvavo.shels_quest_book.shop.trade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ShopTradeInventory {

    private List<ItemStack> slots;

    public ShopTradeInventory(List<ItemStack> original) {
        slots = new ArrayList<>(original.stream().map(ItemStack::m_41777_).toList());
    }

    public List<ItemStack> snapshot() {
        return slots.stream().map(ItemStack::m_41777_).toList();
    }

    /**
     * With exact set, stacks match through ItemStack.m_150942_; otherwise any stack for which
     * m_150930_ holds for the sample's m_41720_ counts.
     */
    public long count(ItemStack sample, boolean exact) {
        return slots.stream().filter(stack -> exact
                        ? ItemStack.m_150942_(stack, sample)
                        : stack.m_150930_(sample.m_41720_()))
                .mapToLong(ItemStack::m_41613_).sum();
    }

    /**
     * Removes from matching slots front to back; if the total falls short it throws ITEMS after
     * earlier slots were already reduced, so callers must drop this inventory on failure.
     */
    public void take(ItemStack sample, long amount, boolean exact) {
        if (sample.m_41619_() || amount < 1) throw new ShopTradeFailure(ShopTradeFailure.Reason.INVALID);
        var remaining = amount;
        for (var stack : slots) {
            if (!(exact ? ItemStack.m_150942_(stack, sample) : stack.m_150930_(sample.m_41720_()))) continue;
            var removed = (int) Math.min(remaining, stack.m_41613_());
            stack.m_41774_(removed);
            remaining -= removed;
            if (remaining == 0) return;
        }
        throw new ShopTradeFailure(ShopTradeFailure.Reason.ITEMS);
    }

    /**
     * Tops up matching stacks first, then fills slots for which m_41619_ holds, each capped at
     * min(64, m_41741_): giving 100 with one stack of 40 adds 24, then 64 and 12 in new slots.
     */
    public void give(ItemStack sample, long amount) {
        if (sample.m_41619_() || amount < 1) throw new ShopTradeFailure(ShopTradeFailure.Reason.INVALID);
        var remaining = amount;
        for (var stack : slots) {
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, sample)) {
                var space = (int) Math.min(remaining, Math.max(0,
                        Math.min(64, stack.m_41741_()) - stack.m_41613_()));
                stack.m_41769_(space);
                remaining -= space;
                if (remaining == 0) return;
            }
        }
        for (int index = 0; index < slots.size(); index++) {
            if (!slots.get(index).m_41619_()) continue;
            var space = (int) Math.min(remaining, Math.min(64, sample.m_41741_()));
            var stack = sample.m_41777_();
            stack.m_41764_(space);
            slots.set(index, stack);
            remaining -= space;
            if (remaining == 0) return;
        }
        // Reached only when some amount could not be placed; slots filled so far stay changed.
        throw new ShopTradeFailure(ShopTradeFailure.Reason.SPACE);
    }
}
