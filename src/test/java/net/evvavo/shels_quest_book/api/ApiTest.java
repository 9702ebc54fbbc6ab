/*
 * Exercises the public API as a second mod would, relying on what AnotherMod registered. The tests
 * open a dialogue built in code, run the quest registered in code, use the registered condition,
 * action and objective types from JSON content, veto a choice through an event, and check the id
 * rules of the client registries. The event log is shared for the JVM, so begin clears it after
 * starting, leaving only what each test triggers.
 */
package net.evvavo.shels_quest_book.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.client.AuthoringForms;
import net.evvavo.shels_quest_book.api.client.QuestRewardInteractions;
import net.evvavo.shels_quest_book.dialogue.builder.DialogueBuilder;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress.Status;

/**
 * What another mod does through the API: register content and types in the registration
 * events (AnotherMod, loaded with this one), drive them and follow the events.
 */
class ApiTest extends GameTest {
    /**
     * The same list object as AnotherMod's, not a copy, so clearing it here empties it for both.
     */
    private static final List<String> EVENTS = AnotherMod.EVENTS;

    /** Starts at level 2, the events seen before forgotten. */
    private void begin() {
        start(2);
        // Cleared after start, so events posted while the game starts are dropped.
        EVENTS.clear();
    }

    @Test
    void anotherModRegistersAQuestOpensABuiltDialogueAndFollowsTheEvents() {
        begin();
        // A dialogue built in code is opened without registering it (registered ids would stay for the JVM).
        DialogueApi.open(player(), DialogueBuilder.create().displayName("Errand giver").entryNode("start")
                .node("start", node -> node.messages("Will you help?").accept("Gladly", "t4api:errand")).build());
        // The wait gives the client time to show the screen before the output is checked for
        // DialogueScreen.
        String out = run("wait 300");
        assertTrue(out.contains("DialogueScreen"), out);
        // Choice 0 is the only choice, Gladly, which accepts t4api:errand.
        choose(0);
        assertEquals(Status.ACTIVE, status("t4api:errand"));

        // Read before completion so the reward check is relative; for example, 12 must become 17.
        int experience = player().f_36079_;
        // Setting z straight to its goal of 3 completes the quest and grants the 5-point reward in
        // one call.
        assertTrue(QuestApi.setObjectiveProgress(player(), "t4api:errand", "z", 3));
        assertEquals(Status.COMPLETED, status("t4api:errand"));
        assertEquals(experience + 5, player().f_36079_);
        // Sent once the quest is done; after this the event list ends with Ended.
        choose(-1);
        // The order shows Choosing and Chosen around the acceptance, and the reward granted before
        // Completed. Any change in the order the events are posted breaks this check.
        assertEquals(List.of("Started", "Choosing", "Accepted t4api:errand", "Chosen", "RewardGranted t4api:errand",
                "ProgressChanged t4api:errand", "ObjectiveReached t4api:errand", "GoalsReached t4api:errand",
                "Completed t4api:errand", "Ended"), EVENTS);
    }

