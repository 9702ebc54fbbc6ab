/*
 * Turns registered items, blocks and entity types into their registry id strings, and resolves or
 * tests target strings that are either an exact id or a tag written with a leading "#". The three
 * id helpers share one check that the value really is the registered entry. The holder and
 * matching helpers strip the "#" through targetId before building a tag key or resource key.
 */
package net.evvavo.shels_quest_book.quest.definition;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/** Resolves exact ids and "#"-prefixed tags for registered gameplay objects. */
public class RegistryTargets {

    /**
     * Only static helpers live here, so no instances are made.
     */
    private RegistryTargets() {
    }

    /**
     * The null check must come before m_5456_ is called, because the shared null check in id only
     * sees the value after that conversion.
     */
    public static String item(ItemLike value) {
        if (value == null) throw new IllegalArgumentException("物品注册项不能为空");
        return id(ForgeRegistries.ITEMS, value.m_5456_());
    }

    public static String block(Block value) {
        return id(ForgeRegistries.BLOCKS, value);
    }

    public static String entity(EntityType<?> value) {
        return id(ForgeRegistries.ENTITY_TYPES, value);
    }

    /**
     * "#minecraft:logs" becomes "minecraft:logs", and an id without "#" is parsed unchanged.
     */
    public static ResourceLocation targetId(String target) {
        return ResourceLocation.parse(target.startsWith("#") ? target.substring(1) : target);
    }

    /**
     * A tag target streams every holder in the named set, or nothing if the registry has no such
     * tag. An exact id yields zero or one holder.
     */
    public static <T> Stream<Holder<T>> holders(Registry<T> registry, String target) {
        if (target.startsWith("#")) {
            return registry.m_203431_(TagKey.m_203882_(registry.m_123023_(), targetId(target))).stream()
                    .flatMap(HolderSet.Named::m_203614_);
        }
        return registry.m_203636_(ResourceKey.m_135785_(registry.m_123023_(), targetId(target))).stream()
                .map(holder -> (Holder<T>) holder);
    }

    /**
     * A "#" target tests the holder's tag membership, and any other target tests its resource key.
     */
    public static <T> boolean matches(Registry<T> registry, String target, Holder<T> holder) {
        return target.startsWith("#")
                ? holder.m_203656_(TagKey.m_203882_(registry.m_123023_(), targetId(target)))
                : holder.m_203565_(ResourceKey.m_135785_(registry.m_123023_(), targetId(target)));
    }

    /**
     * An exact target is plain string equality, so "stone" does not match "minecraft:stone". A tag
     * target is false when the parsed id is null, the id is not registered, or the registry
     * exposes no tags.
     */
    public static <T> boolean matches(IForgeRegistry<T> registry, String target, String actualId) {
        if (!target.startsWith("#")) return target.equals(actualId);
        var id = ResourceLocation.m_135820_(actualId);
        return id != null && registry.containsKey(id) && registry.tags() != null
                && registry.tags().getTag(TagKey.m_203882_(registry.getRegistryKey(), targetId(target))).contains(registry.getValue(id));
    }

    /**
     * The key must map back to the very same instance, so a value whose key resolves to a
     * different entry is rejected as unregistered.
     */
    private static <T> String id(IForgeRegistry<T> registry, T value) {
        if (value == null) throw new IllegalArgumentException("注册项不能为空");
        var id = registry.getKey(value);
        if (id == null || registry.getValue(id) != value) {
            throw new IllegalArgumentException("目标尚未注册到 " + registry.getRegistryName());
        }
        return id.toString();
    }
}
