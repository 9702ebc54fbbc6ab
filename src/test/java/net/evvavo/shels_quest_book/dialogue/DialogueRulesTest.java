/*
 * Exercises the condition language, dialogue loading and the server's dialogue session. holds()
 * parses a JSON condition with ConditionTypes and tests it against the current player. The
 * condition tests change the world, the player or their quest progress through commands and
 * QuestApi, then evaluate again. The dialogue tests open a session and talk to it with the same
 * read and choice packets the client sends. They inspect the session with DialogueManager.inspect,
 * which gives null once it has ended. Content files are written before start so the loaders see
 * them.
 */
package net.evvavo.shels_quest_book.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.DialogueApi;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueBindings;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueInteraction;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SDialogueChoicePacket;
import net.evvavo.shels_quest_book.network.client.C2SDialogueReadPacket;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

public class DialogueRulesTest extends GameTest {
    /**
     * A quest template. Its %s takes extra fields, each ending in a comma and a space, placed
     * before the single objective k, which targets zombies.
     */
    private static final String QUEST = "{\"text_prefix\": \"q.t3\", %s\"objectives\": [{\"id\": \"k\", \"target\": \"minecraft:zombie\"}]}";

    @Test
    void logicConditionsCombineTheirChildrenAndRejectBadShapes() {
        start(0);
        // A bare true, always and an empty array all hold. An array needs every entry, so []
        // holds, while an any with no conditions does not.
        assertTrue(holds("true") && holds("{\"type\": \"always\"}") && holds("[]"));
        assertFalse(holds("false") || holds("{\"type\": \"never\"}"));
        assertFalse(holds("{\"type\": \"all\", \"conditions\": [true, false]}"));
        assertTrue(holds("{\"type\": \"any\", \"conditions\": [false, true]}"));
        assertFalse(holds("{\"type\": \"any\", \"conditions\": []}"));
        // The array holds only if every entry does; not(true) is false, so the whole array fails.
        assertFalse(holds("[true, {\"type\": \"not\", \"condition\": true}]"));
        // A namespaced type resolves like the bare one. The player is not sneaking at start, so
        // not(sneaking) holds.
        assertTrue(holds("{\"type\": \"shels_quest_book:not\", \"condition\": {\"type\": \"sneaking\"}}"));

        // Bad shapes throw while parsing instead of evaluating to false: an unknown type, an
        // unexpected field, a missing child, an end of 24000, and a capitalised mode name.
        assertThrows(IllegalArgumentException.class, () -> holds("{\"type\": \"nope\"}"));
        assertThrows(IllegalArgumentException.class, () -> holds("{\"type\": \"flag\", \"flag\": \"t3:a\", \"on\": true}"));
        assertThrows(IllegalArgumentException.class, () -> holds("{\"type\": \"not\"}"));
        assertThrows(IllegalArgumentException.class, () -> holds("{\"type\": \"time\", \"start\": 0, \"end\": 24000}"));
        assertThrows(IllegalArgumentException.class, () -> holds("{\"type\": \"game_mode\", \"mode\": \"Survival\"}"));
        String deep = "true";
        // Wraps true in 34 nested nots, a depth the parser rejects. The exact limit is not pinned
        // here.
        for (int i = 0; i < 34; i++) deep = "{\"type\": \"not\", \"condition\": " + deep + "}";
        // Copied into a variable that is never reassigned so the lambda below can capture it.
        String tooDeep = deep;
        assertThrows(IllegalArgumentException.class, () -> holds(tooDeep));
    }

