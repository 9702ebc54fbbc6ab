/*
 * Drives a running game through GameTest to check quest rules end to end: stages, objective rules,
 * kill filters, hand-ins, confirmation modes, prerequisites, repeats, scheduling, random rewards
 * and events. Each test writes its quest, dialogue or shop JSON with content before calling start,
 * and accepts quests only after it. It then feeds scripted lines to run and asserts on status, on
 * one objective's progress, on inventory counts or on the quest events fired. The progress helper
 * ties a quest id and objective id to the count stored in the player's QuestProgress.
 */
package net.evvavo.shels_quest_book.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.api.event.QuestEvent;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition.CompletionMode;
import net.evvavo.shels_quest_book.quest.definition.QuestDelay;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress.Status;

public class QuestRulesTest extends GameTest {
    /**
     * Template with two placeholders: the first completes the text prefix, the second is spliced
     * in just before the objectives key, so it must be empty or end with a comma, as in
     * ONE_KILL.formatted("first", "\"repeat\": \"always\",").
     */
    private static final String ONE_KILL = """
            {"text_prefix": "quest.t.%s", %s
             "objectives": [{"id": "z", "type": "kill", "target": "minecraft:zombie"}]}""";

    /**
     * Looks the objective up by id in the quest's definition and asks the player's progress for
     * its count; an unknown id makes orElseThrow fail the test instead of reading zero.
     */
    private int progress(String quest, String objective) {
        var definition = QuestApi.definition(quest);
        return QuestApi.progress(player()).progress(definition, definition.objectives().stream()
                .filter(each -> each.id().equals(objective)).findFirst().orElseThrow());
    }

    @Test
    void stagesAdvanceInOrderAndCountOnlyTheirOwnObjectives() {
        // Stages run in order and only the current stage's objectives take progress, which is what
        // the torch counts below check.
        content("t/quests/light.json", """
                {"text_prefix": "quest.t.light", "stages": [
                  {"id": "gather", "title": "stage.gather",
                   "objectives": [{"id": "logs", "type": "collect_item", "target": "minecraft:oak_log", "count": 2}]},
                  {"id": "craft", "title": "stage.craft",
                   "objectives": [{"id": "torches", "type": "craft_item", "target": "minecraft:torch", "count": 4}]}]}""");
        start(0);
        QuestApi.accept(player(), "t:light");
        // Torches crafted during the first stage do not count for the second.
        run("craft minecraft:torch 4", "give minecraft:oak_log", "tick");
        // One of the two logs is in, so the quest is still on the gather stage.
        assertEquals("gather", QuestApi.stage(player(), "t:light"));
        assertEquals(1, progress("t:light", "logs"));
        run("give minecraft:oak_log", "tick");
        // The second log finishes gather and moves the quest on to craft.
        assertEquals("craft", QuestApi.stage(player(), "t:light"));
        // The torch count starts at zero in the new stage although four torches were crafted
        // earlier.
        assertEquals(0, progress("t:light", "torches"));
        run("craft minecraft:torch 3", "tick");
        // Three of four torches keep the quest active; the fourth completes it.
        assertEquals(Status.ACTIVE, status("t:light"));
        run("craft minecraft:torch 1", "tick");
        assertEquals(Status.COMPLETED, status("t:light"));
    }

