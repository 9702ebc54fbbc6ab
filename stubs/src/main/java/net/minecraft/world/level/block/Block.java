// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/** A block type. Its name and item follow from its registry key in ForgeRegistries.BLOCKS. */
public class Block implements ItemLike {
    /** getDescriptionId: block.<namespace>.<path>. */
    public String m_7705_() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** getName: the translated description id. */
    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    /** asItem: the item registered under the block's id. */
    @Override
    public Item m_5456_() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        // An unregistered block gives null here; the real block gives air when it has no item.
        return id == null ? null : ForgeRegistries.ITEMS.getValue(id);
    }
}