    @Test
    void questConditionsReadThePlayersProgress() {
        content("t3/quests/a.json", QUEST.formatted(""));
        // b lists a as a prerequisite, so b stays locked and cannot be accepted until a is done.
        content("t3/quests/b.json", QUEST.formatted("\"prerequisites\": [\"t3:a\"], "));
        content("t3/quests/told.json", QUEST.formatted("\"confirmation\": \"dialogue\", "));
        content("t3/quests/hand.json", QUEST.formatted("\"confirmation\": \"manual\", "));
        content("t3/quests/staged.json", """
                {"text_prefix": "q.t3", "stages": [
                  {"id": "one", "title": "s", "objectives": [{"id": "k", "target": "minecraft:zombie"}]},
                  {"id": "two", "title": "s", "objectives": [{"id": "j", "target": "minecraft:zombie"}]}]}
                """);
        start(0);
        QuestProgress progress = QuestApi.progress(player());

        // An unset flag counts as false, so asking for the value false holds.
        assertTrue(holds("{\"type\": \"flag\", \"flag\": \"t3:f\", \"value\": false}"));
        progress.setFlag("t3:f", true);
        assertTrue(holds("{\"type\": \"flag\", \"flag\": \"t3:f\"}"));
        // Without a quest field, accepted_quest asks whether any quest is accepted.
        assertFalse(holds("{\"type\": \"accepted_quest\"}"));
        assertTrue(holds("{\"type\": \"accepted_quest\", \"value\": false}"));
        assertTrue(holds("{\"type\": \"can_accept\", \"quest\": \"t3:a\"}"));
        assertFalse(holds("{\"type\": \"can_accept\", \"quest\": \"t3:b\"}"), "prerequisite missing");
        assertTrue(holds("{\"type\": \"quest_status\", \"quest\": \"t3:b\", \"status\": \"locked\"}"));
        // An unknown quest has no status at all, so even locked does not match.
        assertFalse(holds("{\"type\": \"quest_status\", \"quest\": \"t3:zzz\", \"status\": \"locked\"}"));

        QuestApi.accept(player(), "t3:a");
        assertTrue(holds("{\"type\": \"accepted_quest\"}"));
        assertFalse(holds("{\"type\": \"can_accept\", \"quest\": \"t3:a\"}"));
        // status may be a list, and it matches when any entry does.
        assertTrue(holds("{\"type\": \"quest_status\", \"quest\": \"t3:a\", \"status\": [\"ready\", \"active\"]}"));

        QuestApi.accept(player(), "t3:staged");
        assertTrue(holds("{\"type\": \"quest_stage\", \"quest\": \"t3:staged\", \"stage\": \"one\"}"));
        // Finishing k, the only objective of stage one, moves the quest on to stage two.
        QuestApi.setObjectiveProgress(player(), "t3:staged", "k", 1);
        assertTrue(holds("{\"type\": \"quest_stage\", \"quest\": \"t3:staged\", \"stage\": \"two\"}"));
        assertFalse(holds("{\"type\": \"quest_stage\", \"quest\": \"t3:staged\", \"stage\": \"one\"}"));

        // Neither quest can be confirmed before its objective is done, whatever its confirmation
        // type.
        for (String quest : List.of("t3:told", "t3:hand")) {
            QuestApi.accept(player(), quest);
            assertFalse(holds("{\"type\": \"can_confirm\", \"quest\": \"" + quest + "\"}"));
            QuestApi.setObjectiveProgress(player(), quest, "k", 1);
        }
        assertTrue(holds("{\"type\": \"can_confirm\", \"quest\": \"t3:told\"}"));
        assertFalse(holds("{\"type\": \"can_confirm\", \"quest\": \"t3:hand\"}"), "only dialogue confirmation counts");

        String read = "{\"type\": \"dialogue_read\", \"dialogue\": \"t3:d\", \"node\": \"n\"%s}";
        assertTrue(holds(read.formatted(", \"value\": false")));
        // mark records one message as read against the node's full message list. The message check
        // holds at once, but the node counts only once both hi and yo are read.
        progress.reading().mark("t3:d", "n", "hi", List.of("hi", "yo"));
        assertTrue(holds(read.formatted(", \"message\": \"hi\"")));
        assertFalse(holds(read.formatted("")), "the node counts once all its messages are read");
        progress.reading().mark("t3:d", "n", "yo", List.of("hi", "yo"));
        assertTrue(holds(read.formatted("")));
    }