    @Test
    void objectiveRulesAllAnyAndAtLeastCountMainObjectivesOnly() {
        // Under the any rule a single finished main objective completes the quest, so one torch
        // placement is enough even while the stone objective is one break short.
        content("t/quests/any.json", """
                {"text_prefix": "quest.t.any", "objective_rule": "any", "objectives": [
                  {"id": "dig", "type": "break_block", "target": "minecraft:stone", "count": 2},
                  {"id": "light", "type": "place_block", "target": "minecraft:torch", "label": "place.torch"}]}""");
        // A number rule needs that many main objectives done, here two of the three visits.
        content("t/quests/two.json", """
                {"text_prefix": "quest.t.two", "objective_rule": 2, "objectives": [
                  {"id": "nether", "type": "visit_dimension", "target": "minecraft:the_nether", "label": "go.nether"},
                  {"id": "desert", "type": "visit_biome", "target": "minecraft:desert", "label": "go.desert"},
                  {"id": "well", "type": "visit_area", "target": "minecraft:overworld",
                   "data": {"x": 100, "y": 64, "z": 100, "radius": 4}}]}""");
        // With no objective_rule every main objective is needed, but the optional kill is left out
        // of that count.
        content("t/quests/all.json", """
                {"text_prefix": "quest.t.all", "objectives": [
                  {"id": "desert", "type": "visit_biome", "target": "minecraft:desert", "label": "go.desert"},
                  {"id": "bonus", "type": "kill", "target": "minecraft:zombie", "optional": true}]}""");
        start(0);
        List.of("t:any", "t:two", "t:all").forEach(id -> QuestApi.accept(player(), id));

        run("break minecraft:stone", "tick");
        // One of two stones and no torch yet, so no objective under any is finished.
        assertEquals(Status.ACTIVE, status("t:any"));
        // The torch is held first so that the place line has one to place.
        run("hold minecraft:torch", "place minecraft:torch", "tick");
        assertEquals(Status.COMPLETED, status("t:any"));

        // Visits are sampled once a second; a dimension once visited stays counted, and one of three is not two.
        run("move 0 64 0 minecraft:the_nether", "tick 20", "move 0 64 0 minecraft:overworld", "tick 20");
        // Leaving the Nether does not undo the visit, so its count stays at 1.
        assertEquals(1, progress("t:two", "nether"));
        assertEquals(Status.ACTIVE, status("t:two"));
        // 100 64 102 lies 2 blocks from the area's centre at 100 64 100, inside its radius of 4,
        // so this second visit makes two of three.
        run("move 100 64 102", "tick 20");
        assertEquals(Status.COMPLETED, status("t:two"));

        // The optional kill is not needed for ALL.
        assertEquals(Status.ACTIVE, status("t:all"));
        // The trailing dimension and biome arguments put the player in a desert, the one main
        // objective of t:all.
        run("move 300 64 300 minecraft:overworld minecraft:desert", "tick 20");
        assertEquals(Status.COMPLETED, status("t:all"));
    }

    @Test
    void killsCountOnlyInsideTheKillAreaAndWhileConditionsHold() {
        // Both objectives target zombies but filter differently: camp counts only kills within 8
        // blocks of 100 64 100 in the overworld, sneaky only kills made while sneaking.
        content("t/quests/camp.json", """
                {"text_prefix": "quest.t.camp", "objectives": [
                  {"id": "camp", "type": "kill", "target": "minecraft:zombie", "count": 5,
                   "data": {"kill_area": {"dimension": "minecraft:overworld", "x": 100, "y": 64, "z": 100, "radius": 8}}},
                  {"id": "sneaky", "type": "kill", "target": "minecraft:zombie", "count": 5,
                   "conditions": {"type": "sneaking"}}]}""");
        start(0);
        QuestApi.accept(player(), "t:camp");
        // The first kill happens outside the area and without sneaking, so neither count moves.
        run("spawn minecraft:zombie", "kill 0");
        assertEquals(0, progress("t:camp", "camp"));
        assertEquals(0, progress("t:camp", "sneaky"));
        // At the area's centre and sneaking, a single kill passes both filters and counts for each
        // objective.
        run("move 100 64 100", "sneak on", "spawn minecraft:zombie", "kill 1");
        assertEquals(1, progress("t:camp", "camp"));
        assertEquals(1, progress("t:camp", "sneaky"));
    }

    @Test
    void submissionsAreHandedInAtOnceOrOnTheJournalsConfirmAndCollectedItemsStay() {
        // The coal has to be handed in, while the log only has to be held.
        content("t/quests/coal.json", """
                {"text_prefix": "quest.t.coal", "objectives": [
                  {"id": "coal", "type": "submit_item", "target": "minecraft:coal", "count": 2},
                  {"id": "log", "type": "collect_item", "target": "minecraft:oak_log"}]}""");
        // Manual confirmation keeps the quest at READY until the player confirms it in the
        // journal.
        content("t/quests/bread.json", """
                {"text_prefix": "quest.t.bread", "confirmation": "manual",
                 "objectives": [{"id": "bread", "type": "submit_item", "target": "minecraft:bread", "count": 3}],
                 "rewards": [{"id": "gem", "type": "item", "data": {"item": "minecraft:emerald"}}]}""");
        start(0);
        QuestApi.accept(player(), "t:coal");
        QuestApi.accept(player(), "t:bread");
        // Coal and bread are each given one more than their objective needs, so each hand-in
        // leaves a single item behind.
        run("give minecraft:coal 3", "give minecraft:oak_log", "give minecraft:bread 4", "tick");
        // The coal quest completes on this tick and takes only the two coal it needs; the
        // collected log is not taken.
        assertEquals(Status.COMPLETED, status("t:coal"));
        assertEquals(1, count(Items.f_42413_));
        assertEquals(1, count(Items.f_41837_));

        assertEquals(Status.READY, status("t:bread"));
        // Confirming by dialogue is refused for a manual quest, which therefore stays READY.
        assertFalse(QuestApi.confirm(player(), "t:bread", CompletionMode.DIALOGUE));
        String screen = run("/shelsquest journal", "wait 300", "screen");
        // The journal's Complete quest button hands in the bread and grants the reward; the click
        // depends on that label being on the screen.
        run(clickOn(screen, "Complete quest"), "tick");
        assertEquals(Status.COMPLETED, status("t:bread"));
        assertEquals(1, count(Items.f_42410_));
        assertEquals(1, count(Items.f_42616_));
    }

