/*
 * Carries what an action runs against: the player, the optional dialogue session and speaker, the
 * dialogue id, and quest, stage, event and end-reason strings.
 */
package net.evvavo.shels_quest_book.action;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueSession;

public record ActionContext(
        ServerPlayer player,
        @Nullable DialogueSession session,
        String dialogueId,
        @Nullable Entity speaker,
        String questId,
        String stageId,
        String event,
        String endReason
) {

    /**
     * Dialogue-only form that sets the four quest fields to empty strings rather than null.
     */
    public ActionContext(ServerPlayer player, DialogueSession session, String dialogueId, Entity speaker) {
        this(player, session, dialogueId, speaker, "", "", "", "");
    }

}
