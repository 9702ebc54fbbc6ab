/*
 * Checks how an accepted quest's objectives advance from real game events: kills, smelted and
 * dropped items, kills by projectiles, and broken blocks matched through nested tags. Each test
 * writes a quest under namespace t and accepts it through QuestApi. It reads progress from HUD
 * lines, the Status from status(...), or QuestApi.progress for a single objective. Completion and
 * reward payout need a few ticks after the last event, so tests run extra ticks before asserting.
 */
package net.evvavo.shels_quest_book.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress.Status;

public class QuestProgressTest extends GameTest {
    @Test
    void acceptedQuestAdvancesFromKillsCompletesItselfAndPaysItsRewards() {
        content("t/quests/hunt.json", """
                {"text_prefix": "quest.t.hunt",
                 "objectives": [{"id": "z", "type": "kill", "target": "minecraft:zombie", "count": 2}],
                 "rewards": [{"id": "gems", "type": "item", "data": {"item": "minecraft:emerald", "count": 3}},
                             {"id": "xp", "type": "experience", "data": {"amount": 5}}]}""");
        start(0);
        ServerPlayer player = player();
        assertTrue(QuestApi.accept(player, "t:hunt"));
        // The first of two kills shows "1 / 2" on the HUD and leaves the quest ACTIVE.
        String out = run("tick", "spawn minecraft:zombie", "kill 0");
        assertTrue(out.contains("[hud] 1 / 2"), out);
        assertEquals(Status.ACTIVE, status("t:hunt"));

        // The extra ticks and the wait give completion and the rewards time to land.
        out = run("spawn minecraft:zombie", "kill 1", "tick 30", "wait 200");
        assertEquals(Status.COMPLETED, status("t:hunt"));
        // The item reward's count of 3 and the experience reward's amount of 5 are what the two
        // checks below expect.
        assertEquals(3, count(Items.f_42616_));
        assertEquals(5, player.f_36079_);
        assertTrue(out.contains("[hud] Rewards received") && out.contains("[hud] >> Quest complete"), out);
    }

    @Test
    void collectedItemsFollowSmeltingAndDroppingWithAChestOpen() {
        content("t/quests/stone.json", """
                {"text_prefix": "quest.t.stone",
                 "objectives": [{"id": "s", "type": "collect_item", "target": "minecraft:stone", "count": 5}]}""");
        start(0);
        assertTrue(QuestApi.accept(player(), "t:stone"));
        // Smelting 3 stone counts 3 of 5.
        String out = run("smelt minecraft:stone 3", "tick");
        assertTrue(out.contains("[hud] 3 / 5"), out);
        // Dropping one stone while a chest is open takes it back off progress, 3 - 1 = 2 of 5, and
        // 2 stone remain in the inventory.
        out = run("place minecraft:chest", "open", "drop minecraft:stone 1", "tick", "close");
        assertTrue(out.contains("[drop] Dev dropped 1 minecraft:stone") && out.contains("[hud] 2 / 5"), out);
        assertEquals(2, count(Items.f_42594_));
    }

    @Test
    void killsByAShotArrowOrThrownTridentCountTheWeaponThatLaunchedIt() {
        content("t/quests/aim.json", """
                {"text_prefix": "quest.t.aim", "objectives": [
                  {"id": "bow", "type": "kill", "target": "minecraft:zombie", "count": 2,
                   "conditions": {"type": "using_item", "item": "minecraft:bow"}},
                  {"id": "trident", "type": "kill", "target": "minecraft:zombie", "count": 2,
                   "conditions": {"type": "using_item", "item": "minecraft:trident"}}]}""");
        start(0);
        assertTrue(QuestApi.accept(player(), "t:aim"));
        // Each zombie is killed with a different weapon in hand, and the output shows a shot arrow
        // and a thrown trident.
        String out = run("spawn minecraft:zombie", "spawn minecraft:zombie", "spawn minecraft:zombie",
                "hold minecraft:bow", "kill 0", "hold minecraft:crossbow", "kill 1", "hold minecraft:trident", "kill 2");
        assertTrue(out.contains("shot minecraft:arrow") && out.contains("shot minecraft:trident"), out);
        var quest = QuestApi.definition("t:aim");
        var progress = QuestApi.progress(player());
        // The bow and trident objectives each reach 1 of 2; the crossbow kill adds to neither.
        assertEquals(1, progress.progress(quest, quest.objectives().get(0)), "the bow's arrow counts, the crossbow's does not");
        assertEquals(1, progress.progress(quest, quest.objectives().get(1)));
    }

    @Test
    void aTagTargetMatchesTheMembersOfTheTagAndOfTheTagsItNames() {
        // wood names the logs tag, which holds oak_log, so oak_log matches wood one level down.
        content("t/tags/blocks/wood.json", "{\"values\": [\"#t:logs\"]}");
        content("t/tags/blocks/logs.json", "{\"values\": [\"minecraft:oak_log\"]}");
        content("t/quests/wood.json", """
                {"text_prefix": "quest.t.wood", "objectives": [{"id": "w", "type": "break_block", "target": "#t:wood"}]}""");
        start(0);
        assertTrue(QuestApi.accept(player(), "t:wood"));
        // Stone matches neither tag, so the quest stays ACTIVE; with no count given, one oak_log
        // completes it.
        run("break minecraft:stone", "tick 30");
        assertEquals(Status.ACTIVE, status("t:wood"));
        run("break minecraft:oak_log", "tick 30");
        assertEquals(Status.COMPLETED, status("t:wood"));
    }
}
