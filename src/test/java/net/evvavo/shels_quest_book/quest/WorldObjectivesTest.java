/*
 * Runs one quest whose objectives are read from a statistic, an advancement and standing in a
 * structure, and checks that play moves it from ACTIVE to COMPLETED. Content is written before
 * start, and each step runs ticks so the objectives are read again.
 */
package net.evvavo.shels_quest_book.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress.Status;

/** Objectives read from the player's statistics, advancements and the structure around them. */
public class WorldObjectivesTest extends GameTest {
    @Test
    void statisticAdvancementAndStructureObjectivesAdvanceFromPlay() {
        // The advancement needs no more than a display title for the quest to target it.
        content("t/advancements/first_steps.json", "{\"display\": {\"title\": \"First steps\"}}");
        content("t/quests/world.json", """
                {"text_prefix": "quest.t.world", "objectives": [
                  {"id": "mined", "type": "statistic", "target": "minecraft:stone", "count": 2, "label": "t.mined",
                   "data": {"stat_type": "minecraft:mined", "include_history": false}},
                  {"id": "steps", "type": "advancement", "target": "t:first_steps", "label": "t.steps"},
                  {"id": "village", "type": "visit_structure", "target": "minecraft:village_plains", "label": "t.village"}]}""");
        start(0);
        assertTrue(QuestApi.accept(player(), "t:world"));
        // One of two stone breaks leaves the statistic short, so the quest stays ACTIVE even with
        // the advancement granted.
        run("break minecraft:stone", "advancement t:first_steps", "tick 5");
        assertEquals(Status.ACTIVE, status("t:world"));
        // The second break and standing in a village finish the rest; tick 30 runs past a
        // once-a-second visit check.
        run("break minecraft:stone", "structure minecraft:village_plains", "tick 30");
        assertEquals(Status.COMPLETED, status("t:world"));
    }
}
