/*
 * Runs the shop feature inside a started game and checks what trades leave behind. Each test
 * writes shop or dialogue JSON through content and starts the game. It then drives the game by
 * typed commands and screen clicks, by direct ShopTrading.purchase calls, or by C2SShopPacket
 * requests. Finally it asserts item counts, currency, open sessions and the Reason each trade
 * returns. A static Forge listener copies every posted ShopEvent.Purchased into PURCHASES, and
 * holds parses condition JSON to test the player's shop statistics.
 */
package net.evvavo.shels_quest_book.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.DialogueApi;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.api.event.ShopEvent;
import net.evvavo.shels_quest_book.capability.currency.CurrencyManager;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SShopPacket;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;
import net.evvavo.shels_quest_book.shop.runtime.ShopSessions;
import net.evvavo.shels_quest_book.shop.stock.ShopSavedData;
import net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure.Reason;
import net.evvavo.shels_quest_book.shop.trade.ShopTrading;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

public class ShopTest extends GameTest {
    /**
     * Static, so it gathers purchases from every test in the class; tests that read it clear it
     * after start and before trading, so index 0 is their own first purchase.
     */
    private static final List<ShopEvent.Purchased> PURCHASES = new ArrayList<>();
    /**
     * One product whose price is 2 of one item and whose output is 3 of another, so a player
     * handed 5 of the price item ends one purchase with 3 of each.
     */
    private static final String BAKER = """
            {"title": "Baker", "products": [{"id": "bread",
              "costs": [{"type": "item", "amount": 2, "data": {"item": "minecraft:emerald"}}],
              "outputs": [{"type": "item", "amount": 3, "data": {"item": "minecraft:bread"}}]}]}
            """;

    static {
        // Registered once, when the class loads; the false argument keeps cancelled events out of
        // PURCHASES.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ShopEvent.Purchased.class, PURCHASES::add);
    }

    @Test
    void aShopOpenedByCommandSellsForItems() {
        content("t3/shops/baker.json", BAKER);
        start(2);
        PURCHASES.clear();
        run("give minecraft:emerald 5");
        String shop = run("/shelsquest shop open t3:baker", "wait 500", "screen");
        assertTrue(shop.contains("ShopScreen") && shop.contains("Baker") && shop.contains("item.minecraft.bread"), shop);
        // The clicks use fixed screen coordinates, so they depend on the shop screen's layout at
        // this test's window size.
        String bought = run("click 250 72", "wait 500", "click 280 181", "wait 200", "screen");
        assertTrue(bought.contains("Purchase complete"), bought);
        // 5 handed out minus the price of 2 leaves 3, and the output adds 3 of the other item.
        assertEquals(3, count(Items.f_42616_));
        assertEquals(3, count(Items.f_42410_));
        assertEquals(1, PURCHASES.size());
        assertEquals("bread", PURCHASES.get(0).product().id());
        // Quantity counts purchases of the product, not output items: one purchase yielded three.
        assertEquals(1, PURCHASES.get(0).quantity());
    }

    @Test
    void theOpenShopActionSuspendsTheDialogueOrClosesIt() {
        content("t3/shops/baker.json", BAKER);
        content("t3/dialogues/seller.json", """
                {"entry_node": "a", "nodes": {"a": {"messages": ["Buy?"], "choices": [
                  {"text": "stay", "actions": [{"type": "open_shop", "shop": "t3:baker"}]},
                  {"text": "leave", "actions": [{"type": "open_shop", "shop": "t3:baker", "return_to_dialogue": false}]},
                  {"text": "none", "actions": [{"type": "open_shop", "shop": "t3:nothing"}]}]}}}
                """);
        start(0);
        DialogueApi.open(player(), "t3:seller");
        UUID session = DialogueManager.inspect(player()).session();
        // Index 2 is the "none" choice, whose shop id t3:nothing has no file, so no shop session
        // may open.
        choose(2);
        assertNull(ShopSessions.current(player()), "an unknown shop fails the choice");
        // The "stay" choice sets no return_to_dialogue, so the dialogue under the saved session id
        // must stay suspended while the shop is open.
        String shop = choose(0) + run("wait 300");
        assertTrue(shop.contains("ShopScreen"), shop);
        assertTrue(DialogueManager.suspended(player(), session));

        // Escape closes the shop; the same dialogue session must come back unsuspended, with no
        // shop session left.
        String back = run("key ESCAPE", "wait 500", "screen");
        assertTrue(back.contains("DialogueScreen") && back.contains("Buy?"), back);
        assertFalse(DialogueManager.suspended(player(), session));
        assertNull(ShopSessions.current(player()));

        // With return_to_dialogue false, the dialogue ends before the shop opens, so there is
        // nothing to return to.
        choose(1);
        assertNull(DialogueManager.inspect(player()), "the dialogue closes first");
        assertNotNull(ShopSessions.current(player()));
        assertTrue(run("wait 500", "screen").contains("ShopScreen"));
    }