    @Test
    void dialogueAndShopObjectivesCount() {
        // The dialogue confirmation mode means finishing both objectives stops at READY.
        content("t/quests/errand.json", """
                {"text_prefix": "quest.t.errand", "confirmation": "dialogue", "objectives": [
                  {"id": "talk", "type": "dialogue", "target": "t:talk", "label": "errand.talk"},
                  {"id": "buy", "type": "shop_purchase", "target": "t:shop", "label": "errand.buy", "data": {"product": "bread"}}]}""");
        content("t/dialogues/talk.json", """
                {"entry_node": "start", "nodes": {"start": {"messages": ["talk.hello"], "choices": [
                  {"text": "talk.bye", "actions": [{"type": "close"}]}]}}}""");
        content("t/shops/shop.json", """
                {"title": "shop.t", "categories": [{"id": "goods", "title": "shop.t.goods"}], "products": [
                  {"id": "bread", "category": "goods", "costs": [{"type": "item", "amount": 1, "data": {"item": "minecraft:emerald"}}],
                   "outputs": [{"type": "item", "amount": 3, "data": {"item": "minecraft:bread"}}]}]}""");
        start(2);
        QuestApi.accept(player(), "t:errand");
        String screen = run("/shelsquest dialogue open t:talk", "wait 1500", "screen");
        // Choosing the closing answer is what counts the dialogue objective as done.
        run(clickOn(screen, "talk.bye"), "wait 300");
        assertEquals(1, progress("t:errand", "talk"));

        // The emerald pays the bread product's cost of one emerald.
        screen = run("give minecraft:emerald", "/shelsquest shop open t:shop", "wait 800", "screen");
        screen = run(clickOn(screen, "item.minecraft.bread"), "wait 300", "screen");
        run(clickOn(screen, "Buy"), "tick");
        // Both objectives are met, yet the errand waits at READY for its dialogue confirmation.
        assertEquals(Status.READY, status("t:errand"));
    }

    @Test
    void prerequisitesLockAQuestUntilTheyWereCompletedOnce() {
        // first repeats always; second lists first as its prerequisite.
        content("t/quests/first.json", ONE_KILL.formatted("first", "\"repeat\": \"always\","));
        content("t/quests/second.json", ONE_KILL.formatted("second", "\"prerequisites\": [\"t:first\"],"));
        start(0);
        // Before first has ever been completed, second is LOCKED and accept refuses it.
        assertEquals(Status.LOCKED, status("t:second"));
        assertFalse(QuestApi.accept(player(), "t:second"));
        QuestApi.accept(player(), "t:first");
        run("spawn minecraft:zombie", "kill 0", "tick 20");
        // The repeatable prerequisite is open again, and its first completion still counts.
        assertEquals(Status.AVAILABLE, status("t:first"));
        assertTrue(QuestApi.accept(player(), "t:second"));
    }

    @Test
    void repeatsRenewCompletedQuestsByTheirRule() {
        // One quest per repeat rule, all with the same single zombie kill and a one-second
        // cooldown; only t:cooldown depends on the cooldown below.
        for (String repeat : List.of("once", "always", "daily", "game_day", "cooldown")) {
            content("t/quests/" + repeat + ".json", ONE_KILL.formatted(repeat,
                    "\"repeat\": \"" + repeat + "\", \"cooldown_seconds\": 1,"));
        }
        start(0);
        List.of("once", "always", "daily", "game_day", "cooldown").forEach(id -> QuestApi.accept(player(), "t:" + id));
        // The single kill completes all five quests at once.
        run("spawn minecraft:zombie", "kill 0", "tick 20");
        assertEquals(Status.COMPLETED, status("t:once"));
        // An always quest is available again right after completion, while the other four stay
        // completed for now.
        assertEquals(Status.AVAILABLE, status("t:always"));
        assertEquals(Status.COMPLETED, status("t:daily"));
        assertEquals(Status.COMPLETED, status("t:game_day"));
        assertEquals(Status.COMPLETED, status("t:cooldown"));
        // wait 1100 outlasts the one-second cooldown and time 24000 moves the clock on by a full
        // game day of ticks, which renews cooldown and game_day but neither daily nor once.
        run("wait 1100", "time 24000", "tick 20");
        assertEquals(Status.AVAILABLE, status("t:cooldown"));
        assertEquals(Status.AVAILABLE, status("t:game_day"));
        assertEquals(Status.COMPLETED, status("t:daily"));
        assertEquals(Status.COMPLETED, status("t:once"));
        // Accepting a renewed quest starts its count over.
        assertTrue(QuestApi.accept(player(), "t:always"));
        assertEquals(0, progress("t:always", "z"));
        // once never renews, so it cannot be accepted again.
        assertFalse(QuestApi.accept(player(), "t:once"));
    }

