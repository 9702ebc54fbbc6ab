// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A count of one item with an optional NBT tag. A stack of no item, of air or of zero or fewer is
 * empty; an empty stack reads as air with count 0. Saved as {id:"ns:path", Count:byte, tag:{...}}.
 */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    // Item and count

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public int m_41741_() {
        return m_41720_().maxStackSize();
    }

    // Tag

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** The custom name (display.Name, a JSON text) if there is one, else the item's name. */
    public Component m_41786_() {
        if (tag != null) {
            CompoundTag display = tag.m_128469_("display");
            if (display.m_128425_("Name", Tag.TAG_STRING)) {
                try {
                    // An unreadable or null name stays in the tag here; the game's getHoverName
                    // removes display.Name in that case.
                    Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
                    if (name != null) return name;
                } catch (RuntimeException invalid) {
                    // Falls back to the item's own name, as for an unreadable custom name.
                }
            }
        }
        return m_41720_().getName(this);
    }

    // Comparison

    /** Same item and equal tags (no tag and an empty tag differ); counts are not compared. */
    public static boolean m_150942_(ItemStack first, ItemStack second) {
        return first.m_41720_() == second.m_41720_() && Objects.equals(first.tagOrNull(), second.tagOrNull());
    }

    /** Both empty, or the same item, tag and count. */
    public static boolean m_41728_(ItemStack first, ItemStack second) {
        if (first.m_41619_() && second.m_41619_()) return true;
        return first.m_41613_() == second.m_41613_() && m_150942_(first, second);
    }

    private CompoundTag tagOrNull() {
        return m_41619_() ? null : tag;
    }

    // NBT

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null && !m_41619_()) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** A stack from what save wrote; an unknown or missing item gives the empty stack. */
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, (int) saved.m_128454_("Count"));
        if (saved.m_128425_("tag", Tag.TAG_COMPOUND)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack.m_41619_() ? f_41583_ : stack;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
