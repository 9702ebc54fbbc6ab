// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** A spawn egg for an entity type; spawning from it and its two tints are the game's work, so neither is kept. */
public class ForgeSpawnEggItem extends Item {
    /**
     * Extends Item directly, unlike Forge's class, which extends the game's SpawnEggItem.
     */
    public ForgeSpawnEggItem(Supplier<? extends EntityType<?>> type, int backgroundColor, int highlightColor,
                             Item.Properties properties) {
        super(properties);
    }
}
