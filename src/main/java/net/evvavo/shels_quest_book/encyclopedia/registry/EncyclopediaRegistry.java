/*
 * Holds encyclopedia categories and entries, merging definitions registered from code with JSON
 * files read on each data reload. Every reload builds a fresh map seeded from the code maps, lays
 * the resource definitions over it in key order, and swaps the result into a volatile field, so
 * readers see either a whole old snapshot or a whole new one. One listener instance handles each
 * resource folder, picked by the category flag.
 */
package net.evvavo.shels_quest_book.encyclopedia.registry;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaCategory;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;

public class EncyclopediaRegistry extends SimpleJsonResourceReloadListener {
    /**
     * Code-registered definitions in registration order; they seed every rebuilt map and outlive
     * reloads.
     */
    private static final Map<ResourceLocation, EncyclopediaEntry> CODE_ENTRIES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, EncyclopediaCategory> CODE_CATEGORIES = new LinkedHashMap<>();
    /**
     * Replaced whole by apply; until the first reload, entries is empty and categories holds only
     * GENERAL.
     */
    private static volatile Map<ResourceLocation, EncyclopediaEntry> entries = Map.of();
    private static volatile Map<ResourceLocation, EncyclopediaCategory> categories =
            Map.of(EncyclopediaCategory.GENERAL, EncyclopediaCategory.DEFAULT);

    private final boolean category;

    private EncyclopediaRegistry(boolean category) {
        super(new Gson(), category ? "encyclopedia/categories" : "encyclopedia/entries");
        this.category = category;
    }

    /**
     * The JSON-length check runs first, so an oversized entry is never stored. putIfAbsent both
     * detects a duplicate id and inserts, and on a duplicate the earlier entry stays.
     */
    public static synchronized void register(EncyclopediaEntry entry) {
        if (entry.json().toString().length() > EncyclopediaEntry.MAX_JSON
                || CODE_ENTRIES.putIfAbsent(entry.id(), entry) != null) {
            throw new IllegalArgumentException("百科条目过大或 ID 重复：" + entry.id());
        }
    }

    /**
     * GENERAL is refused because each category reload writes DEFAULT under it.
     */
    public static synchronized void register(EncyclopediaCategory category) {
        if (category.id().equals(EncyclopediaCategory.GENERAL)
                || category.json().toString().length() > EncyclopediaCategory.MAX_JSON
                || CODE_CATEGORIES.putIfAbsent(category.id(), category) != null) {
            throw new IllegalArgumentException("百科分类 ID 保留或重复：" + category.id());
        }
    }

    public static EncyclopediaEntry get(ResourceLocation id) {
        return entries.get(id);
    }

    /**
     * Map order: code entries first, then resource-only ids in key order.
     */
    public static List<EncyclopediaEntry> entries() {
        return List.copyOf(entries.values());
    }

    public static List<EncyclopediaCategory> categories() {
        return List.copyOf(categories.values());
    }

    public static void reloadListener(AddReloadListenerEvent event) {
        event.addListener(new EncyclopediaRegistry(true));
        event.addListener(new EncyclopediaRegistry(false));
    }

    protected void apply(
            Map<ResourceLocation, JsonElement> resources,
            ResourceManager manager,
            ProfilerFiller profiler
    ) {
        if (category) {
            LinkedHashMap<ResourceLocation, EncyclopediaCategory> next =
                    new LinkedHashMap<>(CODE_CATEGORIES);
            // Sorting keeps the order of resource-only categories stable between reloads. A file
            // sharing a code category's id replaces its value but keeps its place in the
            // LinkedHashMap.
            resources.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        if (entry.getKey().equals(EncyclopediaCategory.GENERAL)) return;
                        try {
                            next.put(
                                    entry.getKey(),
                                    EncyclopediaCategory.fromJson(
                                            entry.getKey(),
                                            entry.getValue().getAsJsonObject()
                                    )
                            );
                        } catch (RuntimeException error) {
                            // This also drops a code category with the same id. getAsJsonObject
                            // throws when the file's root is not a JSON object, so that case ends
                            // up here too.
                            next.remove(entry.getKey());
                            ShelsQuestBook.LOGGER.error(
                                    "百科分类 {} 无效",
                                    entry.getKey(),
                                    error
                            );
                        }
                    });
            // GENERAL is never in the map at this point, so it is appended after every other
            // category.
            next.put(EncyclopediaCategory.GENERAL, EncyclopediaCategory.DEFAULT);
            categories = Collections.unmodifiableMap(next);
            return;
        }

        LinkedHashMap<ResourceLocation, EncyclopediaEntry> next =
                new LinkedHashMap<>(CODE_ENTRIES);
        resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    try {
                        next.put(
                                entry.getKey(),
                                EncyclopediaEntry.fromJson(
                                        entry.getKey(),
                                        entry.getValue().getAsJsonObject()
                                )
                        );
                    } catch (RuntimeException error) {
                        // As with categories, a bad file also removes a code entry of the same id.
                        next.remove(entry.getKey());
                        ShelsQuestBook.LOGGER.error(
                                "百科条目 {} 无效",
                                entry.getKey(),
                                error
                        );
                    }
                });
        entries = Collections.unmodifiableMap(next);
        ShelsQuestBook.LOGGER.info("已加载 {} 个百科条目", entries.size());
    }
}
