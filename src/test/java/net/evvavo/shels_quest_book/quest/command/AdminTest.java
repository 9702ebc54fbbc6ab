/*
 * Checks the admin panel along two paths: clicks on the screen opened by /shelsquest admin, and
 * C2SQuestAdminPacket sent straight to the server by admin, which then runs an empty line so the
 * game handles it. Every test starts from the quests, dialogue and shop written in the @BeforeEach
 * method and reads the outcome from QuestApi progress, DialogueApi, DialogueManager or
 * ShopSavedData. start(0) shows both paths refused, while start(2) allows them.
 */
package net.evvavo.shels_quest_book.quest.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.DialogueApi;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.dialogue.progress.DialogueReadHistory;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SQuestAdminPacket;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress.Status;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;
import net.evvavo.shels_quest_book.shop.stock.ShopSavedData;

/** The admin panel, opened by command and driven by clicks or by the packets it sends. */
class AdminTest extends GameTest {
    /**
     * hunt needs two zombie kills, sequel needs hunt first and manual waits for manual
     * confirmation; the dialogue has two messages and one choice, and the store's book has a stock
     * capped at 3 that restocks by 2.
     */
    @BeforeEach
    void content() {
        String kill = "\"objectives\": [{\"id\": \"z\", \"type\": \"kill\", \"target\": \"minecraft:zombie\", \"count\": 2}]";
        content("t4/quests/hunt.json", "{\"text_prefix\": \"quest.t4.hunt\", " + kill + "}");
        content("t4/quests/sequel.json", "{\"text_prefix\": \"quest.t4.sequel\", \"prerequisites\": [\"t4:hunt\"], " + kill + "}");
        content("t4/quests/manual.json", "{\"text_prefix\": \"quest.t4.manual\", \"confirmation\": \"manual\", " + kill + "}");
        content("t4/dialogues/talk.json", "{\"entry_node\": \"start\", \"nodes\": {\"start\": {\"messages\": [\"Hello\", \"Again\"],"
                + " \"choices\": [{\"text\": \"Bye\", \"actions\": [{\"type\": \"close\"}]}]}}}");
        content("t4/shops/store.json", "{\"title\": \"Store\", \"products\": [{\"id\": \"book\","
                + " \"costs\": [{\"type\": \"experience\", \"amount\": 1}],"
                + " \"outputs\": [{\"type\": \"item\", \"amount\": 1, \"data\": {\"item\": \"minecraft:book\"}}],"
                + " \"stock\": {\"unlimited\": false, \"initial\": 3, \"capacity\": 3, \"restock_amount\": 2}}]}");
    }

    private String admin(QuestAdmin.Action action, String id, String value) {
        // Each call gets a fresh random UUID; run("") lets the game handle the packet and returns
        // what it printed, for checks such as no "[error]".
        QuestNetworkHandler.sendToServer(new C2SQuestAdminPacket(UUID.randomUUID(), 1, player().m_20148_(), id, action, value));
        return run("");
    }

    private QuestProgress progress() {
        return QuestApi.progress(player());
    }

    @Test
    void panelOpensForOperatorsOnlyAndEditsByClicking() {
        start(0);
        // At level 0 the command does not open the screen.
        String refused = run("/shelsquest admin");
        assertFalse(refused.contains("QuestAdminScreen"), refused);
        admin(QuestAdmin.Action.SET_FLAG, "t4:met", "");
        assertFalse(progress().flag("t4:met"), "the packets are refused below level 2 as well");

        start(2);
        // The clicks depend on the panel's layout; after them hunt is active and the panel reports
        // Saved.
        String out = run("/shelsquest admin", "tick", "click 224 229", "screen");
        assertTrue(out.contains("QuestAdminScreen"), out);
        assertEquals(Status.ACTIVE, status("t4:hunt"));
        assertTrue(out.contains("Saved."), out);

        // The clicks and the typed id end with t4:met set and the Dev / Flags tab showing.
        out = run("click 90 38", "click 260 62", "type t4:met", "click 240 230", "screen");
        assertTrue(progress().flag("t4:met"), out);
        assertTrue(out.contains("Dev / Flags"), out);
    }

