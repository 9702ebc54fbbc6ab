// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A kind of item. Its description id comes from its registry name ("item.minecraft.stone"), so
 * its name is the translation of that key.
 */
public class Item implements ItemLike {
    private final int maxStackSize;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public int maxStackSize() {
        return maxStackSize;
    }

    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    /** The name of a stack of this item. */
    public Component getName(ItemStack stack) {
        return m_41466_();
    }

    /** A stack of one of this item. */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** Adds lines under the name in the item's tooltip; none by default. */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        // The game's Item.toString gives only the path; here the namespace is kept, so a stack
        // prints as "1 minecraft:stone", not "1 stone".
        return id != null ? id.toString() : getClass().getSimpleName();
    }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