    @Test
    void worldConditionsFollowTheClockTheSkyAndThePlace() {
        start(0);
        // 13000 lies inside 12000..14000. The window 20000..1000 wraps past midnight, so 13000
        // falls outside it.
        run("time 13000");
        assertTrue(holds("{\"type\": \"time\", \"start\": 12000, \"end\": 14000}"));
        assertFalse(holds("{\"type\": \"time\", \"start\": 20000, \"end\": 1000}"));
        // Per the assertion, 24500 falls inside the wrapped window 20000..1000.
        run("time 24500");
        assertTrue(holds("{\"type\": \"time\", \"start\": 20000, \"end\": 1000}"), "a window may wrap past midnight");

        assertTrue(holds("{\"type\": \"weather\", \"weather\": \"clear\"}"));
        run("weather thunder");
        assertTrue(holds("{\"type\": \"weather\", \"weather\": \"thunder\"}"));
        assertFalse(holds("{\"type\": \"weather\", \"weather\": \"clear\"}"));

        // A radius of 5 around 0 64 0 in the overworld; the player is inside it at start.
        String area = "{\"type\": \"area\", \"dimension\": \"minecraft:overworld\", \"x\": 0, \"y\": 64, \"z\": 0, \"radius\": 5}";
        assertTrue(holds(area));
        // Moves the player 100 blocks along x into a desert biome, out of the area.
        run("move 100 64 0 minecraft:overworld minecraft:desert");
        assertFalse(holds(area));
        // A biome or dimension given without a namespace matches as the minecraft one, so desert
        // and overworld both hold.
        assertTrue(holds("{\"type\": \"biome\", \"biome\": \"desert\"}"));
        assertFalse(holds("{\"type\": \"biome\", \"biome\": \"minecraft:plains\"}"));
        assertTrue(holds("{\"type\": \"dimension\", \"dimension\": \"overworld\"}"));
        run("move 0 64 0 the_nether");
        assertTrue(holds("{\"type\": \"dimension\", \"dimension\": \"minecraft:the_nether\"}"));
        assertFalse(holds(area), "same place, other dimension");
    }

    @Test
    void playerConditionsReadThePlayer() {
        content("t3/advancements/seen.json", "{}");
        start(0);
        // Level 5 satisfies min 5 (the bound is inclusive) and max 10, but fails min 6.
        player().f_36078_ = 5;
        assertTrue(holds("{\"type\": \"level\", \"min\": 5, \"max\": 10}"));
        assertFalse(holds("{\"type\": \"level\", \"min\": 6}"));
        // A fresh player has the default 20 health, so min 20 holds and max 19.5 fails.
        assertTrue(holds("{\"type\": \"health\", \"min\": 20}"));
        assertFalse(holds("{\"type\": \"health\", \"max\": 19.5}"));

        assertTrue(holds("{\"type\": \"sneaking\", \"value\": false}"));
        run("sneak on");
        assertTrue(holds("{\"type\": \"sneaking\"}"));

        assertTrue(holds("{\"type\": \"game_mode\", \"mode\": \"survival\"}"));
        run("gamemode creative");
        assertTrue(holds("{\"type\": \"game_mode\", \"mode\": \"creative\"}"));
        assertFalse(holds("{\"type\": \"game_mode\", \"mode\": \"survival\"}"));

        run("give minecraft:emerald 40", "give minecraft:emerald 30");
        // 40 and 30 emeralds are counted together, so 70 is met and 71 is not.
        assertTrue(holds("{\"type\": \"has_item\", \"item\": \"minecraft:emerald\", \"count\": 70}"), "stacks add up");
        assertFalse(holds("{\"type\": \"has_item\", \"item\": \"minecraft:emerald\", \"count\": 71}"));
        assertFalse(holds("{\"type\": \"using_item\", \"item\": \"minecraft:bow\"}"));
        run("hold minecraft:bow");
        // Holding the bow is enough for using_item to hold.
        assertTrue(holds("{\"type\": \"using_item\", \"item\": \"minecraft:bow\"}"));

        String seen = "{\"type\": \"advancement\", \"advancement\": \"t3:seen\"}";
        assertFalse(holds(seen));
        // The empty advancement file still loaded as t3:seen, so granting it makes the condition
        // hold; an unknown advancement never does.
        run("advancement t3:seen");
        assertTrue(holds(seen));
        assertFalse(holds("{\"type\": \"advancement\", \"advancement\": \"t3:missing\"}"));
    }

