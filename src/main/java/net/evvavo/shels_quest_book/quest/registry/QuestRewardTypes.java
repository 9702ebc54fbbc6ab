/*
 * Registry mapping reward type id strings to QuestRewardType handlers, with three built-ins
 * registered at class initialization. register normalizes the id and records the handler's editor
 * parameters with AuthoringSchemas. validate, grant, resolve and multiply all look up the handler
 * through require, which throws on an unknown type. grant and resolve receive a Context that
 * bundles the player, the quest and the reward.
 */
package net.evvavo.shels_quest_book.quest.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.reward.QuestRewardType;
import net.evvavo.shels_quest_book.quest.reward.builtin.ExperienceRewardType;
import net.evvavo.shels_quest_book.quest.reward.builtin.ItemRewardType;
import net.evvavo.shels_quest_book.quest.reward.builtin.RandomRewardType;

/** 为任务奖励类型提供统一注册表。 */
public class QuestRewardTypes {
    public record Context(ServerPlayer player, QuestDefinition quest, QuestDefinition.Reward reward) {}

    private static final Map<String, QuestRewardType> TYPES = new LinkedHashMap<>();

    static {
        register("shels_quest_book:item", new ItemRewardType());
        register("shels_quest_book:experience", new ExperienceRewardType());
        register("shels_quest_book:random", new RandomRewardType());
    }

    private QuestRewardTypes() {
    }

    /** 返回奖励类型的注册顺序。 */
    public static synchronized List<String> ids() {
        return List.copyOf(TYPES.keySet());
    }

    /** 登记一个奖励类型及其编辑器参数。 */
    public static synchronized void register(String id, QuestRewardType type) {
        id = QuestDefinition.typeId(id);
        // Checked before any state changes, so a null handler leaves neither TYPES nor
        // AuthoringSchemas touched.
        Objects.requireNonNull(type);
        // Checked before AuthoringSchemas.register, so a duplicate records no schema.
        if (TYPES.containsKey(id)) {
            throw new IllegalArgumentException("奖励类型重复：" + id);
        }
        AuthoringSchemas.register(AuthoringSchemas.Kind.REWARD, id, type.editorParameters());
        TYPES.put(id, type);
    }

    private static QuestRewardType require(String id) {
        QuestRewardType type = TYPES.get(id);
        // An IllegalArgumentException here is caught as a RuntimeException by QuestRegistry's
        // validation, which then drops the quest.
        if (type == null) {
            throw new IllegalArgumentException("未知奖励类型：" + id);
        }
        return type;
    }

    public static void validate(QuestDefinition.Reward reward) {
        require(reward.type()).validate(reward);
    }

    public static void grant(Context context) {
        require(context.reward().type()).grant(context);
    }

    public static List<QuestDefinition.Reward> resolve(Context context) {
        // List.copyOf returns an immutable list and throws NullPointerException if the handler
        // returns null elements.
        return List.copyOf(require(context.reward().type()).resolve(context));
    }

    public static List<QuestDefinition.Reward> multiply(QuestDefinition.Reward reward, int times) {
        // Zero or a negative multiplier is rejected before the type is looked up.
        if (times < 1) {
            throw new IllegalArgumentException("奖励倍数必须为正整数");
        }
        return List.copyOf(require(reward.type()).multiply(reward, times));
    }
}
