/*
 * Opens the quest journal by key and by command, then checks what it lists in the screen dump,
 * where each shown text sits on its own line after ": ". Texts appear as raw keys under each
 * quest's text prefix. Tests cover live progress updates, selecting rows, folding sections,
 * search, and the repeat countdown on the completed tab.
 */
package net.evvavo.shels_quest_book.quest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.QuestApi;

public class JournalTest extends GameTest {
    /**
     * Placeholders in order: category id, the last part of the text prefix, and the order number;
     * each formatted quest needs two zombie kills.
     */
    private static final String KILL = """
            {"category": "%s", "text_prefix": "quest.t.%s", "order": %d,
             "objectives": [{"id": "z", "type": "kill", "target": "minecraft:zombie", "count": 2}]}""";

    @Test
    void keyAndCommandOpenTheJournalWithCategoryQuestObjectiveAndProgress() {
        // hunt uses this category, so its name "Test Guild" appears in the journal.
        content("t/quest_categories/guild.json", """
                {"name": "Test Guild", "primary_category": "main"}""");
        content("t/quests/hunt.json", KILL.formatted("t:guild", "hunt", 1));
        start(0);
        assertTrue(QuestApi.accept(player(), "t:hunt"));

        String out = run("tick", "key J", "wait 300", "screen");
        assertTrue(out.contains("[screen] QuestScreen"), out);
        // Matching ": text\n" ties each value to a full line of the dump, so "0 / 2" cannot match
        // inside a longer line.
        for (String shown : new String[] {"Test Guild", "quest.t.hunt.title", "Defeat entity.minecraft.zombie", "0 / 2"}) {
            assertTrue(out.contains(": " + shown + "\n"), shown + " missing in\n" + out);
        }
        // Progress made while the journal is open reaches it with the next sync.
        out = run("spawn minecraft:zombie", "kill 0", "screen");
        assertTrue(out.contains(": 1 / 2\n"), out);

        out = run("key ESCAPE", "/shelsquest journal", "wait 300", "screen");
        assertTrue(out.contains("[screen] QuestScreen") && out.contains(": quest.t.hunt.title\n"), out);
    }

    @Test
    void rowsSelectQuestsSectionsCollapseAndSearchFilters() {
        // Quest a goes to main and b to side, giving two sections; a is selected first, so its
        // description shows.
        content("t/quests/a.json", KILL.formatted("main", "a", 1));
        content("t/quests/b.json", KILL.formatted("side", "b", 2));
        start(0);
        QuestApi.accept(player(), "t:a");
        QuestApi.accept(player(), "t:b");
        String screen = run("tick", "/shelsquest journal", "wait 300", "screen");
        assertTrue(screen.contains(": quest.t.a.description"), screen);

        // A click on the second row shows that quest on the right page.
        screen = run(clickOn(screen, "quest.t.b.title"), "screen");
        assertTrue(screen.contains(": quest.t.b.description") && !screen.contains(": quest.t.a.description"), screen);

        // A click on a section heading folds its quests away, a second one brings them back.
        screen = run(clickOn(screen, "Main"), "screen");
        assertFalse(screen.contains(": quest.t.a.title"), screen);
        screen = run(clickOn(screen, "Main"), "screen");
        assertTrue(screen.contains(": quest.t.a.title"), screen);

        // Search keeps only the quests whose title contains the text.
        screen = run(clickOn(screen, "Search quests"), "type t.b.", "screen");
        assertTrue(screen.contains(": quest.t.b.title") && !screen.contains(": quest.t.a.title"), screen);
    }

    @Test
    void completedTabCountsTheRepeatDownOnTheServerClock() {
        content("t/quests/daily.json", """
                {"text_prefix": "quest.t.daily", "repeat": "game_day",
                 "objectives": [{"id": "z", "type": "kill", "target": "minecraft:zombie"}]}""");
        start(0);
        QuestApi.accept(player(), "t:daily");
        run("spawn minecraft:zombie", "kill 0", "tick");
        // The click at 160,15 brings up the list that holds the completed daily quest.
        String screen = run("/shelsquest journal", "wait 300", "click 160 15", "wait 100", "screen");
        assertTrue(screen.contains(": quest.t.daily.title\n"), screen);
        // Right after completion 00:20:00 remains, the length of a 24000-tick day at 20 ticks per
        // second. Setting the clock to 12000 leaves half of that, 00:10:00.
        assertTrue(screen.contains("Available again in 00:20:00 (game time)"), screen);
        screen = run("time 12000", "tick 20", "screen");
        assertTrue(screen.contains("Available again in 00:10:00 (game time)"), screen);
    }
}
