/*
 * Exercises the mod's commands in a started game. The level given to start decides which commands
 * exist. run feeds lines to the game and returns its output, which the assertions search for
 * tagged lines such as [chat], [screen] and [complete]. The tests cover listing and opening
 * dialogues and shops, refusing unknown or failing targets, and tab completion narrowing to what
 * the level allows.
 */
package net.evvavo.shels_quest_book;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;

class CommandsTest extends GameTest {
    @Test
    void dialogueAndShopCommandsListOpenAndClose() {
        example();
        start(2);
        assertTrue(run("/shelsquest dialogue list").contains("[chat] demo:guide\n"));
        assertTrue(run("/shelsquest dialogue open demo:guide Dev").contains("[screen] DialogueScreen"));
        // The closed screen is looked for only after the 1000 wait.
        assertTrue(run("/shelsquest dialogue close", "wait 1000").contains("[screen] closed"));
        // Closing by command also clears the server-side dialogue state.
        assertNull(DialogueManager.inspect(player()));
        assertTrue(run("/shelsquest shop list").contains("[chat] demo:trader\n"));
        // Shops also accept an entity selector as the target.
        assertTrue(run("/shelsquest shop open demo:trader @a").contains("[screen] ShopScreen"));
    }

    @Test
    void unknownOrFailingTargetsAndLowLevelsAreRefused() {
        example();
        // Its on_start action fails (unknown quest), so opening it fails.
        content("demo/dialogues/broken.json", "{\"entry_node\":\"start\",\"callbacks\":{\"on_start\":"
                + "[{\"type\":\"accept_quest\",\"quest\":\"demo:nope\"}]},\"nodes\":{\"start\":{\"messages\":[\"hi\"]}}}");
        start(2);
        assertTrue(run("/shelsquest dialogue open demo:nothing").contains("[chat] Unknown dialogue: demo:nothing"));
        // A dialogue whose on_start fails is refused as a whole, and no open dialogue is left
        // behind.
        assertTrue(run("/shelsquest dialogue open demo:broken").contains("[chat] Could not open dialogue demo:broken."));
        assertNull(DialogueManager.inspect(player()));
        assertTrue(run("/shelsquest shop open demo:nothing").contains("[chat] Unknown shop: demo:nothing"));
        run("gamemode spectator");
        // In spectator mode, opening a shop is refused and no screen is opened.
        String out = run("/shelsquest shop open demo:trader");
        assertTrue(out.contains("[chat] Could not open shop demo:trader.") && !out.contains("ShopScreen"), out);

        // At level 1, none of these subcommands parse, and no content id or screen leaks into the
        // output.
        start(1);
        for (String line : List.of("/shelsquest dialogue list", "/shelsquest dialogue open demo:guide",
                "/shelsquest shop list", "/shelsquest shop open demo:trader")) {
            out = run(line);
            assertTrue(out.contains("[chat] No part of the command fits this word")
                    && !out.contains("demo:") && !out.contains("[screen]"), out);
        }
        assertNull(DialogueManager.inspect(player()));
    }

    @Test
    void tabCompletesDialogueShopAndEntryIdsAndOnlyUsableCommands() {
        example();
        start(2);
        // The partial "tr" narrows the shop ids to demo:trader, and entry completion offers all
        // before the ids.
        String out = run("complete /shelsquest dialogue open ", "complete /shelsquest shop open tr",
                "complete /shelsquest encyclopedia unlock Dev ");
        assertTrue(out.contains("[complete] demo:guide\n") && out.contains("[complete] demo:trader\n")
                && out.contains("[complete] all, demo:guild\n"), out);
        // At level 0, only encyclopedia and journal are offered.
        start(0);
        out = run("complete /shelsquest ");
        assertTrue(out.contains("[complete] encyclopedia, journal\n"), out);
    }
}
