// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

/**
 * Host side: the tags of the data packs, which the registries answer from. They are read at each
 * data reload from data/<namespace>/tags/<folder>/<path>.json for the registries below (items,
 * blocks and entity types in the folders items, blocks and entity_types). A file has "values":
 * ids, "#namespace:path" tags, or {"id": …, "required": false}; the files of one tag add up in
 * pack order, and "replace": true drops what lower packs gave. A tag naming a tag that is missing
 * (and required) or that leads back to itself is logged and left out.
 */
public final class PackTags {
    private static final Logger LOGGER = LoggerFactory.getLogger(PackTags.class);
    /** Registry (minecraft:…) to its tag folder. */
    private static final Map<String, String> FOLDERS = Map.of("item", "items", "block", "blocks",
            "entity_type", "entity_types", "custom_stat", "custom_stat", "worldgen/biome", "worldgen/biome",
            "worldgen/structure", "worldgen/structure", "point_of_interest_type", "point_of_interest_type");

    private static volatile Map<ResourceLocation, Map<ResourceLocation, Set<ResourceLocation>>> bound = Map.of();

    private PackTags() {
    }

    /** The ids of the tags bound in the registry of that id. */
    public static Set<ResourceLocation> names(ResourceLocation registry) {
        return bound.getOrDefault(registry, Map.of()).keySet();
    }

    /** The ids of the tag's members, or null when the tag is not bound. */
    public static Set<ResourceLocation> members(ResourceLocation registry, ResourceLocation tag) {
        return bound.getOrDefault(registry, Map.of()).get(tag);
    }

    /** Reads every registry's tags from the packs, replacing those read before. */
    public static void reload(MultiPackResourceManager resources) {
        Map<ResourceLocation, Map<ResourceLocation, Set<ResourceLocation>>> next = new HashMap<>();
        // Tags are read only for the registries in FOLDERS; Minecraft loads a tag folder for every
        // registry.
        FOLDERS.forEach((registry, folder) ->
                next.put(ResourceLocation.fromNamespaceAndPath("minecraft", registry), load(resources.packs(), "tags/" + folder)));
        bound = next;
    }

    private record Entry(ResourceLocation id, boolean tag, boolean required) {
        static Entry parse(JsonElement json) {
            String id = json.isJsonObject() ? json.getAsJsonObject().get("id").getAsString() : json.getAsString();
            boolean required = !json.isJsonObject() || !json.getAsJsonObject().has("required")
                    || json.getAsJsonObject().get("required").getAsBoolean();
            boolean tag = id.startsWith("#");
            return new Entry(ResourceLocation.parse(tag ? id.substring(1) : id), tag, required);
        }
    }

    /** One folder's tags: each tag's entries gathered over the packs, then resolved to member ids. */
    private static Map<ResourceLocation, Set<ResourceLocation>> load(List<PackResources> packs, String folder) {
        Map<ResourceLocation, List<Entry>> entries = new LinkedHashMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(PackType.SERVER_DATA)) {
                pack.m_8031_(PackType.SERVER_DATA, namespace, folder, (file, open) -> {
                    String path = file.m_135815_();
                    if (!path.endsWith(".json")) return;
                    ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(namespace,
                            path.substring(folder.length() + 1, path.length() - ".json".length()));
                    try (Reader reader = new InputStreamReader(open.get(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        List<Entry> values = new ArrayList<>();
                        json.getAsJsonArray("values").forEach(value -> values.add(Entry.parse(value)));
                        if (json.has("replace") && json.get("replace").getAsBoolean()) entries.remove(tag);
                        entries.computeIfAbsent(tag, ignored -> new ArrayList<>()).addAll(values);
                    } catch (IOException | RuntimeException e) {
                        LOGGER.error("Could not read tag {} from {}", tag, folder, e);
                    }
                });
            }
        }
        Map<ResourceLocation, Set<ResourceLocation>> resolved = new LinkedHashMap<>();
        entries.keySet().forEach(tag -> resolve(tag, entries, resolved, new LinkedHashSet<>()));
        resolved.values().removeIf(members -> members == null);
        return resolved;
    }

    /**
     * The tag's member ids, its tag entries expanded; null (kept in resolved, so it is logged once)
     * when a required tag entry is missing or the tag is reached again while it is being expanded.
     */
    private static Set<ResourceLocation> resolve(ResourceLocation tag, Map<ResourceLocation, List<Entry>> entries,
                                                 Map<ResourceLocation, Set<ResourceLocation>> resolved,
                                                 Set<ResourceLocation> expanding) {
        if (resolved.containsKey(tag)) return resolved.get(tag);
        if (!entries.containsKey(tag) || !expanding.add(tag)) return null;
        Set<ResourceLocation> members = new LinkedHashSet<>();
        for (Entry entry : entries.get(tag)) {
            // A plain id goes in without a check that its registry holds it, while Minecraft's tag
            // loader leaves out a tag whose required element is missing.
            Set<ResourceLocation> nested = entry.tag() ? resolve(entry.id(), entries, resolved, expanding) : Set.of(entry.id());
            if (nested != null) {
                members.addAll(nested);
            } else if (entry.required()) {
                LOGGER.error("Tag {} left out: its tag #{} is missing or leads back to it", tag, entry.id());
                members = null;
                break;
            }
        }
        expanding.remove(tag);
        resolved.put(tag, members);
        return members;
    }
}
