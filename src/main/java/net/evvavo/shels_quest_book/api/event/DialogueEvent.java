/*
 * Defines the events around one dialogue session. Each carries the server player, the session
 * UUID, the dialogue ID and the speaker entity, and each subclass adds the data for its step.
 * Started and Ended bracket the session, and Ended gives an EndReason. Choosing is cancelable and
 * holds the picked choice, while Chosen holds the choice and whether its action succeeded. All
 * fields are final and set once by the constructors.
 */
package net.evvavo.shels_quest_book.api.event;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;

/**
 * Dialogue lifecycle events.
 */
public abstract class DialogueEvent extends Event {
    private final ServerPlayer player;
    /**
     * Lets listeners tell apart events from separate sessions that share the same dialogue ID.
     */
    private final UUID session;
    private final String dialogueId;
    private final Entity speaker;

    protected DialogueEvent(ServerPlayer player, UUID session, String dialogueId, Entity speaker) {
        this.player = player;
        this.session = session;
        this.dialogueId = dialogueId;
        this.speaker = speaker;
    }

    public ServerPlayer player() {
        return player;
    }

    public UUID session() {
        return session;
    }

    public String dialogueId() {
        return dialogueId;
    }

    /**
     * May be null, because the constructors store whatever speaker they are given without a check.
     */
    @Nullable
    public Entity speaker() {
        return speaker;
    }

    public static class Started extends DialogueEvent {
        public Started(ServerPlayer player, UUID session, String id, Entity speaker) {
            super(player, session, id, speaker);
        }
    }

    public enum EndReason {
        FINISHED,
        ESCAPE,
        CLOSED,
        REPLACED,
        RELOAD,
        ERROR,
        LOGOUT,
        DEATH,
        SERVER_STOP,
        COMBAT,
        SPEAKER_UNAVAILABLE,
        RESET
    }

    public static class Ended extends DialogueEvent {
        /**
         * Stored as given with no null check, so a listener should not assume a value.
         */
        private final EndReason reason;

        public Ended(ServerPlayer player, UUID session, String id, Entity speaker, EndReason reason) {
            super(player, session, id, speaker);
            this.reason = reason;
        }

        public EndReason reason() {
            return reason;
        }
    }

    @Cancelable
    public static class Choosing extends DialogueEvent {
        private final Dialogue.Choice choice;

        public Choosing(ServerPlayer player, UUID session, String id, Entity speaker, Dialogue.Choice choice) {
            super(player, session, id, speaker);
            this.choice = choice;
        }

        public Dialogue.Choice choice() {
            return choice;
        }
    }

    public static class Chosen extends DialogueEvent {
        private final Dialogue.Choice choice;
        /**
         * Taken from the constructor's success argument as is.
         */
        private final boolean actionSucceeded;

        public Chosen(ServerPlayer player, UUID session, String id, Entity speaker, Dialogue.Choice choice, boolean success) {
            super(player, session, id, speaker);
            this.choice = choice;
            this.actionSucceeded = success;
        }

        public Dialogue.Choice choice() {
            return choice;
        }

        public boolean actionSucceeded() {
            return actionSucceeded;
        }
    }
}