    @Test
    void malformedDialoguesAreSkipped() {
        // Node a with one message, plus a %s slot for its exits. close is a choice whose only
        // action is close.
        String node = "\"a\": {\"messages\": [\"A\"], %s}";
        String close = "\"choices\": [{\"text\": \"x\", \"actions\": [{\"type\": \"close\"}]}]";
        content("t3/dialogues/good.json", "{\"entry_node\": \"a\", \"nodes\": {" + node.formatted(close) + "}}");
        // In order, the bad files use: entry instead of entry_node; an entry node that does not
        // exist; choices together with next_node; messages as a string; next_node to an unknown
        // node; a choice with next instead of actions; a goto to an unknown node; an action after
        // close; an empty on_begin; and close inside on_end.
        List<String> bad = List.of(
                "{\"entry\": \"a\", \"nodes\": {" + node.formatted(close) + "}}",
                "{\"entry_node\": \"b\", \"nodes\": {" + node.formatted(close) + "}}",
                "{\"entry_node\": \"a\", \"nodes\": {" + node.formatted(close + ", \"next_node\": \"a\"") + "}}",
                "{\"entry_node\": \"a\", \"nodes\": {\"a\": {\"messages\": \"A\"}}}",
                "{\"entry_node\": \"a\", \"nodes\": {" + node.formatted("\"next_node\": \"zz\"") + "}}",
                "{\"entry_node\": \"a\", \"nodes\": {" + node.formatted("\"choices\": [{\"text\": \"x\", \"next\": \"a\"}]") + "}}",
                "{\"entry_node\": \"a\", \"nodes\": {" + node.formatted("\"choices\": [{\"text\": \"x\", \"actions\": [{\"type\": \"goto\", \"target\": \"zz\"}]}]") + "}}",
                "{\"entry_node\": \"a\", \"nodes\": {" + node.formatted("\"choices\": [{\"text\": \"x\", \"actions\": [{\"type\": \"close\"}, {\"type\": \"set_flag\", \"flag\": \"t3:f\"}]}]") + "}}",
                "{\"entry_node\": \"a\", \"callbacks\": {\"on_begin\": []}, \"nodes\": {" + node.formatted(close) + "}}",
                "{\"entry_node\": \"a\", \"callbacks\": {\"on_end\": [{\"type\": \"close\"}]}, \"nodes\": {" + node.formatted(close) + "}}");
        // Each bad file gets its own id, and each failed assertion reports the JSON that was
        // wrongly loaded.
        for (int i = 0; i < bad.size(); i++) content("t3/dialogues/bad" + i + ".json", bad.get(i));
        start(2);
        String list = run("/shelsquest dialogue list");
        // Matching with the trailing newline makes each id match a whole list line rather than a
        // prefix of a longer id.
        assertTrue(list.contains("[chat] t3:good\n"), list);
        for (int i = 0; i < bad.size(); i++) assertFalse(list.contains("t3:bad" + i + "\n"), bad.get(i));
    }

    @Test
    void readMarksGoInOrderAndStaleAnswersAreDropped() {
        // Node a has two messages and moves on to b. b's only choice is hidden by show_if false.
        content("t3/dialogues/reading.json", """
                {"entry_node": "a", "nodes": {
                  "a": {"messages": ["one", "two"], "next_node": "b"},
                  "b": {"messages": ["three"], "choices": [{"text": "Hidden", "show_if": false, "actions": [{"type": "back"}]}]}}}
                """);
        start(0);
        assertTrue(DialogueApi.open(player(), "t3:reading"));
        var first = DialogueManager.inspect(player());
        // Reading message 1 before message 0 is ignored, so message two stays unread.
        read(first.page(), 1);
        assertFalse(DialogueApi.hasRead(player(), "t3:reading", "a", "two"), "a read may not skip ahead");
        read(first.page(), 0);
        read(first.page(), 1);
        assertTrue(DialogueApi.hasRead(player(), "t3:reading", "a", "two"));
        assertTrue(DialogueApi.hasRead(player(), "t3:reading", "a"));

        choose(-2);
        var second = DialogueManager.inspect(player());
        assertEquals("b", second.node(), "-2 follows next_node");
        // first's page is stale once the session has moved to b, so a read with it marks nothing
        // in b.
        read(first.page(), 0);
        assertFalse(DialogueApi.hasRead(player(), "t3:reading", "b", "three"), "read of an older page");
        // A choice sent with the revision before the current one is dropped, and the session stays
        // on b.
        QuestNetworkHandler.sendToServer(new C2SDialogueChoicePacket(second.session(), second.revision() - 1, 0));
        run("tick");
        assertEquals("b", DialogueManager.inspect(player()).node(), "choice of an older revision");

        String screen = run("wait 500", "screen");
        // With every choice hidden, the screen offers a Goodbye close choice, and choosing it ends
        // the session.
        assertTrue(screen.contains("Goodbye.") && !screen.contains("Hidden"), "hidden choices leave a close choice: " + screen);
        choose(0);
        assertNull(DialogueManager.inspect(player()));
    }

