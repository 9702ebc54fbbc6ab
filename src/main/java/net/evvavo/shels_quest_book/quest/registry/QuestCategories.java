/*
 * Merges task categories registered from code in CODE with category JSON files from data packs
 * into one snapshot, and serves lookups from the last published snapshot in loaded. A reload calls
 * prepare to build the new map without touching loaded, then apply to publish it, so all, find and
 * get keep returning the old categories until the swap. Reserved primary-category ids are rejected
 * by register, skipped by prepare and refused by apply, and get maps them back to their primary
 * category's display category.
 */
package net.evvavo.shels_quest_book.quest.registry;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;

/** 合并代码注册的自定义任务分类和数据包中的 JSON 分类文件。 */
public class QuestCategories {
    /**
     * Code-registered categories in registration order, written only under the class lock. Each
     * prepare copies this map as its starting point, so a data pack file with the same id replaces
     * the entry in that snapshot while CODE keeps it for the next reload.
     */
    private static final Map<ResourceLocation, QuestCategory> CODE = new LinkedHashMap<>();
    /**
     * Replaced wholesale by apply, so lock-free readers see either the whole old map or the whole
     * new one; it is empty until the first apply.
     */
    private static volatile Map<ResourceLocation, QuestCategory> loaded = Map.of();

    private QuestCategories() {}

    /** 注册一个不可由数据包移除的自定义分类。 */
    public static synchronized void register(QuestCategory category) {
        if (QuestPrimaryCategory.reserved(category.id()))
            throw new IllegalArgumentException("不能覆盖保留任务分类：" + category.id());
        // putIfAbsent returns the earlier value on a clash, so the first registration stays and
        // the second throws.
        if (CODE.putIfAbsent(category.id(), category) != null)
            throw new IllegalArgumentException("代码任务分类重复：" + category.id());
    }

    public static List<QuestCategory> all() {
        return sorted(loaded);
    }

    /** 按主类权重排序；同一主类内保留分类在前、其他任务的保留分类在后，再按顺序值和标识排序。 */
    public static List<QuestCategory> sorted(Map<ResourceLocation, QuestCategory> categories) {
        return categories.values().stream()
            .sorted(Comparator
                .comparingInt((QuestCategory category) -> category.primaryCategory().weight())
                .thenComparingInt(category -> QuestPrimaryCategory.reserved(category.id())
                    ? category.primaryCategory() == QuestPrimaryCategory.OTHER ? 1 : -1 : 0)
                .thenComparingInt(QuestCategory::order)
                .thenComparing(category -> category.id().toString()))
            .toList();
    }

    /** 只返回已加载的分类，找不到时不做回退。 */
    public static QuestCategory find(ResourceLocation id) {
        // Returns null for an unknown or reserved id, since loaded never holds reserved ids.
        return loaded.get(id);
    }

    /** 保留分类映射到对应主类，未知分类归入其他任务。 */
    public static QuestCategory get(ResourceLocation id) {
        // Reserved ids are answered before loaded is consulted, because apply keeps them out of
        // loaded.
        if (QuestPrimaryCategory.reserved(id))
            return QuestPrimaryCategory.fromCategoryId(id).displayCategory();
        return loaded.getOrDefault(id, QuestPrimaryCategory.OTHER.displayCategory());
    }

    /** 构造新的分类快照，不替换当前缓存。 */
    static synchronized Map<ResourceLocation, QuestCategory> prepare(ResourceManager resources) {
        LinkedHashMap<ResourceLocation, QuestCategory> next = new LinkedHashMap<>(CODE);
        resources.m_214159_("quest_categories", id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            try {
                // Strips the folder prefix and the five-character ".json" suffix, so
                // "quest_categories/mining.json" becomes id "mining" in the file's namespace.
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.m_135827_(),
                    file.m_135815_().substring("quest_categories/".length(), file.m_135815_().length() - 5));
                if (QuestPrimaryCategory.reserved(id)) {
                    ShelsQuestBook.LOGGER.error("数据包 {} 不能覆盖保留任务分类 {}，已跳过", resource.m_215506_(), id);
                    // Only this file is skipped; forEach continues with the next one.
                    return;
                }
                // getAsJsonObject throws when the top-level JSON is not an object; the reader is
                // closed either way.
                try (BufferedReader reader = resource.m_215508_()) {
                    next.put(id, QuestCategory.fromJson(id, JsonParser.parseReader(reader).getAsJsonObject()));
                }
            } catch (Exception error) {
                // Any failure drops just this file, and an entry copied from CODE under the same
                // id stays in the snapshot.
                ShelsQuestBook.LOGGER.error("无法加载任务分类文件 {}（{}）", file, resource.m_215506_(), error);
            }
        });
        return Collections.unmodifiableMap(next);
    }

    /** 由 QuestRegistry 在重载时调用，与任务定义一同生效。 */
    static void apply(Map<ResourceLocation, QuestCategory> categories) {
        if (categories.keySet().stream().anyMatch(QuestPrimaryCategory::reserved))
            throw new IllegalArgumentException("自定义分类注册表不能包含三大主类");
        // Copies into a fresh map so later changes to the caller's map cannot reach readers,
        // keeping the given order.
        loaded = Collections.unmodifiableMap(new LinkedHashMap<>(categories));
    }
}
