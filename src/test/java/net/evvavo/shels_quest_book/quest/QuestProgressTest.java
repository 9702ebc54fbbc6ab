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
        ServerPlayer player = game.player();
        assertTrue(QuestApi.accept(player, "t:hunt"));
        String out = run("tick", "spawn minecraft:zombie", "kill 0");
        assertTrue(out.contains("[hud] 1 / 2"), out);
        assertEquals(Status.ACTIVE, status("t:hunt"));

        out = run("spawn minecraft:zombie", "kill 1", "tick 30", "wait 200");
        assertEquals(Status.COMPLETED, status("t:hunt"));
        assertEquals(3, count(Items.f_42616_));
        assertEquals(5, player.f_36079_);
        assertTrue(out.contains("[hud] Rewards received") && out.contains("[hud] >> Quest complete"), out);
    }

    @Test
    void aTagTargetMatchesTheMembersOfTheTagAndOfTheTagsItNames() {
        content("t/tags/blocks/wood.json", "{\"values\": [\"#t:logs\"]}");
        content("t/tags/blocks/logs.json", "{\"values\": [\"minecraft:oak_log\"]}");
        content("t/quests/wood.json", """
                {"text_prefix": "quest.t.wood", "objectives": [{"id": "w", "type": "break_block", "target": "#t:wood"}]}""");
        start(0);
        assertTrue(QuestApi.accept(game.player(), "t:wood"));
        run("break minecraft:stone", "tick 30");
        assertEquals(Status.ACTIVE, status("t:wood"));
        run("break minecraft:oak_log", "tick 30");
        assertEquals(Status.COMPLETED, status("t:wood"));
    }
}