    @Test
    void entityBindingsOpenTheFirstMatchingRuleByPriority() {
        for (String id : List.of("low", "high")) {
            content("t3/dialogues/" + id + ".json", "{\"entry_node\": \"a\", \"nodes\": {\"a\": {\"messages\": [\"" + id + "\"], \"choices\": [{\"text\": \"x\"}]}}}");
        }
        start(0);
        run("spawn shels_quest_book:dialogue_npc", "spawn minecraft:zombie");
        // The bindings are saved on the first spawned entity, the NPC; the zombie at index 1 gets
        // none. The binding for the unknown dialogue and the disabled one are passed over even
        // though they have higher priority. Priority 5 needs flag t3:k, so t3:low answers until
        // the flag is set.
        EntityDialogueInteraction.save(entities().get(0), EntityDialogueBindings.parse("""
                [{"dialogue": "t3:low", "priority": 1},
                 {"dialogue": "t3:high", "priority": 5, "when": {"type": "flag", "flag": "t3:k"}},
                 {"dialogue": "t3:high", "priority": 9, "enabled": false},
                 {"dialogue": "t3:missing", "priority": 10}]
                """));
        run("interact 1");
        assertNull(DialogueManager.inspect(player()), "no bindings, no dialogue");
        run("interact 0");
        assertEquals("t3:low", DialogueManager.inspect(player()).dialogue());
        assertTrue(run("wait 500", "screen").contains("Dialogue NPC"), "the speaker defaults to the entity's name");
        choose(-1);
        QuestApi.progress(player()).setFlag("t3:k", true);
        // With t3:k set, the priority 5 rule now matches and beats priority 1.
        run("interact 0");
        assertEquals("t3:high", DialogueManager.inspect(player()).dialogue());
    }

    @Test
    void enterActionsRunOnArrivalAndEndlessJumpsAreStopped() {
        // a's on_enter sets a flag and jumps straight to b. c and d each jump to the other on
        // entry, so they never settle.
        content("t3/dialogues/enter.json", """
                {"entry_node": "a", "nodes": {
                  "a": {"messages": ["A"], "on_enter": [{"type": "set_flag", "flag": "t3:in"}, {"type": "goto", "target": "b"}], "next_node": "b"},
                  "b": {"messages": ["B"], "choices": [{"text": "x", "actions": [{"type": "goto", "target": "c"}]}]},
                  "c": {"messages": ["C"], "on_enter": [{"type": "goto", "target": "d"}], "next_node": "d"},
                  "d": {"messages": ["D"], "on_enter": [{"type": "goto", "target": "c"}], "next_node": "c"}}}
                """);
        start(0);
        assertTrue(DialogueApi.open(player(), "t3:enter"));
        assertEquals("b", DialogueManager.inspect(player()).node());
        assertTrue(QuestApi.progress(player()).flag("t3:in"));
        // The choice goes to c, which starts the endless c to d to c jumps, and the session ends
        // instead of hanging.
        choose(0);
        assertNull(DialogueManager.inspect(player()), "a loop of entry jumps ends the dialogue");
    }

    /**
     * Uses the live session id with any page and message index, so stale pages and out-of-order
     * reads can be sent. The tick lets the server handle the packet.
     */
    private void read(int page, int message) {
        var info = DialogueManager.inspect(player());
        QuestNetworkHandler.sendToServer(new C2SDialogueReadPacket(info.session(), page, message));
        run("tick");
    }

    private boolean holds(String json) {
        // Parse errors propagate rather than being caught, which the assertThrows cases rely on.
        // Each call builds a fresh context from the player's current state.
        return ConditionTypes.parse(JsonParser.parseString(json)).test(ConditionContext.forPlayer(player()));
    }
}