    @Test
    void typesRegisteredThroughTheEventsParseInContentAndWork() {
        // Written before begin so the pack t4 is loaded at start. The only choice is shown only
        // while t4api:sneaky holds, and it runs t4api:mark and then close.
        content("t4/dialogues/shrine.json", "{\"entry_node\": \"start\", \"nodes\": {\"start\": {\"messages\": [\"Kneel\"],"
                + " \"choices\": [{\"text\": \"Pray\", \"show_if\": {\"type\": \"t4api:sneaky\"},"
                + " \"actions\": [{\"type\": \"t4api:mark\"}, {\"type\": \"close\"}]}]}}}");
        content("t4/quests/prayers.json", "{\"text_prefix\": \"quest.t4.prayers\","
                + " \"objectives\": [{\"id\": \"p\", \"type\": \"t4api:pray\", \"target\": \"t4api:shrine\", \"count\": 2,"
                + " \"label\": \"quest.t4.prayers.pray\"}]}");
        begin();
        // The pack folder gives the namespace, so t4/dialogues/shrine.json becomes t4:shrine and
        // t4/quests/prayers.json becomes t4:prayers.
        assertTrue(DialogueApi.ids().contains("t4:shrine"));
        var prayers = QuestApi.definition("t4:prayers");
        assertNotNull(prayers);
        assertTrue(QuestApi.accept(player(), "t4:prayers"));
        // Advancing by type and target: one step of t4api:pray at t4api:shrine moves objective p
        // from 0 to 1 of 2.
        QuestApi.advance(player(), "t4api:pray", "t4api:shrine", 1);
        assertEquals(1, QuestApi.progress(player()).progress(prayers, prayers.objectives().get(0)));

        DialogueApi.open(player(), "t4:shrine");
        // Without sneaking the only choice is hidden, so index 0 should set nothing.
        choose(0);
        assertFalse(QuestApi.progress(player()).flag("t4api:marked"), "the choice is hidden unless sneaking");
        run("sneak on");
        DialogueApi.open(player(), "t4:shrine");
        choose(0);
        assertTrue(QuestApi.progress(player()).flag("t4api:marked"));
    }

    @Test
    void aListenerVetoesChoices() {
        // The choice would set t4:passed if its action ran.
        content("t4/dialogues/guarded.json", "{\"entry_node\": \"start\", \"nodes\": {\"start\": {\"messages\": [\"Halt\"],"
                + " \"choices\": [{\"text\": \"Pass\", \"actions\": [{\"type\": \"set_flag\", \"flag\": \"t4:passed\"}]}]}}}");
        begin();
        DialogueApi.open(player(), "t4:guarded");
        choose(0);
        // AnotherMod's veto cancels the choice, so the flag stays unset and Chosen is never logged
        // after Choosing.
        assertFalse(QuestApi.progress(player()).flag("t4:passed"));
        assertTrue(EVENTS.contains("Choosing t4:guarded") && !EVENTS.contains("Chosen t4:guarded"), EVENTS.toString());
    }

    @Test
    void clientRegistriesCheckIdsAndRewardInteractionsOpenThePool() {
        // "T4 colours" is refused with IllegalArgumentException, while the namespaced id below is
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> AuthoringForms.registerSuggestions("T4 colours", context -> List.of()));
        AuthoringForms.SuggestionProvider provider = context -> List.of();
        // nanoTime makes the id new on every run, since registrations last for the JVM and a
        // repeated id throws.
        String id = "t4api:colours_" + System.nanoTime();
        AuthoringForms.registerSuggestions(id, provider);
        // A second registration under the same id throws and leaves the first provider in place.
        assertThrows(IllegalArgumentException.class, () -> AuthoringForms.registerSuggestions(id, context -> List.of()));
        assertSame(provider, AuthoringForms.suggestions(id), "the first registration stays");

        // Registering an interaction for the built-in random reward id throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> QuestRewardInteractions.register("shels_quest_book:random", ignored -> true));
        content("t4/quests/lucky.json", "{\"text_prefix\": \"quest.t4.lucky\","
                + " \"objectives\": [{\"id\": \"z\", \"type\": \"kill\", \"target\": \"minecraft:zombie\", \"count\": 1}],"
                + " \"rewards\": [{\"id\": \"pool\", \"type\": \"random\", \"data\": {\"entries\": ["
                + "{\"reward\": {\"id\": \"a\", \"type\": \"item\", \"data\": {\"item\": \"minecraft:emerald\", \"count\": 1}}},"
                + "{\"reward\": {\"id\": \"b\", \"type\": \"experience\", \"data\": {\"amount\": 5}}}]}}]}");
        // Started at level 0, where the journal still opens and shows the pool reward.
        start(0);
        QuestApi.accept(player(), "t4:lucky");
        // The click on the pool reward in the journal opens RandomRewardPoolScreen, which lists
        // the entries, including the 5-point experience one.
        String out = run("/shelsquest journal", "wait 300", "click 238 196", "wait 300", "screen");
        assertTrue(out.contains("RandomRewardPoolScreen") && out.contains("Experience 5P"), out);
    }
}
