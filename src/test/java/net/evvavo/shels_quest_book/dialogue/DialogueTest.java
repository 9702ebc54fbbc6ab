/*
 * Drives dialogue content end to end in a running game. Each test writes JSON content under the t3
 * namespace and starts a world. It then either replays client input through run(...) and reads the
 * screen dump that run returns, or calls DialogueApi, DialogueManager and DialogueActionTypes
 * directly and checks the player's QuestProgress and currency. Choices are picked through the
 * inherited choose helper or by key presses, and actions outside a dialogue go through the local
 * act helper. A static listener counts every entity-interaction event, so a test can tell whether
 * an action reached the speaking entity.
 */
package net.evvavo.shels_quest_book.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.api.DialogueApi;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.capability.currency.CurrencyManager;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueBindings;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueInteraction;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;

public class DialogueTest extends GameTest {
    /**
     * The start node's three choices test the two guards while flag t3:gate is unset: show_if
     * leaves "Hidden" out, and enabled_if still shows "Locked" but won't let it be taken. "Onward"
     * sets that same flag before moving to end. The first message's %s is filled with the player
     * name, so the dev player reads "Hello Dev.".
     */
    private static final String TALK = """
            {"entry_node": "start", "speaker": "Mira", "nodes": {
              "start": {"messages": ["Hello %s.", "Pick one."], "choices": [
                {"text": "Hidden", "show_if": {"type": "flag", "flag": "t3:gate"}, "actions": [{"type": "close"}]},
                {"text": "Locked", "enabled_if": {"type": "flag", "flag": "t3:gate"}, "actions": [{"type": "close"}]},
                {"text": "Onward", "actions": [{"type": "set_flag", "flag": "t3:gate"}, {"type": "goto", "target": "end"}]}]},
              "end": {"messages": ["Farewell."], "choices": [{"text": "Leave", "actions": [{"type": "close"}]}]}}}
            """;
    /**
     * Shared by every test in the JVM and never reset, so checks compare a reading taken just
     * before an action with one taken after, not an absolute count.
     */
    private static final AtomicInteger INTERACTIONS = new AtomicInteger();

