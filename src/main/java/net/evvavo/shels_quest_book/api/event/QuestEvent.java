/*
 * Defines the events in one player's quest life: acceptance, objective progress, an objective
 * reached, all goals reached, stage changes, completion, each reward granted and admin actions.
 * Every subclass shares the player and quest definition held by the base class and adds the data
 * for its step. All are plain holders with final fields, and none is marked cancelable.
 */
package net.evvavo.shels_quest_book.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

/**
 * Quest lifecycle events.
 */
public abstract class QuestEvent extends Event {
    private final ServerPlayer player;
    private final QuestDefinition quest;

    protected QuestEvent(ServerPlayer player, QuestDefinition quest) {
        this.player = player;
        this.quest = quest;
    }

    public ServerPlayer player() {
        return player;
    }

    public QuestDefinition quest() {
        return quest;
    }

    public static class Accepted extends QuestEvent {
        public Accepted(ServerPlayer player, QuestDefinition quest) {
            super(player, quest);
        }
    }

    public static class ProgressChanged extends QuestEvent {
        private final QuestDefinition.Objective objective;
        /**
         * These are raw progress counts for one objective. The constructor doesn't compare them,
         * so after is not guaranteed to exceed before.
         */
        private final int before;
        private final int after;

        public ProgressChanged(ServerPlayer player, QuestDefinition quest,
                               QuestDefinition.Objective objective, int before, int after) {
            super(player, quest);
            this.objective = objective;
            this.before = before;
            this.after = after;
        }

        public QuestDefinition.Objective objective() {
            return objective;
        }

        public int before() {
            return before;
        }

        public int after() {
            return after;
        }
    }

    public static class ObjectiveReached extends QuestEvent {
        private final QuestDefinition.Objective objective;

        public ObjectiveReached(ServerPlayer player, QuestDefinition quest, QuestDefinition.Objective objective) {
            super(player, quest);
            this.objective = objective;
        }

        public QuestDefinition.Objective objective() {
            return objective;
        }
    }

    public static class GoalsReached extends QuestEvent {
        public GoalsReached(ServerPlayer player, QuestDefinition quest) {
            super(player, quest);
        }
    }

    public static class StageChanged extends QuestEvent {
        /**
         * These are indexes into quest().stages(), not stage IDs, and the two methods below turn
         * them into IDs.
         */
        private final int before;
        private final int after;

        public StageChanged(ServerPlayer player, QuestDefinition quest, int before, int after) {
            super(player, quest);
            this.before = before;
            this.after = after;
        }

        public int before() {
            return before;
        }

        public int after() {
            return after;
        }

        /**
         * Returns the previous stage id for event listeners.
         */
        public String previousStage() {
            // Indexes the quest's stage list. With before = 0 and after = 1, this returns the
            // first stage's ID and currentStage returns the second's. An index outside the list
            // makes List.get throw IndexOutOfBoundsException.
            return quest().stages().get(before).id();
        }

        /**
         * Returns the current stage id for event listeners.
         */
        public String currentStage() {
            // Uses the same lookup with after, so it works only while after lies within the stage
            // list.
            return quest().stages().get(after).id();
        }
    }

    public static class Completed extends QuestEvent {
        public Completed(ServerPlayer player, QuestDefinition quest) {
            super(player, quest);
        }
    }

    public static class RewardGranted extends QuestEvent {
        private final QuestDefinition.Reward reward;

        public RewardGranted(ServerPlayer player, QuestDefinition quest, QuestDefinition.Reward reward) {
            super(player, quest);
            this.reward = reward;
        }

        public QuestDefinition.Reward reward() {
            return reward;
        }
    }

    /**
     * Generic administration action applied to a quest.
     */
    public static class Administered extends QuestEvent {
        /**
         * A free-form name chosen by whoever posts the event, with no values restricted here.
         */
        private final String action;

        public Administered(ServerPlayer player, QuestDefinition quest, String action) {
            super(player, quest);
            this.action = action;
        }

        public String action() {
            return action;
        }
    }
}
