/*
 * Carries the per-request context for dynamic lines and parameters: the player, speaker name and
 * optional entity, plus dialogue, node, line index and session ids. With the three-argument
 * constructor these are empty strings, -1 and null. The world, quest progress and condition
 * context are derived from the player on each call, not stored.
 */
package net.evvavo.shels_quest_book.dialogue.text;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

public record DialogueTextContext(
        ServerPlayer player,
        Component speakerName,
        @Nullable Entity speaker,
        String dialogueId,
        String nodeId,
        int messageIndex,
        @Nullable UUID sessionId
) {
    public DialogueTextContext(ServerPlayer player, Component speakerName, @Nullable Entity speaker) {
        this(player, speakerName, speaker, "", "", -1, null);
    }

    public ServerLevel world() {
        return player.m_284548_();
    }

    public QuestProgress progress() {
        return QuestApi.progress(player);
    }

    public ConditionContext conditions() {
        return ConditionContext.forPlayer(player);
    }

    public boolean test(Condition condition) {
        return condition.test(conditions());
    }

    public boolean hasRead(String node) {
        return hasRead(node, "");
    }

    public boolean hasRead(String node, String message) {
        // An empty dialogueId always gives false, without consulting progress.
        return !dialogueId.isEmpty()
                && progress().reading().hasRead(dialogueId, node, message);
    }

    /**
     * Changes only messageIndex; DialogueMessage.resolve uses it so each dynamic line sees its own
     * position.
     */
    public DialogueTextContext forMessage(int index) {
        return new DialogueTextContext(player, speakerName, speaker, dialogueId, nodeId, index, sessionId);
    }
}