    @Test
    void questStatusActionsFollowTheirRules() {
        start(2);
        admin(QuestAdmin.Action.FORCE_COMPLETE, "t4:hunt", "");
        assertEquals(Status.AVAILABLE, status("t4:hunt"), "only accepted quests are force-completed");
        admin(QuestAdmin.Action.ACCEPT, "t4:hunt", "");
        // READY skips the kills; COMPLETE then finishes hunt, which lets sequel be accepted.
        admin(QuestAdmin.Action.READY, "t4:hunt", "");
        assertEquals(Status.READY, status("t4:hunt"));
        admin(QuestAdmin.Action.COMPLETE, "t4:hunt", "");
        assertEquals(Status.COMPLETED, status("t4:hunt"));
        admin(QuestAdmin.Action.ACCEPT, "t4:sequel", "");
        assertEquals(Status.ACTIVE, status("t4:sequel"));

        // A reset takes the quests that need it along.
        admin(QuestAdmin.Action.RESET, "t4:hunt", "");
        // The reset returns hunt to AVAILABLE and sequel to LOCKED, since its prerequisite is no
        // longer completed.
        assertEquals(Status.AVAILABLE, status("t4:hunt"));
        assertEquals(Status.LOCKED, status("t4:sequel"));

        // A manual quest only becomes ready by COMPLETE; FORCE_COMPLETE completes it, marking the
        // first completion, which stays until cleared.
        admin(QuestAdmin.Action.ACCEPT, "t4:manual", "");
        admin(QuestAdmin.Action.COMPLETE, "t4:manual", "");
        assertEquals(Status.READY, status("t4:manual"));
        admin(QuestAdmin.Action.FORCE_COMPLETE, "t4:manual", "");
        assertEquals(Status.COMPLETED, status("t4:manual"));
        assertTrue(progress().firstCompleted("t4:manual"));
        admin(QuestAdmin.Action.CLEAR_FIRST_COMPLETION, "t4:manual", "");
        assertFalse(progress().firstCompleted("t4:manual"));

        // An unknown quest id leads to no error line in the output.
        String unknown = admin(QuestAdmin.Action.ACCEPT, "t4:missing", "");
        assertFalse(unknown.contains("[error]"), unknown);
    }

    @Test
    void flagsValuesReadingAndDialogues() {
        start(2);
        admin(QuestAdmin.Action.SET_FLAG, "t4:met", "");
        assertTrue(progress().flag("t4:met"));
        admin(QuestAdmin.Action.CLEAR_FLAG, "t4:met", "");
        assertFalse(progress().flag("t4:met"));
        admin(QuestAdmin.Action.SET_VALUE, "t4:gold", "42");
        // A value that does not parse as a number leaves the earlier 42 in place.
        admin(QuestAdmin.Action.SET_VALUE, "t4:gold", "lots");
        assertEquals(42L, progress().value("t4:gold", -1));
        admin(QuestAdmin.Action.REMOVE_VALUE, "t4:gold", "");
        // Once removed, value falls back to the default it is given, here -1.
        assertEquals(-1L, progress().value("t4:gold", -1));

        // Read keys are built with DialogueReadHistory.Read so they match the stored form.
        String node = new DialogueReadHistory.Read("t4:talk", "start", "").key();
        admin(QuestAdmin.Action.MARK_READ, node, "");
        assertTrue(DialogueApi.hasRead(player(), "t4:talk", "start"));
        admin(QuestAdmin.Action.CLEAR_READ, node, "");
        assertFalse(DialogueApi.hasRead(player(), "t4:talk", "start"));
        // A node that t4:talk does not have is not recorded, and the earlier clear left the
        // records empty.
        admin(QuestAdmin.Action.MARK_READ, new DialogueReadHistory.Read("t4:talk", "nowhere", "").key(), "");
        assertTrue(progress().reading().records().isEmpty());

        // Opening prints the DialogueScreen; the manager reports the open dialogue until
        // CLOSE_DIALOGUE, after which inspect returns null.
        assertTrue(admin(QuestAdmin.Action.OPEN_DIALOGUE, "t4:talk", "").contains("DialogueScreen"));
        assertEquals("t4:talk", DialogueManager.inspect(player()).dialogue());
        admin(QuestAdmin.Action.CLOSE_DIALOGUE, "", "");
        assertNull(DialogueManager.inspect(player()));

        // The Dialogues tab inspects a dialogue's messages and shows its graph.
        String out = run("/shelsquest admin", "tick", "click 276 38", "click 110 74", "screen");
        assertTrue(out.contains("Dev / Dialogues") && out.contains("Again"), out);
        // The graph summary counts the dialogue's two messages and one choice.
        out = run("click 240 231", "tick", "screen");
        assertTrue(out.contains("DialogueGraphScreen") && out.contains("2 messages, 1 choices"), out);
    }

    @Test
    void shopStockIsSetAndRestocked() {
        start(2);
        var shop = ShopRegistry.get("t4:store");
        // Reads the book's remaining stock for this player from the server's saved shop data on
        // every call.
        java.util.function.LongSupplier stock = () -> ShopSavedData.get(player().m_20194_())
                .stock(shop, shop.product("book"), player().m_20148_(), 0).remaining();
        // 0 is within the capacity of 3 and is applied.
        admin(QuestAdmin.Action.SET_SHOP_STOCK, "t4:store|book", "0");
        assertEquals(0, stock.getAsLong());
        admin(QuestAdmin.Action.SET_SHOP_STOCK, "t4:store|book", "9");
        // 9 exceeds the capacity of 3, and an id without "|product" names no product, so neither
        // call changes the stock.
        admin(QuestAdmin.Action.SET_SHOP_STOCK, "t4:store", "1");
        assertEquals(0, stock.getAsLong(), "over capacity or without a product nothing changes");
        // A restock adds its restock_amount of 2 to the empty stock.
        admin(QuestAdmin.Action.RESTOCK_SHOP, "t4:store", "");
        assertEquals(2, stock.getAsLong());
    }
}
