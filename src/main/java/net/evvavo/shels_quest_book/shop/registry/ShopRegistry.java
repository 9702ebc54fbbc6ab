/*
 * Holds shop definitions as a JSON reload listener over the "shops" resource folder. Builtins
 * registered in code form the base; each reload copies them, overlays the parsed JSON files in
 * sorted key order and publishes the result as one unmodifiable map. get, all and revision always
 * read whichever map was last published, so a reader never sees one that is half built. Until
 * apply first runs, loaded is empty, so even builtins are not returned before a reload listener
 * added through reloadListener has applied.
 */
package net.evvavo.shels_quest_book.shop.registry;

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
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;

public class ShopRegistry extends SimpleJsonResourceReloadListener {

    /**
     * Insertion-ordered, so builtins keep their registration order at the front of every reloaded
     * map.
     */
    private static final Map<String, ShopDefinition> builtins = new LinkedHashMap<>();
    /**
     * Replaced as a whole on each reload rather than mutated; volatile so other threads see the
     * new map reference.
     */
    private static volatile Map<String, ShopDefinition> loaded = Map.of();
    /**
     * Rises by one per apply; a caller can compare two values to tell that shops were reloaded in
     * between.
     */
    private static long revision;

    private ShopRegistry() {
        super(new Gson(), "shops");
    }

    public static synchronized void register(ShopDefinition shop) {
        // putIfAbsent keeps the first shop for an id, and the throw rejects any later one with the
        // same id.
        if(builtins.putIfAbsent(shop.id(), shop) != null) {
            throw new IllegalArgumentException("商店 ID 重复：" + shop.id());
        }
    }

    public static ShopDefinition get(String id) {
        return loaded.get(id);
    }

    public static List<ShopDefinition> all() {
        return List.copyOf(loaded.values());
    }

    public static long revision() {
        return revision;
    }

    public static void reloadListener(AddReloadListenerEvent event) {
        event.addListener(new ShopRegistry());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources,
                         ResourceManager manager,
                         ProfilerFiller profiler) {
        LinkedHashMap<String, ShopDefinition> next = new LinkedHashMap<>(builtins);

        // Sorting by resource location gives the same overlay order on every reload.
        resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    try {
                        next.put(
                                entry.getKey().toString(),
                                ShopDefinition.fromJson(
                                        entry.getKey().toString(),
                                        entry.getValue().getAsJsonObject()
                                )
                        );
                    } catch (RuntimeException error) {

                        // A file that fails to parse also removes a builtin with the same id, so
                        // that shop is dropped rather than falling back to an earlier definition.
                        next.remove(entry.getKey().toString());
                        ShelsQuestBook.LOGGER.error(
                                "商店 {} 无效，已禁用；不会继续使用旧的商品价格",
                                entry.getKey(),
                                error
                        );
                    }
                });

        loaded = Collections.unmodifiableMap(next);
        revision++;
        ShelsQuestBook.LOGGER.info("已加载 {} 个商店", loaded.size());
    }
}