    static {
        // Registered once when the class loads, at LOWEST priority and without receiving cancelled
        // events, so it counts only the interactions that other listeners let through.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, PlayerInteractEvent.EntityInteract.class,
                event -> INTERACTIONS.incrementAndGet());
    }

    @Test
    void interactingWithTheNpcOpensItsDialogueAndChoicesRunTheirActions() {
        content("t3/dialogues/talk.json", TALK);
        start(0);
        run("spawn shels_quest_book:dialogue_npc");
        // Binding the saved dialogue to the first spawned entity is what makes "interact 0" open
        // it instead of a plain use.
        EntityDialogueInteraction.save(entities().get(0), EntityDialogueBindings.parse("[{\"dialogue\": \"t3:talk\"}]"));

        // The first message shows alone; the SPACE press below advances to the second one, and
        // that is where the choices appear.
        String first = run("interact 0", "wait 500", "screen");
        assertTrue(first.contains("DialogueScreen") && first.contains("Hello Dev.") && first.contains("Mira"), first);
        String choices = run("key SPACE", "wait 500", "screen");
        assertTrue(choices.contains("Pick one.") && choices.contains("Locked") && choices.contains("Onward"), choices);
        assertFalse(choices.contains("Hidden"), choices);

        // Hidden is not shown, so key 1 hits Locked and key 2 hits Onward; Locked is disabled, so
        // the node stays start.
        run("key 1", "wait 100");
        assertEquals("start", DialogueManager.inspect(player()).node(), "a disabled choice does nothing");
        String end = run("key 2", "wait 500", "screen");
        assertTrue(end.contains("Farewell.") && end.contains("Leave"), end);
        assertTrue(QuestApi.progress(player()).flag("t3:gate"));
        // Reading is tracked per node: start counts as read only after both of its messages were
        // shown.
        assertTrue(DialogueApi.hasRead(player(), "t3:talk", "start"), "both messages of the first node were read");

        // The click at 15,20 opens the log, which keeps the earlier lines and the text of the
        // chosen choice, "Onward".
        String log = run("click 15 20", "wait 500", "screen");
        assertTrue(log.contains("Dialogue log") && log.contains("Hello Dev.") && log.contains("Onward"), log);
        // ESCAPE leaves the log, then key 1 takes "Leave", whose close action ends both the
        // session and the screen.
        String closed = run("key ESCAPE", "wait 500", "key 1", "wait 500");
        assertTrue(closed.contains("[screen] closed"), closed);
        assertNull(DialogueManager.inspect(player()));
    }

    @Test
    void flowActionsMoveBetweenNodesAndHandOverToTheJournalOrTheEntity() {
        // In node b the choices sit at indexes 0 back, 1 journal and 2 touch, which is what the
        // choose calls below pick.
        content("t3/dialogues/flow.json", """
                {"entry_node": "a", "nodes": {
                  "a": {"messages": ["A"], "choices": [{"text": "on", "actions": [{"type": "goto", "target": "b"}]}]},
                  "b": {"messages": ["B"], "choices": [{"text": "back", "actions": [{"type": "back"}]},
                    {"text": "journal", "actions": [{"type": "open_quests"}]},
                    {"text": "touch", "actions": [{"type": "interact_entity"}]}]}}}
                """);
        start(0);
        run("spawn shels_quest_book:dialogue_npc");
        var npc = entities().get(0);
        EntityDialogueInteraction.save(npc, EntityDialogueBindings.parse("[{\"dialogue\": \"t3:flow\"}]"));

        assertTrue(DialogueApi.open(player(), "t3:flow", npc));
        // Trace: open starts at a; choose(0) goes to b; choose(0) there is back, returning to a;
        // the next choose(0) goes to b again before the handover.
        choose(0);
        assertEquals("b", DialogueManager.inspect(player()).node());
        choose(0);
        assertEquals("a", DialogueManager.inspect(player()).node(), "back returns to the node before");
        choose(0);
        // Read just before the choice because the counter also holds interactions from earlier
        // tests.
        int before = INTERACTIONS.get();
        choose(2);
        assertNull(DialogueManager.inspect(player()), "interact_entity closes the dialogue");
        assertEquals(before + 1, INTERACTIONS.get(), "then interacts with the speaker once, without reopening it");

        // Reopening after interact_entity shows the same entity can start its dialogue again;
        // choose(0) then choose(1) reach b and pick journal.
        assertTrue(DialogueApi.open(player(), "t3:flow", npc));
        choose(0);
        choose(1);
        // open_quests swaps the dialogue for the quest screen and ends the session, so nothing is
        // left to inspect.
        String journal = run("wait 500");
        assertTrue(journal.contains("QuestScreen"), journal);
        assertNull(DialogueManager.inspect(player()));
    }

    @Test
    void questAndFlagActionsChangeTheProgress() {
        // Four quests: later requires open, told waits for confirmation through dialogue, and
        // timed is only scheduled. An objective without a count needs one zombie.
        content("t3/quests/open.json", "{\"text_prefix\": \"q.t3\", \"objectives\": [{\"id\": \"k\", \"target\": \"minecraft:zombie\", \"count\": 2}]}");
        content("t3/quests/later.json", "{\"text_prefix\": \"q.t3\", \"prerequisites\": [\"t3:open\"], \"objectives\": [{\"id\": \"k\", \"target\": \"minecraft:zombie\"}]}");
        content("t3/quests/told.json", "{\"text_prefix\": \"q.t3\", \"confirmation\": \"dialogue\", \"objectives\": [{\"id\": \"k\", \"target\": \"minecraft:zombie\"}]}");
        content("t3/quests/timed.json", "{\"text_prefix\": \"q.t3\", \"objectives\": [{\"id\": \"k\", \"target\": \"minecraft:zombie\"}]}");
        start(0);
        QuestProgress progress = QuestApi.progress(player());

        act("{\"type\": \"set_flag\", \"flag\": \"t3:seen\"}");
        assertTrue(progress.flag("t3:seen"));
        act("{\"type\": \"clear_flag\", \"flag\": \"t3:seen\"}");
        assertFalse(progress.flag("t3:seen"));

        // later stays locked while its prerequisite open is not done, so accepting it directly
        // fails.
        assertFalse(act("{\"type\": \"accept_quest\", \"quest\": \"t3:later\"}").succeeded(), "a locked quest is refused");
        // Takes each listed quest that can be accepted and skips the rest: told becomes active and
        // later stays locked, yet the action as a whole succeeds.
        assertTrue(act("{\"type\": \"accept_available_quests\", \"quests\": [\"t3:later\", \"t3:told\"]}").succeeded());
        assertEquals(QuestProgress.Status.ACTIVE, status("t3:told"));
        assertEquals(QuestProgress.Status.LOCKED, status("t3:later"));
        // accept_quest also reads a "quests" list, not only a single "quest" key.
        assertTrue(act("{\"type\": \"accept_quest\", \"quests\": [\"t3:open\"]}").succeeded());
        assertEquals(QuestProgress.Status.ACTIVE, status("t3:open"));

        // Confirmation is refused while told is only ACTIVE.
        assertFalse(act("{\"type\": \"confirm_quest\", \"quest\": \"t3:told\"}").succeeded(), "not ready yet");
        // One kill of the count-one objective makes told READY. Because its confirmation is set to
        // dialogue, it waits there until confirm_quest completes it.
        QuestApi.setObjectiveProgress(player(), "t3:told", "k", 1);
        assertEquals(QuestProgress.Status.READY, status("t3:told"));
        assertTrue(act("{\"type\": \"confirm_quest\", \"quest\": \"t3:told\"}").succeeded());
        assertEquals(QuestProgress.Status.COMPLETED, status("t3:told"));

        // The delay is 3 game ticks; the test checks only that an acceptance was recorded, not
        // that it fires.
        act("{\"type\": \"schedule_quest\", \"quest\": \"t3:timed\", \"delay_unit\": \"game_ticks\", \"delay_amount\": 3}");
        assertNotNull(progress.scheduledAcceptance("t3:timed"));
    }

    @Test
    void commandFunctionAndHudActionsRunForThePlayer() {
        // The function file adds 7, so after the 5 from the command the balance is 12.
        content("t3/functions/pay.mcfunction", "shelsquest currency @s add 7\n");
        start(0);
        // The leading slash is accepted, and the command succeeds even though the player was
        // started at level 0.
        act("{\"type\": \"command\", \"command\": \"/shelsquest currency @s add 5\"}");
        assertEquals(5, CurrencyManager.get(player()).getCurrency(), "runs at level 2 for a level 0 player");
        // An unparsable command surfaces from execute as IllegalArgumentException rather than as a
        // failed result; a missing function does the same below.
        assertThrows(IllegalArgumentException.class, () -> act("{\"type\": \"command\", \"command\": \"shelsquest nonsense\"}"));
        act("{\"type\": \"function\", \"function\": \"t3:pay\"}");
        assertEquals(12, CurrencyManager.get(player()).getCurrency());
        assertThrows(IllegalArgumentException.class, () -> act("{\"type\": \"function\", \"function\": \"t3:none\"}"));

        // The arguments fill %s in each message: "player.name" turns "Halt, %s!" into "Halt,
        // Dev!".
        act("{\"type\": \"hud_dialogue\", \"speaker\": \"Guard\", \"messages\": [\"Halt, %s!\", \"Move on.\"], \"arguments\": [\"player.name\"]}");
        String hud = run("wait 500");
        assertTrue(hud.contains("[hud] Guard") && hud.contains("Halt, Dev!"), hud);
        // While a one-line HUD dialogue shows, the chat is drawn higher, and the dump reports it
        // at y=165.
        assertTrue(hud.contains("[hud] chat at y=165"), "the chat moves above the one-line dialogue: " + hud);
        // After 3000 ms the first line has given way to the second queued one.
        String next = run("wait 3000");
        assertTrue(next.contains("Move on."), "queued lines follow each other: " + next);
        // With queued false the new line replaces the one showing at once instead of waiting its
        // turn.
        act("{\"type\": \"hud_dialogue\", \"speaker\": \"Guard\", \"messages\": [\"Stop!\"], \"queued\": false}");
        assertTrue(run("wait 100").contains("Stop!"), "an unqueued line replaces the current one");
        // parse already rejects an unqueued action with more than one message, and also an
        // argument name it does not know, so bad content fails when loaded, not when run.
        assertThrows(IllegalArgumentException.class, () -> DialogueActionTypes.parse(JsonParser.parseString(
                "{\"type\": \"hud_dialogue\", \"speaker\": \"G\", \"messages\": [\"a\", \"b\"], \"queued\": false}")));
        assertThrows(IllegalArgumentException.class, () -> DialogueActionTypes.parse(JsonParser.parseString(
                "{\"type\": \"hud_dialogue\", \"speaker\": \"G\", \"messages\": [\"a\"], \"arguments\": [\"player.nam\"]}")));
    }

    @Test
    void callbacksRunOnStartOnCompleteAndOnEnd() {
        // on_start runs when the dialogue opens, on_complete only when a choice closes it, and
        // on_end on every end, so its command adds 1 currency each time.
        content("t3/dialogues/hooks.json", """
                {"entry_node": "a", "callbacks": {
                  "on_start": [{"type": "set_flag", "flag": "t3:started"}],
                  "on_complete": [{"type": "set_flag", "flag": "t3:done"}],
                  "on_end": [{"type": "command", "command": "shelsquest currency @s add 1"}]},
                 "nodes": {"a": {"messages": ["A"], "choices": [{"text": "bye", "actions": [{"type": "close"}]}]}}}
                """);
        start(0);
        QuestProgress progress = QuestApi.progress(player());
        DialogueApi.open(player(), "t3:hooks");
        assertTrue(progress.flag("t3:started"));
        assertFalse(progress.flag("t3:done"));
        choose(0);
        assertTrue(progress.flag("t3:done"));
        assertEquals(1, CurrencyManager.get(player()).getCurrency());

        // Clearing the flag lets the second run show whether on_complete fires again.
        progress.setFlag("t3:done", false);
        DialogueApi.open(player(), "t3:hooks");
        // ESCAPE ends the dialogue without completing it: on_end adds its second coin (total 2),
        // while t3:done stays false.
        run("wait 500", "key ESCAPE", "wait 500");
        assertNull(DialogueManager.inspect(player()));
        assertFalse(progress.flag("t3:done"), "escaping does not complete");
        assertEquals(2, CurrencyManager.get(player()).getCurrency(), "but it ends");
    }

    @Test
    void textParametersFillTheMessages() {
        // The seven arguments fill the seven %s in order; player.score.none names a score the test
        // never sets, which shows as 0.
        content("t3/dialogues/params.json", """
                {"entry_node": "a", "arguments": ["player.level", "world.time", "world.day", "player.score.kills", "player.score.none",
                   "player.attribute.generic.movement_speed", "world.weather"],
                 "nodes": {"a": {"messages": ["L%s T%s D%s S%s/%s A%s W%s"], "choices": [{"text": "x"}]}}}
                """);
        start(0);
        // The field set to 7 here is what player.level reads, as the asserted "L7" shows.
        player().f_36078_ = 7;
        // Worked values: time 30500 is 6500 ticks into day 1 of 24000-tick days, giving T6500 and
        // D1. The kills score of 5 gives S5, the movement-speed attribute reads 0.1, and rain
        // shows as Rain.
        run("time 30500", "weather rain", "score kills 5");
        DialogueApi.open(player(), "t3:params");
        String out = run("wait 500", "screen");
        assertTrue(out.contains("L7 T6500 D1 S5/0 A0.1 WRain"), out);
    }

    /**
     * Parses the JSON into an action and runs it at once for the test player, outside any open
     * dialogue. Parse and execution errors reach the caller as exceptions, and the returned result
     * lets callers check succeeded().
     */
    private ActionResult act(String json) {
        return DialogueActionTypes.execute(DialogueActionTypes.parse(JsonParser.parseString(json)),
                new ActionContext(player(), null, "", null));
    }
}
