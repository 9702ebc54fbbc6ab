/*
 * Lets the user pick a stack from the local player's inventory and passes a one-item copy to the
 * select callback. build takes a snapshot of the inventory's non-empty slots once. rows filters
 * that snapshot against the search text and rebuilds the list each time the query changes.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** 从背包选择物品，并复制单件 ItemStack。 */
class QuestInventoryScreen extends QuestEditorScreen {
    /**
     * index is the 0-based inventory slot. stack is a copy taken at build time, so later inventory
     * changes do not affect it.
     */
    private record Slot(int index, ItemStack stack) {
    }

    private final Consumer<ItemStack> select;
    private final Component hint;
    private final Component itemTooltip;
    private List<Slot> slots = List.of();
    private String query = "";
    private WandList list;

    QuestInventoryScreen(WandScreen parent, Consumer<ItemStack> select) {
        this(parent, select, QuestAuthorScreen.q("inventory_hint"), QuestAuthorScreen.q("help.copy_inventory"));
    }

    QuestInventoryScreen(WandScreen parent, Consumer<ItemStack> select, Component hint, Component itemTooltip) {
        super(parent, QuestAuthorScreen.q("copy_inventory"));
        this.select = select;
        this.hint = hint;
        this.itemTooltip = itemTooltip;
    }

    @Override
    protected int panelWidth() {
        return 500;
    }

    @Override
    protected int panelHeight() {
        return 370;
    }

    @Override
    protected void build() {
        var items = new ArrayList<Slot>();
        // With no player present, the list stays empty and shows the empty-inventory text.
        if (f_96541_.f_91074_ != null) {
            for (int i = 0; i < f_96541_.f_91074_.m_150109_().m_6643_(); i++) {
                ItemStack stack = f_96541_.f_91074_.m_150109_().m_8020_(i);
                if (!stack.m_41619_()) items.add(new Slot(i, stack.m_41777_()));
            }
        }
        slots = List.copyOf(items);
        // Each edit to the search field stores the query and re-filters the same snapshot, without
        // reading the inventory again.
        input(left + 12, top + 42, right - left - 24, query, "search", next -> {
            query = next;
            rows();
        });
        list = list(left + 12, top + 72, right - left - 24, bottom - top - 134, f_96539_, false).framed();
        rows();
        footerBackButton();
    }

    private void rows() {
        // Matching ignores case and checks the display name followed by the registry key. For
        // example, "iron" matches a stack whose key is minecraft:iron_ingot.
        String needle = query.toLowerCase(Locale.ROOT);
        list.emptyText(QuestAuthorScreen.q("inventory_empty"));
        // The subtitle shows the slot number from 1, the registry key, and "NBT" when the stack
        // has a tag, for example "#1 · minecraft:stone".
        list.rows(slots.stream().filter(slot -> (slot.stack().m_41786_().getString() + " "
                        + ForgeRegistries.ITEMS.getKey(slot.stack().m_41720_())).toLowerCase(Locale.ROOT).contains(needle))
                .map(slot -> new WandList.Row(slot.stack().m_41786_().m_6881_(),
                        Component.m_237113_("#" + (slot.index() + 1) + " · "
                                + ForgeRegistries.ITEMS.getKey(slot.stack().m_41720_())
                                + (slot.stack().m_41782_() ? " · NBT" : "")), false, () -> {
                    // The snapshot is copied again and its count is set to 1, so the callback
                    // cannot change the snapshot and always receives a single item.
                    ItemStack item = slot.stack().m_41777_();
                    item.m_41764_(1);
                    select.accept(item);
                    // The screen closes only if it is still current, because select may already
                    // have opened another screen, as copyInventory does with QuestRewardScreen.
                    if (f_96541_.f_91080_ == this) m_7379_();
                }, itemTooltip, null))
                .toList(), 0);
    }

    @Override
    protected void content(GuiGraphics g) {
        g.m_280614_(f_96547_, shorten(hint, right - left - 24), left + 12, bottom - 54, 0xa5adb7, false);
    }
}
