// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.StatType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The registries the mod names. They start empty; the host puts the vanilla entries in with
 * IForgeRegistry.register(id, value), and DeferredRegister adds the mod's entries on RegisterEvent.
 */
public final class ForgeRegistries {
    private static final Map<ResourceLocation, ForgeRegistry<?>> BY_NAME = new ConcurrentHashMap<>();

    public static final IForgeRegistry<Item> ITEMS = make("item");
    public static final IForgeRegistry<Block> BLOCKS = make("block");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("entity_type");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event");
    public static final IForgeRegistry<StatType<?>> STAT_TYPES = make("stat_type");
    public static final IForgeRegistry<Attribute> ATTRIBUTES = make("attribute");

    private ForgeRegistries() {
    }

    private static <V> IForgeRegistry<V> make(String name) {
        return registry(ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("minecraft", name)));
    }

    /** Host side too: the registry with that key; one not named above (such as creative tabs) is made on first use. */
    @SuppressWarnings("unchecked")
    public static <V> IForgeRegistry<V> registry(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) BY_NAME.computeIfAbsent(key.m_135782_(),
                ignored -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key));
    }
}