    @Test
    void paymentsAndOutputsInItemsExperienceAndCurrency() {
        content("t3/shops/values.json", """
                {"title": "Values", "products": [
                  {"id": "xp", "costs": [{"type": "experience", "amount": 2, "data": {"unit": "levels"}}],
                   "outputs": [{"type": "item", "data": {"item": "minecraft:bread"}}]},
                  {"id": "coin", "costs": [{"type": "currency", "amount": 10}],
                   "outputs": [{"type": "experience", "amount": 30}]},
                  {"id": "sell", "costs": [{"type": "item", "amount": 2, "data": {"item": "minecraft:bread", "match": "item"}}],
                   "outputs": [{"type": "currency", "amount": 5}]}]}
                """);
        start(0);
        var player = player();
        // The xp product costs 2 levels; the fresh player cannot pay until f_36078_ is set to 3,
        // and the check below expects 1 left after paying.
        assertEquals(Reason.BALANCE, buy("t3:values", "xp", 1));
        player.f_36078_ = 3;
        assertEquals(Reason.OK, buy("t3:values", "xp", 1));
        assertEquals(1, player.f_36078_);
        assertEquals(1, count(Items.f_42410_));

        CurrencyManager.get(player).setCurrency(25);
        // Coin costs 10 currency each: 3 need 30 of the 25 held and fail, while 2 need 20 and
        // leave 5.
        assertEquals(Reason.BALANCE, buy("t3:values", "coin", 3));
        assertEquals(Reason.OK, buy("t3:values", "coin", 2));
        assertEquals(5, CurrencyManager.get(player).getCurrency());
        // Two coins give 2 × 30 experience on top of what the xp purchase left.
        assertEquals(5, player.f_36078_, "60 points from level 1");
        // A zero quantity is refused as INVALID, and an unknown product id in a known shop as
        // MISSING_PRODUCT.
        assertEquals(Reason.INVALID, buy("t3:values", "coin", 0));
        assertEquals(Reason.MISSING_PRODUCT, buy("t3:values", "nope", 1));

        // Selling needs 2 of the item matched by item id; only the 1 bought above is held, so the
        // trade fails and leaves it in place.
        assertEquals(Reason.ITEMS, buy("t3:values", "sell", 1));
        assertEquals(1, count(Items.f_42410_), "a failed trade takes nothing");
        run("give minecraft:bread 3");
        // After 3 more are given, 4 are held; selling 2 leaves 2 and adds 5 currency to the 5 left
        // earlier, making 10.
        assertEquals(Reason.OK, buy("t3:values", "sell", 1));
        assertEquals(2, count(Items.f_42410_));
        assertEquals(10, CurrencyManager.get(player).getCurrency());

        // Statistics count only completed trades: coin was bought 2 times, and the refused request
        // for 3 adds nothing.
        assertTrue(holds("{\"type\": \"shop_purchased\", \"shop\": \"t3:values\", \"product\": \"coin\", \"minimum\": 2}"));
        // With no product named, the count spans all products: 1 xp + 2 coin + 1 sell = 4.
        assertFalse(holds("{\"type\": \"shop_purchased\", \"shop\": \"t3:values\", \"minimum\": 5}"), "4 bought in all");
        // The two coins cost 2 × 10 = 20, so the minimum is inclusive: 20 holds and 21 does not.
        assertTrue(holds("{\"type\": \"shop_spent\", \"shop\": \"t3:values\", \"payment\": \"shels_quest_book:currency\", \"minimum\": 20}"));
        assertFalse(holds("{\"type\": \"shop_spent\", \"shop\": \"t3:values\", \"payment\": \"shels_quest_book:currency\", \"minimum\": 21}"));
        // Spending is counted per payment kind, with items keyed by their item id; the one sell
        // trade paid 2.
        assertTrue(holds("{\"type\": \"shop_spent\", \"shop\": \"t3:values\", \"product\": \"sell\", \"payment\": \"shels_quest_book:item/minecraft/bread\", \"minimum\": 2}"));
    }

