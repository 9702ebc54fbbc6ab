/*
 * Reloads quest definitions from JSON files in data packs and merges them with quests registered
 * from code. On each reload, apply prepares categories, overlays parsed data-pack quests on the
 * builtins, drops quests whose objectives or rewards fail validation, and sorts the rest by order
 * and then id. It then drops quests with missing or cyclic prerequisites and warns about
 * unregistered category ids. Categories and definitions are published together at the end, so all
 * and get return the previous set until then.
 */
package net.evvavo.shels_quest_book.quest.registry;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.quest.definition.Quest;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;

/** 合并代码注册和数据包任务定义。 */
public class QuestRegistry extends SimpleJsonResourceReloadListener {
    /**
     * Keyed by definition id and copied as the base of every reload, so a data-pack quest whose id
     * string equals a builtin's replaces it.
     */
    private static final Map<String, QuestDefinition> builtins = new LinkedHashMap<>();
    private static volatile Map<String, QuestDefinition> definitions = Map.of();

    private QuestRegistry() {
        super(new Gson(), "quests");
    }

    public static List<QuestDefinition> all() {
        // Returns an immutable copy in the sorted order that apply built.
        return List.copyOf(definitions.values());
    }

    public static QuestDefinition get(String id) {
        // Returns null for an unknown id or a quest that was dropped.
        return definitions.get(id);
    }

    /** 注册一个内置任务。 */
    public static synchronized void register(Quest quest) {
        QuestDefinition definition = quest.definition();
        // The first registration wins; a repeated id throws and leaves the existing builtin in
        // place.
        if (builtins.putIfAbsent(definition.id(), definition) != null) {
            throw new IllegalArgumentException("内置任务标识重复：" + definition.id());
        }
    }

    /** 注册任务重载监听器。 */
    public static void register(AddReloadListenerEvent event) {
        event.addListener(new QuestRegistry());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager,
                         ProfilerFiller profiler) {
        // The categories are built now but published only after the quests, so both switch
        // together.
        Map<ResourceLocation, QuestCategory> categories = QuestCategories.prepare(manager);

        Map<String, QuestDefinition> combined = new LinkedHashMap<>(builtins);
        resources.forEach((id, json) -> {
            try {
                // The key is the resource id in "namespace:path" form; a file that fails to parse
                // is logged and skipped.
                combined.put(id.toString(), QuestDefinition.fromJson(id.toString(), json.getAsJsonObject()));
            } catch (RuntimeException error) {
                ShelsQuestBook.LOGGER.error("无法加载任务 {}", id, error);
            }
        });
        // A quest is removed at its first invalid objective or reward; later entries are not
        // checked.
        combined.values().removeIf(quest -> {
            try {
                quest.objectives().forEach(QuestObjectiveTypes::validate);
                quest.allRewards().forEach(QuestRewardTypes::validate);
                return false;
            } catch (RuntimeException error) {
                ShelsQuestBook.LOGGER.error("任务 {} 的目标或奖励无效", quest.id(), error);
                return true;
            }
        });
        List<QuestDefinition> loaded = new ArrayList<>(combined.values());
        // Lower order comes first and ties break on id, so order 0 "b:x" precedes order 1 "a:y",
        // and order 1 "a:y" precedes order 1 "b:z".
        loaded.sort(Comparator.comparingInt(QuestDefinition::order).thenComparing(QuestDefinition::id));
        Map<String, QuestDefinition> next = new LinkedHashMap<>();
        loaded.forEach(quest -> next.put(quest.id(), quest));
        // 所有前置校验读取同一份候选快照，结果不受删除顺序影响。
        Map<String, QuestDefinition> candidates = Map.copyOf(next);
        // Every quest gets a fresh path set. A quest falls whenever its chain reaches a missing or
        // cyclic prerequisite, so if A needs B and B needs A, both are removed, along with any C
        // that needs A.
        next.values().removeIf(quest -> !valid(quest, candidates, new HashSet<>()));

        HashSet<ResourceLocation> missingCategories = new HashSet<>();
        next.values().forEach(quest -> {
            if (!QuestPrimaryCategory.reserved(quest.categoryId()) && !categories.containsKey(quest.categoryId())) {
                missingCategories.add(quest.categoryId());
            }
        });
        // A set, so each missing category is logged once however many quests use it.
        missingCategories.forEach(id -> ShelsQuestBook.LOGGER.warn("任务分类 {} 未注册，关联任务将归入其他任务", id));
        QuestCategories.apply(categories);
        definitions = Collections.unmodifiableMap(next);
    }

    private static boolean valid(QuestDefinition quest, Map<String, QuestDefinition> definitions,
                                 Set<String> path) {
        // path holds the ids on the current recursion chain, so meeting one of them again means a
        // cycle.
        if (!path.add(quest.id())) return false;
        for (String id : quest.prerequisites()) {
            QuestDefinition prerequisite = definitions.get(id);
            if (prerequisite == null || !valid(prerequisite, definitions, path)) {
                ShelsQuestBook.LOGGER.error("任务 {} 的前置任务无效或存在循环", quest.id());
                return false;
            }
        }
        // Removed on success so a shared prerequisite is not taken for a cycle: if A needs B and C
        // and both need D, D is visited twice without failing.
        path.remove(quest.id());
        return true;
    }
}
