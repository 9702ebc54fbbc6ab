// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.stats;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * The vanilla stat types, registered in ForgeRegistries.STAT_TYPES when this class loads. Their
 * registries are views of the Forge registries (rebuilt when those grow), so the mod's own items
 * and entities count too; minecraft:custom counts the custom statistic ids below.
 */
public final class Stats {
    /** The custom statistics (minecraft:custom). */
    public static final List<String> CUSTOM_IDS = List.of("jump", "play_time", "walk_one_cm", "sneak_time",
            "mob_kills", "player_kills", "deaths", "damage_dealt", "damage_taken", "talked_to_villager");
    /**
     * Holds only the ten CUSTOM_IDS; Minecraft's custom statistic registry has many more ids, such
     * as leave_game.
     */
    private static final Registry<ResourceLocation> CUSTOM_REGISTRY = customRegistry();

    public static final StatType<Block> BLOCK_MINED = register("mined", () -> view("block", ForgeRegistries.BLOCKS));
    public static final StatType<Item> ITEM_CRAFTED = register("crafted", () -> view("item", ForgeRegistries.ITEMS));
    public static final StatType<EntityType<?>> ENTITY_KILLED = register("killed", () -> view("entity_type", ForgeRegistries.ENTITY_TYPES));
    public static final StatType<ResourceLocation> CUSTOM = register("custom", () -> CUSTOM_REGISTRY);

    static {
        Stats.<Item>register("used", () -> view("item", ForgeRegistries.ITEMS));
        Stats.<Item>register("broken", () -> view("item", ForgeRegistries.ITEMS));
        Stats.<Item>register("picked_up", () -> view("item", ForgeRegistries.ITEMS));
        Stats.<Item>register("dropped", () -> view("item", ForgeRegistries.ITEMS));
        Stats.<EntityType<?>>register("killed_by", () -> view("entity_type", ForgeRegistries.ENTITY_TYPES));
    }

    private static final Map<String, Registry<?>> VIEWS = new java.util.concurrent.ConcurrentHashMap<>();

    private Stats() {
    }

    private static <T> StatType<T> register(String name, java.util.function.Supplier<Registry<T>> registry) {
        StatType<T> type = new StatType<>(registry, "stat_type.minecraft." + name);
        ForgeRegistries.STAT_TYPES.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), type);
        return type;
    }

    private static Registry<ResourceLocation> customRegistry() {
        Registry<ResourceLocation> registry = new Registry<>(ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("minecraft", "custom_stat")));
        CUSTOM_IDS.forEach(id -> {
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", id);
            registry.register(location, location);
        });
        return registry;
    }

    /** A Registry holding the Forge registry's entries, made again when the Forge registry changed size. */
    @SuppressWarnings("unchecked")
    private static <T> Registry<T> view(String name, IForgeRegistry<T> source) {
        Registry<T> cached = (Registry<T>) VIEWS.get(name);
        // Minecraft's stat types hold the block, item and entity type registries themselves; here
        // each call reads a copy, made again only when the Forge registry's size differs.
        if (cached != null && cached.m_6566_().size() == source.getKeys().size()) return cached;
        Registry<T> registry = new Registry<>(ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("minecraft", name)));
        source.getEntries().forEach(entry -> registry.register(entry.getKey().m_135782_(), entry.getValue()));
        VIEWS.put(name, registry);
        return registry;
    }
}