    @Test
    void limitedStockRunsOutAndRestocksWithTheShopClock() {
        content("t3/shops/limited.json", """
                {"title": "Limited", "refresh": {"enabled": true, "interval_seconds": 1, "clock": "game_time"},
                 "products": [{"id": "gem", "costs": [{"type": "currency", "amount": 1}],
                   "outputs": [{"type": "item", "data": {"item": "minecraft:emerald"}}],
                   "stock": {"unlimited": false, "initial": 2, "capacity": 3, "restock_amount": 1}}]}
                """);
        start(0);
        CurrencyManager.get(player()).setCurrency(100);
        // Stock starts at the initial 2, so 3 is refused; buying 2 empties it, and even 1 is then
        // refused.
        assertEquals(Reason.STOCK, buy("t3:limited", "gem", 3));
        assertEquals(Reason.OK, buy("t3:limited", "gem", 2));
        assertEquals(Reason.STOCK, buy("t3:limited", "gem", 1));
        var shop = ShopRegistry.get("t3:limited");
        long now = ShopTrading.now(player(), shop);
        // A random UUID stands for another player, whose stock is still the untouched initial 2.
        assertEquals(2, ShopSavedData.get(player().m_20194_()).stock(shop, shop.product("gem"), UUID.randomUUID(), now).remaining(),
                "stock is kept per player");
        start(0);
        assertEquals(Reason.STOCK, buy("t3:limited", "gem", 1), "and saved with the world");
        // At the standard 20 ticks a second of game time, 20 ticks make one interval, which
        // restocks 1; buying it empties the stock again.
        run("tick 20");
        assertEquals(Reason.OK, buy("t3:limited", "gem", 1));
        // 200 ticks are 10 intervals, worth +10, but stock stops at capacity 3.
        run("tick 200");
        assertEquals(3, ShopTrading.availability(player(), "t3:limited", shop.product("gem")).stock(), "up to capacity");
        // 100 minus purchases of 2 and 1 at one currency each is 97; the refused requests charged
        // nothing.
        assertEquals(97, CurrencyManager.get(player()).getCurrency());
    }

    @Test
    void discountsAndConditionsDecideThePrice() {
        content("t3/shops/deals.json", """
                {"title": "Deals", "products": [
                  {"id": "cheap", "costs": [{"type": "currency", "amount": 5}], "outputs": [{"type": "item", "data": {"item": "minecraft:bread"}}],
                   "discounts": [{"percent": 50, "condition": {"type": "flag", "flag": "t3:vip"}}, {"percent": 10}]},
                  {"id": "secret", "visible": {"type": "flag", "flag": "t3:vip"}, "costs": [{"type": "currency", "amount": 1}],
                   "outputs": [{"type": "item", "data": {"item": "minecraft:bread"}}]},
                  {"id": "members", "purchasable": {"type": "flag", "flag": "t3:member"}, "costs": [{"type": "currency", "amount": 1}],
                   "outputs": [{"type": "item", "data": {"item": "minecraft:bread"}}]}]}
                """);
        start(0);
        PURCHASES.clear();
        var player = player();
        CurrencyManager.get(player).setCurrency(100);
        // The last argument is the discount the caller expects; without the t3:vip flag only the
        // unconditional 10% applies, so expecting 50 gives PRICE_CHANGED and no trade.
        assertEquals(Reason.PRICE_CHANGED, ShopTrading.purchase(player, "t3:deals", "cheap", 1, 50).reason());
        assertEquals(Reason.OK, buy("t3:deals", "cheap", 1));
        // 100 − 5 = 95: here the 10% discount saves nothing.
        assertEquals(95, CurrencyManager.get(player).getCurrency(), "10% off 5 rounds up to 5");
        // secret is hidden without t3:vip, while members is shown but not purchasable without
        // t3:member, hence the two different reasons.
        assertEquals(Reason.HIDDEN, buy("t3:deals", "secret", 1));
        assertEquals(Reason.CONDITION, buy("t3:deals", "members", 1));

        QuestApi.progress(player).setFlag("t3:vip", true);
        assertEquals(Reason.OK, ShopTrading.purchase(player, "t3:deals", "cheap", 1, 50).reason());
        // 95 − 3 = 92.
        assertEquals(92, CurrencyManager.get(player).getCurrency(), "the best discount wins: 50% off 5 is 3");
        assertEquals(Reason.OK, buy("t3:deals", "secret", 1));
        // Index 1 is the vip purchase of cheap: index 0 is the earlier 10% purchase and index 2
        // the secret one; unitPrices holds one entry per cost, after the discount.
        assertEquals(50, PURCHASES.get(1).discount());
        assertEquals(3, PURCHASES.get(1).unitPrices().get(0).amount());
    }

