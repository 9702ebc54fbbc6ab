/*
 * Keeps at most one open shop screen per player on the server, keyed by player UUID, and pushes
 * full ShopView snapshots to that player's client. open and openFromDialogue create a Session
 * through start, which sends the first snapshot. Client packets pass through request, the
 * session's ShopRequestGate and process before a purchase is attempted. valid runs on every
 * refresh, request and server tick; when a check fails it closes the session. close removes the
 * map entry first, then notifies the client and either resumes or discards the dialogue that was
 * suspended for the shop.
 */
package net.evvavo.shels_quest_book.shop.runtime;

import static net.evvavo.shels_quest_book.ShelsQuestBook.LOGGER;
import static net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure.Reason.*;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager.SessionInfo;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueSession;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SShopPacket;
import net.evvavo.shels_quest_book.network.server.S2CShopPacket;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;
import net.evvavo.shels_quest_book.shop.definition.ShopDiscount;
import net.evvavo.shels_quest_book.shop.definition.ShopRefresh;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;
import net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure;
import net.evvavo.shels_quest_book.shop.trade.ShopTrading;

@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class ShopSessions {

    /**
     * One Session per player UUID. start and tick compare Session identity against this map to
     * detect a session that was removed or replaced during a call.
     */
    private static Map<UUID, Session> sessions = new HashMap<>();

    private ShopSessions() {
    }

    /**
     * token identifies this session in every packet and is handed to the gate. dialogue is the
     * suspended dialogue to return to, or null for a direct open. revision records the registry
     * revision at open time, so a later reload invalidates the session. origin and dimension
     * anchor the checks in valid.
     */
    private static final class Session {
        ServerPlayer player;
        UUID token = UUID.randomUUID(), dialogue;
        ShopRequestGate gate = new ShopRequestGate(token);
        String shop;
        /**
         * The last accepted client sequence. It is echoed in every packet sent to the client,
         * including the close packet.
         */
        int sequence;
        long revision = ShopRegistry.revision(), sentAt;
        Vec3 origin;
        ResourceKey<Level> dimension;

        Session(ServerPlayer player, String shop, UUID dialogue) {
            this.player = player;
            this.shop = shop;
            this.dialogue = dialogue;
            this.origin = player.m_20182_();
            this.dimension = player.m_9236_().m_46472_();
        }
    }

    /**
     * A null player is also rejected with IllegalStateException. The message states that shop
     * sessions may only be used on the server main thread.
     */
    private static void thread(ServerPlayer player) {
        if (player == null || !player.f_8924_.m_18695_()) {
            throw new IllegalStateException("商店会话只能在服务端主线程使用");
        }
    }

    /**
     * Opens a shop that is not tied to a dialogue. It returns false for an unknown id or when the
     * player fails the two checks below.
     */
    public static boolean open(ServerPlayer player, String id) {
        thread(player);
        if (ShopRegistry.get(id) == null || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        // The dialogue is inspected before closing an old shop session, because that close
        // discards the shop's suspended dialogue. Only a dialogue that was already open before,
        // and is still the same session afterwards, is closed here. Any other change aborts the
        // open.
        SessionInfo before = DialogueManager.inspect(player);
        close(player, false, OK, true);
        if (sessions.containsKey(player.m_20148_())) {
            return false;
        }
        SessionInfo current = DialogueManager.inspect(player);
        if (current != null) {
            if (before == null || !current.session().equals(before.session())) {
                return false;
            }
            DialogueManager.close(player);
        }
        // Rechecks that neither a dialogue nor a shop session remains before starting.
        return DialogueManager.inspect(player) == null &&
                !sessions.containsKey(player.m_20148_()) && start(player, id, null);
    }

    /**
     * Suspends the caller's current dialogue and stores its session UUID, so that returning from
     * the shop can resume it. If start fails, the dialogue is resumed and false is returned.
     */
    public static boolean openFromDialogue(ServerPlayer player, String id, DialogueSession dialogue) {
        thread(player);
        if (ShopRegistry.get(id) == null || sessions.containsKey(player.m_20148_())) {
            return false;
        }
        var dialogueInfo = DialogueManager.inspect(player);
        if (dialogueInfo == null || !DialogueManager.suspend(player, dialogue)) {
            return false;
        }
        if (start(player, id, dialogueInfo.session())) {
            return true;
        }
        DialogueManager.resume(player, dialogueInfo.session());
        return false;
    }

    private static boolean start(ServerPlayer player, String id, UUID dialogue) {
        // Another open container would make valid expire the session on its first check, because
        // valid requires f_36096_ to equal f_36095_.
        if (player.f_36096_ != player.f_36095_) {
            player.closeContainer();
        }
        Session owner = new Session(player, id, dialogue);
        // The session is registered before sending, so the failure path's close finds it and
        // notifies the client.
        sessions.put(player.m_20148_(), owner);
        try {
            send(owner, OK, 0);
        } catch (RuntimeException ex) {
            LOGGER.error("无法打开商店 {}", id, ex);
            close(player, dialogue != null, ERROR, true);
            return false;
        }
        // send may itself close the session (for example when the shop is missing), so success
        // means this exact Session is still registered.
        return sessions.get(player.m_20148_()) == owner;
    }

    /**
     * Returns the open session's token, or null. Unlike the other public methods, it makes no
     * thread check.
     */
    public static UUID current(ServerPlayer player) {
        var session = sessions.get(player.m_20148_());
        return session == null ? null : session.token;
    }

    /**
     * Resends only when the open shop has this id. If valid fails instead, the session is closed
     * and only the close packet goes out.
     */
    public static void refreshIfOpen(ServerPlayer player, String shopId) {
        thread(player);
        var session = sessions.get(player.m_20148_());
        if (session != null && session.shop.equals(shopId) && valid(session)) {
            sendSafely(session, OK, 0);
        }
    }

    public static void refreshIfOpen(ServerPlayer player) {
        thread(player);
        var session = sessions.get(player.m_20148_());
        if (session != null && valid(session)) {
            sendSafely(session, OK, 0);
        }
    }

    /**
     * Player-state, location and dialogue failures close as EXPIRED without resuming, which
     * discards a suspended dialogue. Registry failures close as RELOADED and resume it. Example
     * with the 64 limit: from origin (0,64,0), standing at (8,64,0) gives 64 and stays open;
     * standing at (8,64,1) gives 65 and expires.
     */
    private static boolean valid(Session session) {
        ServerPlayer player = session.player;
        // The squared distance from where the shop was opened must stay within 64.
        if (!player.m_6084_() || player.m_213877_() || player.m_5833_() || player.f_36096_ != player.f_36095_ ||
                !player.m_9236_().m_46472_().equals(session.dimension) ||
                player.m_20182_().m_82557_(session.origin) > 64 ||
                (session.dialogue == null && DialogueManager.inspect(player) != null) ||
                (session.dialogue != null && !DialogueManager.suspended(player, session.dialogue))) {
            close(player, false, EXPIRED, true);
            return false;
        }
        if (session.revision != ShopRegistry.revision() ||
                ShopRegistry.get(session.shop) == null) {
            close(player, true, RELOADED, true);
            return false;
        }
        return true;
    }

    /**
     * Packets arriving with no session, or rejected by the gate, are dropped without any reply.
     * The sequence is stored before processing, so every reply, including an error close, carries
     * it.
     */
    public static void request(ServerPlayer player, C2SShopPacket packet) {
        thread(player);
        var session = sessions.get(player.m_20148_());
        if (session == null || !session.gate.accept(packet.session(), packet.sequence())) {
            return;
        }
        session.sequence = packet.sequence();
        try {
            process(session, packet);
        } catch (RuntimeException ex) {
            LOGGER.error("商店会话请求失败 {}", session.shop, ex);
            close(player, true, ERROR, true);
        }
    }

    /**
     * Checks run in order: session validity, close requests, rate gate, product visibility,
     * argument ranges, then the purchase. A hidden product therefore reports HIDDEN even when the
     * quantity is also out of range.
     */
    private static void process(Session session, C2SShopPacket packet) {
        var player = session.player;
        if (!valid(session)) {
            return;
        }
        if (packet.operation() == C2SShopPacket.Operation.RETURN ||
                packet.operation() == C2SShopPacket.Operation.DISMISS) {
            // RETURN resumes the suspended dialogue; DISMISS closes without resuming, which
            // discards it.
            close(player, packet.operation() == C2SShopPacket.Operation.RETURN, OK, true);
            return;
        }
        if (!session.gate.allow(player.f_8924_.m_129783_().m_46467_())) {
            sendSafely(session, BUSY, 0);
            return;
        }
        var shop = ShopRegistry.get(session.shop);
        var product = shop.product(packet.product());
        if (product == null || !product.visible().test(ConditionContext.forPlayer(player))) {
            sendSafely(session, HIDDEN, 0);
            return;
        }
        // Accepted ranges are quantity 1 to 999 and discount 0 to 99. The discount bound matches
        // the one ShopView.Product enforces.
        if (packet.quantity() < 1 || packet.quantity() > 999 ||
                packet.discount() < 0 || packet.discount() > 99) {
            sendSafely(session, INVALID, 0);
            return;
        }
        var result = ShopTrading.purchase(player, session.shop, product.id(),
                packet.quantity(), packet.discount());
        sendSafely(session, result.reason(), result.quantity());
    }

    /**
     * Hints are capped at 16, the same limit readValue enforces. multiplyExact throws
     * ArithmeticException on overflow. That exception is a RuntimeException, so sendSafely or
     * start closes the session with ERROR. Every caller here passes quantity 1.
     */
    private static ShopView.Value display(ServerPlayer player, ShopValue value, int quantity,
                                          boolean payment) {
        var type = ShopValueTypes.get(value.type());
        var icon = type.icon(value).m_41777_();
        var hints = type.hints(value, payment).stream().limit(16).toList();
        return new ShopView.Value(type.name(value), icon,
                Math.multiplyExact(value.amount(), quantity), hints, type.iconTexture(value),
                type.clientQuote(player, value));
    }

    /**
     * Builds a snapshot of the visible products only and sends it. A missing shop closes the
     * session with MISSING_SHOP and resumes the dialogue.
     */
    private static void send(Session session, ShopTradeFailure.Reason result, int bought) {
        var shop = ShopRegistry.get(session.shop);
        if (shop == null) {
            close(session.player, true, MISSING_SHOP, true);
            return;
        }
        var condition = ConditionContext.forPlayer(session.player);
        var products = shop.products().stream().filter(item -> item.visible().test(condition)).toList();
        var snapshot = new ShopView(Component.m_237115_(shop.title()),
                ShopTrading.restockRemaining(session.player, shop), refreshRule(shop),
                shop.categories().stream().map(category ->
                        new ShopView.Category(category.id(), text(category.title()))).toList(),
                products.stream().map(product -> {
                    var stock = ShopTrading.availability(session.player, shop.id(), product);
                    int discount = product.discount(condition);
                    var prices = ShopDiscount.prices(product.costs(), discount);
                    boolean unlocked = product.purchasable().test(condition);
                    // The availability reason checks zero stock before the unlock state, so a
                    // locked product with no stock reports STOCK. originalAmounts is left empty
                    // when the discount is 0, which the Product constructor requires. For example,
                    // costs of 100 and 50 at discount 20 send originals [100, 50].
                    // outputs().get(0) needs at least one output; an empty list throws and ends in
                    // an ERROR close.
                    return new ShopView.Product(product.id(), product.displayTitle(),
                            product.category(), display(session.player, product.outputs().get(0), 1, false),
                            product.outputs().size(), prices.stream().map(price ->
                            display(session.player, price, 1, true)).toList(), prices.size(),
                            stock.stock(), product.stock().unlimited() ? 0 : product.stock().restockAmount(),
                            unlocked, stock.stock() == 0 ? STOCK :
                            !unlocked ? CONDITION : OK, product.outputs().stream().map(output ->
                            display(session.player, output, 1, false)).toList(), discount,
                            discount == 0 ? List.of() : product.costs().stream().map(cost ->
                            (int) cost.amount()).toList());
                }).toList(), shop.skinFor(condition));
        QuestNetworkHandler.sendToClientPlayer(session.player,
                new S2CShopPacket(session.token, session.dialogue, false, false,
                        session.sequence, result, bought, snapshot));
        // sentAt changes only after a successful send. tick compares against it to schedule
        // periodic resends.
        session.sentAt = session.player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * An empty key becomes an empty component rather than a translatable one.
     */
    private static Component text(String key) {
        return key.isEmpty() ? Component.m_237119_() : Component.m_237115_(key);
    }

    /**
     * Chooses one of three translation keys. The daily key includes the server's system-default
     * zone id. The interval key nests a second key ending in "game" or "real", depending on the
     * clock.
     */
    private static Component refreshRule(ShopDefinition shop) {
        var refresh = shop.refresh();
        if (!refresh.enabled()) {
            return Component.m_237115_("shop.shels_quest_book.refresh.disabled");
        }
        if (refresh.mode() == ShopRefresh.Mode.DAILY) {
            return Component.m_237110_("shop.shels_quest_book.refresh.daily",
                    refresh.dailyTime().toString(), ZoneId.systemDefault().getId());
        }
        return Component.m_237110_("shop.shels_quest_book.refresh.interval",
                refresh.intervalSeconds(), Component.m_237115_("shop.shels_quest_book.refresh." +
                        (refresh.clock() == ShopRefresh.Clock.GAME_TIME ? "game" : "real")));
    }

    /**
     * Any RuntimeException while building or sending closes the session with ERROR and resumes the
     * dialogue.
     */
    private static void sendSafely(Session session, ShopTradeFailure.Reason result, int bought) {
        try {
            send(session, result, bought);
        } catch (RuntimeException ex) {
            LOGGER.error("商店界面快照生成失败 {}", session.shop, ex);
            close(session.player, true, ERROR, true);
        }
    }

    private static void close(ServerPlayer player, boolean resume, ShopTradeFailure.Reason reason,
                              boolean notify) {
        // Removing first makes repeated or nested close calls return at once.
        var session = sessions.remove(player.m_20148_());
        if (session == null) {
            return;
        }
        // The dialogue is restored only when a resume is requested and the dialogue is still
        // suspended.
        boolean restore = resume && session.dialogue != null &&
                DialogueManager.suspended(player, session.dialogue);
        // The finally block ensures the dialogue is resumed or discarded even if sending the close
        // packet throws.
        try {
            if (notify) {
                QuestNetworkHandler.sendToClientPlayer(player,
                        new S2CShopPacket(session.token, session.dialogue, true, restore,
                                session.sequence, reason, 0, null));
            }
        } finally {
            if (restore) {
                DialogueManager.resume(player, session.dialogue);
            } else if (session.dialogue != null) {
                DialogueManager.discardSuspended(player, session.dialogue);
            }
        }
    }

    /**
     * Closes the shop, without resuming, only when the shop was opened from this dialogue.
     */
    public static void dialogueClosed(ServerPlayer player, UUID dialogue) {
        var session = sessions.get(player.m_20148_());
        if (session != null && dialogue.equals(session.dialogue)) {
            close(player, false, EXPIRED, true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The values are copied because valid and sendSafely can remove map entries during the
        // loop. The identity check skips sessions that an earlier iteration removed or replaced.
        for (var session : List.copyOf(sessions.values())) {
            if (sessions.get(session.player.m_20148_()) != session || !valid(session)) {
                continue;
            }
            // Resends once the value read here has advanced 20 or more past sentAt. Any request or
            // refresh resets sentAt through send.
            if (session.player.f_8924_.m_129783_().m_46467_() - session.sentAt >= 20) {
                sendSafely(session, OK, 0);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // No packet goes to the departing player, and any suspended dialogue is discarded.
            close(player, false, OK, false);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops every session with no packets and no dialogue calls.
        sessions.clear();
    }
}
