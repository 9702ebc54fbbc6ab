/*
 * Maps objective type id strings to QuestObjectiveType handlers that validate, sample and match
 * targets. The static block registers fourteen built-in types at class initialization; later
 * register calls append more and record each type's editor parameters with AuthoringSchemas.
 * validate, sample and matchesTarget look up the handler by objective.type() and delegate to it.
 * They differ on an unregistered type: validate throws, sample returns null, matchesTarget returns
 * false.
 */
package net.evvavo.shels_quest_book.quest.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.AdvancementObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.BreakBlockObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.CollectItemObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.CraftItemObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.DialogueObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.KillObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.PlaceBlockObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.ShopPurchaseObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.StatisticObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.SubmitItemObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.VisitAreaObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.VisitBiomeObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.VisitDimensionObjectiveType;
import net.evvavo.shels_quest_book.quest.objective.builtin.VisitStructureObjectiveType;

/** 统一处理目标类型、校验、采样和目标匹配。 */
public class QuestObjectiveTypes {
    /**
     * Insertion order is the order that ids reports. It is written only under the class lock,
     * while validate, sample and matchesTarget read it without taking the lock.
     */
    private static final Map<String, QuestObjectiveType> TYPES = new LinkedHashMap<>();

    static {
        // These registrations run in this order during class initialization and become the first
        // ids listed.
        register("shels_quest_book:kill", new KillObjectiveType());
        register("shels_quest_book:dialogue", new DialogueObjectiveType());
        register("shels_quest_book:craft_item", new CraftItemObjectiveType());
        register("shels_quest_book:break_block", new BreakBlockObjectiveType());
        register("shels_quest_book:collect_item", new CollectItemObjectiveType());
        register("shels_quest_book:submit_item", new SubmitItemObjectiveType());
        register("shels_quest_book:visit_area", new VisitAreaObjectiveType());
        register("shels_quest_book:advancement", new AdvancementObjectiveType());
        register("shels_quest_book:statistic", new StatisticObjectiveType());
        register("shels_quest_book:visit_dimension", new VisitDimensionObjectiveType());
        register("shels_quest_book:visit_biome", new VisitBiomeObjectiveType());
        register("shels_quest_book:visit_structure", new VisitStructureObjectiveType());
        register("shels_quest_book:place_block", new PlaceBlockObjectiveType());
        register("shels_quest_book:shop_purchase", new ShopPurchaseObjectiveType());
    }

    private QuestObjectiveTypes() {}

    /** 返回当前可用的任务目标类型顺序。 */
    public static synchronized List<String> ids() {
        // Returns an immutable copy, so callers cannot alter the registry and later registrations
        // do not change a list already returned.
        return List.copyOf(TYPES.keySet());
    }

    /** 注册任务目标类型，并登记其编辑器参数。 */
    public static synchronized void register(String id, QuestObjectiveType type) {
        // The id is normalized before the duplicate check, so two spellings that typeId maps to
        // the same id count as a duplicate.
        id = QuestDefinition.typeId(id);
        // Checked before AuthoringSchemas.register, so a duplicate id records no editor schema.
        if (TYPES.containsKey(id)) {
            throw new IllegalArgumentException("目标类型重复：" + id);
        }
        AuthoringSchemas.register(AuthoringSchemas.Kind.OBJECTIVE, id, type.editorParameters());
        if (TYPES.putIfAbsent(id, Objects.requireNonNull(type)) != null) {
            throw new IllegalArgumentException("目标类型重复：" + id);
        }
    }

    public static void validate(QuestDefinition.Objective objective) {
        // Condition errors are raised before the type lookup, so a bad condition surfaces even
        // when the type is also unknown.
        objective.conditions().validate();
        QuestObjectiveType type = TYPES.get(objective.type());
        // QuestRegistry catches this RuntimeException and drops the whole quest.
        if (type == null) throw new IllegalArgumentException("未知任务目标类型：" + objective.type());
        type.validate(objective);
    }

    public static Integer sample(ServerPlayer player, QuestDefinition.Objective objective) {
        QuestObjectiveType type = TYPES.get(objective.type());
        // Yields null, not a count, when the type is unregistered.
        return type == null ? null : type.sample(player, objective);
    }

    public static boolean matchesTarget(QuestDefinition.Objective objective, String actual) {
        QuestObjectiveType type = TYPES.get(objective.type());
        // An unregistered type never matches any target.
        return type != null && type.matchesTarget(objective, actual);
    }
}
