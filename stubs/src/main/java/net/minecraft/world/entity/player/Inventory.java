// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's inventory: 36 main slots (0-8 the hotbar), then 4 armour slots and the off hand, 41 in
 * all. Each change counts up the change counter.
 */
public class Inventory implements Container {
    public static final int MAIN_SIZE = 36;
    public static final int HOTBAR_SIZE = 9;

    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(MAIN_SIZE, ItemStack.f_41583_);
    public final NonNullList<ItemStack> armor = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> offhand = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** The selected hotbar slot (0-8). */
    public int selected;
    private int timesChanged;

    private List<ItemStack> list(int slot) {
        if (slot < MAIN_SIZE) return f_35974_;
        if (slot < MAIN_SIZE + armor.size()) return armor;
        return offhand;
    }

    private int offset(int slot) {
        if (slot < MAIN_SIZE) return slot;
        if (slot < MAIN_SIZE + armor.size()) return slot - MAIN_SIZE;
        return slot - MAIN_SIZE - armor.size();
    }

    public int m_6643_() {
        return f_35974_.size() + armor.size() + offhand.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        if (slot < 0 || slot >= m_6643_()) return ItemStack.f_41583_;
        return list(slot).get(offset(slot));
    }

    /** Host side: puts a stack in a slot. */
    public void setItem(int slot, ItemStack stack) {
        list(slot).set(offset(slot), stack);
        m_6596_();
    }

    public ItemStack getSelected() {
        // The game gives the empty stack when selected is outside 0-8; here any main slot index is
        // read.
        return f_35974_.get(selected);
    }

    /**
     * Adds the stack: first onto stacks of the same item and tag that have room, then into empty
     * main slots. The stack given shrinks by what went in; true when all of it did.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        // Scans from slot 0; the game tries the selected slot and the off hand first, and puts a
        // damaged stack straight into a free slot.
        for (int slot = 0; slot < MAIN_SIZE && !stack.m_41619_(); slot++) {
            ItemStack present = f_35974_.get(slot);
            if (!present.m_41619_() && ItemStack.m_150942_(present, stack)) {
                int room = Math.min(present.m_41741_(), 64) - present.m_41613_();
                int moved = Math.min(room, stack.m_41613_());
                if (moved > 0) {
                    present.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.m_41619_(); slot++) {
            if (f_35974_.get(slot).m_41619_()) {
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(Math.min(stack.m_41613_(), stack.m_41741_()));
                f_35974_.set(slot, placed);
                stack.m_41774_(placed.m_41613_());
            }
        }
        if (stack.m_41613_() != before) m_6596_();
        return stack.m_41619_();
    }

    /** setChanged. */
    public void m_6596_() {
        timesChanged++;
    }

    public int m_36072_() {
        return timesChanged;
    }
}
