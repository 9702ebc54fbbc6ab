package net.evvavo.shels_quest_book;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;

class CommandsTest extends GameTest {
    @Test
    void dialogueCommandsListOpenAndClose() {
        example();
        // Its on_start action fails (unknown quest), so opening it fails.
        content("demo/dialogues/broken.json", "{\"entry_node\":\"start\",\"callbacks\":{\"on_start\":"
                + "[{\"type\":\"accept_quest\",\"quest\":\"demo:nope\"}]},\"nodes\":{\"start\":{\"messages\":[\"hi\"]}}}");
        start(2);
        assertTrue(run("/shelsquest dialogue list").contains("[chat] demo:broken, demo:guide\n"));
        assertTrue(run("/shelsquest dialogue open demo:nothing").contains("[chat] Unknown dialogue: demo:nothing"));
        assertTrue(run("/shelsquest dialogue open demo:broken").contains("[chat] Could not open dialogue demo:broken."));
        assertNull(DialogueManager.inspect(game.player()));

        assertTrue(run("/shelsquest dialogue open demo:guide").contains("[screen] DialogueScreen"));
        assertTrue(run("/shelsquest dialogue close", "wait 1000").contains("[screen] closed"));
        assertNull(DialogueManager.inspect(game.player()));

        assertTrue(run("/shelsquest dialogue open demo:guide Dev").contains("[screen] DialogueScreen"));
        assertNotNull(DialogueManager.inspect(game.player()));
        assertTrue(run("/shelsquest dialogue close @a", "wait 1000").contains("[screen] closed"));
        assertNull(DialogueManager.inspect(game.player()));
    }

    @Test
    void shopCommandsListAndOpen() {
        example();
        start(2);
        assertTrue(run("/shelsquest shop list").contains("[chat] demo:trader\n"));
        assertTrue(run("/shelsquest shop open demo:nothing").contains("[chat] Unknown shop: demo:nothing"));
        assertTrue(run("/shelsquest shop open demo:trader").contains("[screen] ShopScreen"));
        run("key ESCAPE");
        assertTrue(run("/shelsquest shop open demo:trader @a").contains("[screen] ShopScreen"));
        run("key ESCAPE", "gamemode spectator");
        String out = run("/shelsquest shop open demo:trader Dev");
        assertTrue(out.contains("[chat] Could not open shop demo:trader.") && !out.contains("ShopScreen"), out);
    }

    @Test
    void belowLevelTwoDialogueAndShopCommandsAreRefused() {
        example();
        start(1);
        String out = run("/shelsquest dialogue list", "/shelsquest dialogue open demo:guide", "/shelsquest shop list",
                "/shelsquest shop open demo:trader");
        assertFalse(out.contains("demo:") || out.contains("[screen]"), out);
        assertNull(DialogueManager.inspect(game.player()));
    }
}