    @Test
    void shopRequestsNeedTheSessionAndAFreshSequence() {
        content("t3/shops/baker.json", BAKER);
        start(2);
        run("give minecraft:emerald 64", "/shelsquest shop open t3:baker");
        // The token from opening the shop; every request must carry it and a sequence not used
        // before.
        UUID token = ShopSessions.current(player());
        request(token, 1);
        // The same sequence again is dropped, and so is a request for a session that does not
        // exist; only the first buy adds 3.
        request(token, 1);
        request(UUID.randomUUID(), 2);
        assertEquals(3, count(Items.f_42410_), "a replayed sequence and a foreign session are ignored");
        // Five buys are sent with no tick between them; the single tick handles four, so 3 + 4 × 3
        // = 15.
        for (int sequence = 2; sequence <= 6; sequence++) request(token, sequence, false);
        run("tick");
        assertEquals(15, count(Items.f_42410_), "four requests a tick");
        request(token, 7, false);
        // DISMISS, sent with sequence 8 after the buy with sequence 7, ends the shop session on
        // the next tick.
        QuestNetworkHandler.sendToServer(new C2SShopPacket(token, 8, C2SShopPacket.Operation.DISMISS, "", 1));
        run("tick");
        assertNull(ShopSessions.current(player()));
    }

    @Test
    void malformedShopsAreSkipped() {
        // Template for one product; %s inserts extra fields before costs, and the currency cost
        // has no amount, which the good shop shows is accepted.
        String product = "{\"id\": \"p\", %s\"costs\": [{\"type\": \"currency\"}], \"outputs\": [{\"type\": \"item\", \"data\": {\"item\": \"minecraft:bread\"}}]}";
        content("t3/shops/good.json", "{\"title\": \"t\", \"products\": [" + product.formatted("") + "]}");
        // Each bad shop changes one thing: an added category, a repeated product id, initial stock
        // 4 above capacity 3, a stock scope, a 100% discount, a daily_time of 24:30, an empty
        // costs list, the item minecraft:nothing, an experience unit of bars, or no title.
        List<String> bad = List.of(
                "{\"title\": \"t\", \"products\": [" + product.formatted("\"category\": \"x\", ") + "]}",
                "{\"title\": \"t\", \"products\": [" + product.formatted("") + ", " + product.formatted("") + "]}",
                "{\"title\": \"t\", \"products\": [" + product.formatted("\"stock\": {\"unlimited\": false, \"initial\": 4, \"capacity\": 3}, ") + "]}",
                "{\"title\": \"t\", \"products\": [" + product.formatted("\"stock\": {\"scope\": \"player\"}, ") + "]}",
                "{\"title\": \"t\", \"products\": [" + product.formatted("\"discounts\": [{\"percent\": 100}], ") + "]}",
                "{\"title\": \"t\", \"refresh\": {\"enabled\": true, \"mode\": \"daily\", \"daily_time\": \"24:30\"}, \"products\": [" + product.formatted("") + "]}",
                "{\"title\": \"t\", \"products\": [{\"id\": \"p\", \"costs\": [], \"outputs\": [{\"type\": \"currency\"}]}]}",
                "{\"title\": \"t\", \"products\": [{\"id\": \"p\", \"costs\": [{\"type\": \"item\", \"data\": {\"item\": \"minecraft:nothing\"}}], \"outputs\": [{\"type\": \"currency\"}]}]}",
                "{\"title\": \"t\", \"products\": [{\"id\": \"p\", \"costs\": [{\"type\": \"experience\", \"data\": {\"unit\": \"bars\"}}], \"outputs\": [{\"type\": \"currency\"}]}]}",
                "{\"products\": [" + product.formatted("") + "]}");
        for (int i = 0; i < bad.size(); i++) content("t3/shops/bad" + i + ".json", bad.get(i));
        start(2);
        String list = run("/shelsquest shop list");
        assertTrue(list.contains("[chat] t3:good\n"), list);
        // The trailing newline makes each check match a whole listed id rather than the start of a
        // longer one.
        for (int i = 0; i < bad.size(); i++) assertFalse(list.contains("t3:bad" + i + "\n"), bad.get(i));
    }

    /**
     * Ticks after sending, so the server has handled the request before the next assertion.
     */
    private void request(UUID token, int sequence) {
        request(token, sequence, true);
    }

    /**
     * With tick false, the request is only sent, letting several arrive before one tick.
     */
    private void request(UUID token, int sequence, boolean tick) {
        QuestNetworkHandler.sendToServer(new C2SShopPacket(token, sequence, C2SShopPacket.Operation.BUY, "bread", 1));
        if (tick) run("tick");
    }

    /**
     * Calls purchase without an expected discount and keeps only the reason.
     */
    private Reason buy(String shop, String product, int quantity) {
        return ShopTrading.purchase(player(), shop, product, quantity).reason();
    }

    /**
     * Parses condition JSON, as content files give it, and tests it against the current player.
     */
    private boolean holds(String condition) {
        return ConditionTypes.parse(JsonParser.parseString(condition)).test(ConditionContext.forPlayer(player()));
    }
}