    @Test
    void scheduledAcceptanceWaitsForItsDeadline() {
        content("t/quests/later.json", ONE_KILL.formatted("later", ""));
        start(0);
        // A 30-tick delay: after 20 ticks the quest is still only available, after 40 it has been
        // accepted.
        assertTrue(QuestApi.scheduleAccept(player(), "t:later", new QuestDelay(QuestDelay.Unit.GAME_TICKS, 30)));
        run("tick 20");
        assertEquals(Status.AVAILABLE, status("t:later"));
        run("tick 20");
        assertEquals(Status.ACTIVE, status("t:later"));
        // Scheduling a quest that is already active is refused.
        assertFalse(QuestApi.scheduleAccept(player(), "t:later", new QuestDelay(QuestDelay.Unit.GAME_TICKS, 30)));
    }

    @Test
    void randomPoolDrawsWithinStockAndFirstRewardsComeOnlyOnce() {
        // Three rolls meet a total stock of three, so the first completion draws each entry up to
        // its stock whatever the weights, and the book first reward comes with it.
        content("t/quests/pool.json", """
                {"text_prefix": "quest.t.pool", "repeat": "always",
                 "objectives": [{"id": "z", "type": "kill", "target": "minecraft:zombie"}],
                 "rewards": [{"id": "pool", "type": "random", "data": {"rolls": 3, "entries": [
                     {"reward": {"id": "gem", "type": "item", "data": {"item": "minecraft:emerald"}}, "stock": 1},
                     {"reward": {"id": "bread", "type": "item", "data": {"item": "minecraft:bread"}}, "weight": 5, "stock": 2}]}}],
                 "first_rewards": [{"id": "book", "type": "item", "data": {"item": "minecraft:book"}}]}""");
        start(0);
        QuestApi.accept(player(), "t:pool");
        run("spawn minecraft:zombie", "kill 0", "tick 20");
        assertEquals(1, count(Items.f_42616_));
        assertEquals(2, count(Items.f_42410_));
        assertEquals(1, count(Items.f_42517_));
        // The always repeat lets the quest be taken again at once; this second completion gives no
        // first reward, so that item's count does not rise.
        QuestApi.accept(player(), "t:pool");
        run("spawn minecraft:zombie", "kill 1", "tick");
        assertEquals(2, count(Items.f_42616_));
        assertEquals(1, count(Items.f_42517_));
    }

    @Test
    void questEventsFollowAcceptanceProgressStagesAndCompletion() {
        content("t/quests/events.json", """
                {"text_prefix": "quest.t.events", "stages": [
                  {"id": "one", "title": "stage.one", "objectives": [{"id": "a", "type": "kill", "target": "minecraft:zombie"}]},
                  {"id": "two", "title": "stage.two", "objectives": [{"id": "b", "type": "kill", "target": "minecraft:zombie"}]}],
                 "rewards": [{"id": "gem", "type": "item", "data": {"item": "minecraft:emerald"}}]}""");
        start(0);
        List<String> events = new ArrayList<>();
        var player = player();
        // Records the simple class name of every quest event, but only for this player, compared
        // by identity.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, QuestEvent.class, event -> {
            if (event.player() == player) events.add(event.getClass().getSimpleName());
        });
        QuestApi.accept(player(), "t:events");
        // Each kill finishes one stage's only objective: the first moves the quest from one to
        // two, the second completes it.
        run("spawn minecraft:zombie", "kill 0", "spawn minecraft:zombie", "kill 1");
        // Rewards are granted before the completing update's events go out.
        assertEquals(List.of("Accepted", "ProgressChanged", "ObjectiveReached", "StageChanged", "RewardGranted",
                "ProgressChanged", "ObjectiveReached", "GoalsReached", "Completed"), events);
    }
}
