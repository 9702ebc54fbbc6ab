// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * A menu over slots. broadcastChanges compares every slot with what it held at the last broadcast
 * and tells the listeners about each slot that changed.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();

    protected Slot addSlot(Slot slot) {
        f_38839_.add(slot);
        lastSlots.add(slot.getItem().m_41777_());
        return slot;
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public void m_38893_(ContainerListener listener) {
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        broadcastChanges(true);
    }

    public void m_38943_(ContainerListener listener) {
        listeners.remove(listener);
    }

    public void m_38946_() {
        broadcastChanges(false);
    }

    /**
     * Only slots are compared here; the game also sends data values through m_142153_ and the
     * carried stack.
     */
    private void broadcastChanges(boolean all) {
        for (int index = 0; index < f_38839_.size(); index++) {
            ItemStack current = f_38839_.get(index).getItem();
            if (all || !ItemStack.m_41728_(lastSlots.get(index), current)) {
                ItemStack copy = current.m_41777_();
                lastSlots.set(index, copy);
                for (ContainerListener listener : List.copyOf(listeners)) {
                    listener.m_7934_(this, index, copy);
                }
            }
        }
    }

    /** Host side: the menu was closed. */
    public void removed(net.minecraft.world.entity.player.Player player) {
    }
}
