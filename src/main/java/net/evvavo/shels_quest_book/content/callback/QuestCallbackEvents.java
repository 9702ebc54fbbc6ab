/*
 * Turns quest events from the Forge event bus into lifecycle callback runs: changed picks the
 * hooks for each event kind, root runs the quest's own callbacks and stage runs one stage's, each
 * passing LifecycleRunner an ActionContext with the player, quest id, stage id (empty for quest
 * hooks) and hook name.
 */
package net.evvavo.shels_quest_book.content.callback;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.api.event.QuestEvent;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestStage;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class QuestCallbackEvents {

    private QuestCallbackEvents() {
    }

    @SubscribeEvent
    public static void changed(QuestEvent event) {
        QuestDefinition quest = event.quest();
        if (event instanceof QuestEvent.Accepted) {
            root(event, "on_accept");
            // Progress is read after on_accept has run, and stage 0's on_start only fires if the
            // quest is still active at stage 0.
            if (QuestManager.get(event.player()).status(quest) == QuestProgress.Status.ACTIVE
                    && QuestManager.get(event.player()).stageIndex(quest) == 0)
                stage(event, 0, "on_start");
        } else if (event instanceof QuestEvent.StageChanged changed) {
            stage(event, changed.before(), "on_complete");
            // Progress is re-read after the old stage's on_complete, so a change from 1 to 2 runs
            // stage 2's on_start only if the quest is still active at index 2.
            if (QuestManager.get(event.player()).stageIndex(quest) == changed.after()
                    && QuestManager.get(event.player()).status(quest) == QuestProgress.Status.ACTIVE)
                stage(event, changed.after(), "on_start");
        } else if (event instanceof QuestEvent.GoalsReached)
            root(event, "on_ready");
        else if (event instanceof QuestEvent.Completed) {
            // The last stage's on_complete runs before the quest's own; with three stages that is
            // index 2.
            stage(event, quest.stageCount() - 1, "on_complete");
            root(event, "on_complete");
        }
    }

    private static void root(QuestEvent event, String name) {
        ActionContext context = new ActionContext(event.player(), null, "", null, event.quest().id(), "", name, "");
        LifecycleRunner.run(event.quest().callbacks(), "quest:" + event.quest().id(), context);
    }

    private static void stage(QuestEvent event, int index, String name) {
        // Quests without stages skip stage hooks; otherwise index must lie within the stage list.
        if (event.quest().stages().isEmpty()) return;
        QuestStage stage = event.quest().stages().get(index);
        ActionContext context = new ActionContext(event.player(), null, "", null, event.quest().id(), stage.id(), name, "");
        LifecycleRunner.run(stage.callbacks(), "stage:" + event.quest().id() + "/" + stage.id(), context);
    }
}
