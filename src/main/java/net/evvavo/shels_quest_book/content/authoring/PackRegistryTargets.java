/*
 * Builds, from the running server, the ids that pack references can point at, keyed by the same
 * kind names used in the reference index. Entries from PackLoadedContent.ids() come first, then
 * item, block, entity, biome, structure, poi, dimension and advancement are set from server data.
 * Tags with content are added as "#"-prefixed names, and the result is an immutable map of
 * immutable sets.
 */
package net.evvavo.shels_quest_book.content.authoring;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.tags.ITagManager;

public class PackRegistryTargets {
    private PackRegistryTargets() {
    }

    /**
     * Keys shared with PackLoadedContent.ids() are replaced, not merged. The sets reflect server
     * state at the time of the call.
     */
    public static Map<String, Set<String>> snapshot(MinecraftServer server) {
        HashMap<String, Set<String>> result = new HashMap<>(PackLoadedContent.ids());
        result.put("item", forge(ForgeRegistries.ITEMS));
        result.put("block", forge(ForgeRegistries.BLOCKS));
        result.put("entity", forge(ForgeRegistries.ENTITY_TYPES));
        result.put("biome", dynamic(server, Registries.f_256952_));
        result.put("structure", dynamic(server, Registries.f_256944_));
        result.put("poi", dynamic(server, Registries.f_256805_));
        HashSet<String> dimensions = new HashSet<>();
        server.m_129785_().forEach(level -> dimensions.add(level.m_46472_().m_135782_().toString()));
        result.put("dimension", dimensions);
        HashSet<String> advancements = new HashSet<>();
        server.m_129889_().m_136028_().forEach(advancement -> advancements.add(advancement.m_138327_().toString()));
        result.put("advancement", advancements);
        return Map.copyOf(result);
    }

    private static <T> Set<String> forge(IForgeRegistry<T> registry) {
        HashSet<String> ids = new HashSet<>();
        registry.getKeys().forEach(id -> ids.add(id.toString()));
        // Tags are listed only when the registry has a tag manager, and empty tags are left out.
        ITagManager<T> tags = registry.tags();
        if (tags != null) {
            tags.getTagNames()
                    .filter(tag -> !tags.getTag(tag).isEmpty())
                    .forEach(tag -> ids.add("#" + tag.f_203868_()));
        }
        return Set.copyOf(ids);
    }

    private static <T> Set<String> dynamic(MinecraftServer server, ResourceKey<Registry<T>> key) {
        HashSet<String> ids = new HashSet<>();
        // When the server has no registry for key the set stays empty. A tag is kept only when its
        // lookup is present and the returned value's count check is above zero.
        server.m_206579_().m_6632_(key).ifPresent(registry -> {
            registry.m_6566_().forEach(id -> ids.add(id.toString()));
            registry.m_203613_()
                    .filter(tag -> registry.m_203431_(tag).map(value -> value.m_203632_() > 0).orElse(false))
                    .forEach(tag -> ids.add("#" + tag.f_203868_()));
        });
        return Set.copyOf(ids);
    }
}
