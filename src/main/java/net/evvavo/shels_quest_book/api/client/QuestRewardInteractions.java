/*
 * Maps reward type IDs to client-side handlers for a quest screen. register fills a concurrent
 * map, available asks whether a handler exists, and activate passes the Context to that handler
 * and returns its boolean unchanged.
 */
package net.evvavo.shels_quest_book.api.client;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

/**
 * 将奖励类型映射到客户端交互处理器。
 */
public class QuestRewardInteractions {

    @FunctionalInterface
    public interface Handler {
        boolean activate(Context context);
    }

    public record Context(Screen parent, QuestDefinition quest,
                          QuestDefinition.Reward reward, boolean first,
                          boolean claimed) {
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    private QuestRewardInteractions() {
    }

    /**
     * 为奖励类型注册交互处理器；类型 ID 无效或已注册时抛出异常。
     */
    public static void register(String typeId, Handler handler) {
        // The key is the string returned by QuestDefinition.typeId, but the lookups below use
        // reward.type() as it stands. Both must give the same string for a handler to be found.
        String id = QuestDefinition.typeId(typeId);
        // An ID for which ResourceLocation.m_135820_ returns null is rejected before anything is
        // stored.
        if (ResourceLocation.m_135820_(id) == null) {
            throw new IllegalArgumentException("奖励交互类型 ID 无效：" + typeId);
        }
        if (HANDLERS.putIfAbsent(id, Objects.requireNonNull(handler)) != null) {
            throw new IllegalArgumentException("奖励交互已注册：" + id);
        }
    }

    public static boolean available(QuestDefinition.Reward reward) {
        return HANDLERS.containsKey(reward.type());
    }

    public static boolean activate(Context context) {
        Handler handler = HANDLERS.get(context.reward().type());
        // With no handler for the type this returns false without calling anything, the same
        // result a handler gives when it declines.
        return handler != null && handler.activate(context);
    }
}
