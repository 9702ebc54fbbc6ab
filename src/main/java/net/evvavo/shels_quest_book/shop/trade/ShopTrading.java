/*
 * Runs shop purchases on the server and answers the interface's questions about them. Each trading
 * entry point first checks the thread, then builds an Offer. The Offer resolves the shop and
 * product, tests the player's conditions, loads stock state and computes discounted prices once.
 * purchase, preview and maximum all hand that Offer to ShopTradePlanner.prepare, but only purchase
 * commits the plan, takes stock and records spending. Those three share a thread-local flag: a
 * nested call on the same thread returns BUSY instead of running, and each clears the flag in its
 * finally block.
 */
package net.evvavo.shels_quest_book.shop.trade;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.api.event.ShopEvent;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;
import net.evvavo.shels_quest_book.shop.definition.ShopDiscount;
import net.evvavo.shels_quest_book.shop.definition.ShopProduct;
import net.evvavo.shels_quest_book.shop.definition.ShopRefresh;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;
import net.evvavo.shels_quest_book.shop.stock.ShopSavedData;
import net.evvavo.shels_quest_book.shop.stock.ShopStockState;

/** 商店交易的服务端入口，失败原因通过 {@link ShopTradeFailure} 返回。 */
public class ShopTrading {

    /** 防止同一服务端线程在事务未完成时重入交易。 */
    private static ThreadLocal<Boolean> trading = ThreadLocal.withInitial(() -> false);

    /**
     * quantity is what was bought or found possible, and every non-OK result built in this class
     * carries 0; success depends on the reason alone.
     */
    public record Result(int quantity, ShopTradeFailure.Reason reason) {
        public boolean success() {
            return reason == ShopTradeFailure.Reason.OK;
        }
    }

    /**
     * stock is the remaining count, or -1 when the product's stock is unlimited.
     */
    public record Availability(long stock) {
    }

    /** 交易一次查询商品、库存和动态折扣，购买和预览必须共用同一个报价。 */
    private record Offer(ShopDefinition shop, ShopProduct product, ShopSavedData data,
                         ShopStockState state, int discount, List<ShopValue> prices) {
    }

    private ShopTrading() {
    }

    /**
     * 返回商店自己的刷新时钟：每日刷新或真实时钟使用系统毫秒，其余使用主世界游戏时间。
     */
    public static long now(ServerPlayer player, ShopDefinition shop) {
        // Negative readings are clamped to 0. A DAILY shop reads System.currentTimeMillis even if
        // its clock setting is not REAL_TIME, and so does any shop on the REAL_TIME clock; every
        // other shop reads the value chained from player.f_8924_.
        return Math.max(0L, shop.refresh().mode() == ShopRefresh.Mode.DAILY
                || shop.refresh().clock() == ShopRefresh.Clock.REAL_TIME
                ? System.currentTimeMillis()
                : player.f_8924_.m_129783_().m_46467_());
    }

    /** 返回商店距下次补货的剩余时间。 */
    public static long restockRemaining(ServerPlayer player, ShopDefinition shop) {
        serverThread(player);
        // Refreshes the saved stock against the shop's own clock reading, then asks for the time
        // left using the system default time zone.
        long now = now(player, shop);
        return ShopSavedData.get(player.f_8924_)
                .refresh(shop, now)
                .remainingMillis(shop.refresh(), now, ZoneId.systemDefault());
    }

    private static void serverThread(ServerPlayer player) {
        // 交易状态只能在服务端主线程访问。
        if (player != null && player.f_8924_ != null && player.f_8924_.m_18695_()) return;
        throw new IllegalStateException("商店交易只能在服务端主线程执行");
    }

    private static Offer offer(ServerPlayer player, String shopId, String productId) {
        serverThread(player);
        // The checks run in a fixed order and the first failure sets the reason: player state
        // gives INVALID, then missing shop, missing product, failed visibility (HIDDEN), and
        // failed purchase condition (CONDITION).
        if (!player.m_6084_() || player.m_5833_()) throw new ShopTradeFailure(ShopTradeFailure.Reason.INVALID);
        ShopDefinition shop = ShopRegistry.get(shopId);
        if (shop == null) throw new ShopTradeFailure(ShopTradeFailure.Reason.MISSING_SHOP);
        ShopProduct product = shop.product(productId);
        if (product == null) throw new ShopTradeFailure(ShopTradeFailure.Reason.MISSING_PRODUCT);
        ConditionContext context = ConditionContext.forPlayer(player);
        if (!product.visible().test(context)) throw new ShopTradeFailure(ShopTradeFailure.Reason.HIDDEN);
        if (!product.purchasable().test(context)) throw new ShopTradeFailure(ShopTradeFailure.Reason.CONDITION);

        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        long now = now(player, shop);
        ShopStockState state = data.stock(shop, product, player.m_20148_(), now);
        int discount = product.discount(context);
        // The discount is computed once here. The prices derived from it feed the plan, the
        // spending totals and the Purchased event, so all three see the same figures.
        return new Offer(shop, product, data, state, discount, ShopDiscount.prices(product.costs(), discount));
    }

    /** 提供给界面查询，不参与购买决策。 */
    public static Availability availability(ServerPlayer player, String shopId, ShopProduct product) {
        // Unlike offer, this skips the player-state, visibility and purchase-condition checks,
        // takes the product object directly and leaves the trading flag alone; it can still throw
        // MISSING_SHOP to the caller.
        serverThread(player);
        ShopDefinition shop = ShopRegistry.get(shopId);
        if (shop == null) throw new ShopTradeFailure(ShopTradeFailure.Reason.MISSING_SHOP);
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        long now = now(player, shop);
        ShopStockState state = data.stock(shop, product, player.m_20148_(), now);
        return new Availability(product.stock().unlimited() ? -1L : state.remaining());
    }

    /** 不校验客户端报价折扣的购买，使用最新折扣。 */
    public static Result purchase(ServerPlayer player, String shopId, String productId, int quantity) {
        return purchase(player, shopId, productId, quantity, -1);
    }

    /**
     * 购买前重新校验权限、库存和总价，并通过交易计划统一提交改变。
     * 若 {@code quotedDiscount} 不为 -1 且与重新计算的折扣不同，返回 PRICE_CHANGED。
     */
    public static Result purchase(ServerPlayer player, String shopId, String productId, int quantity,
                                  int quotedDiscount) {
        serverThread(player);
        // Returning before trading.set leaves an outer call's flag in place, since the finally
        // below is only reached by calls that got past this point.
        if (trading.get()) return new Result(0, ShopTradeFailure.Reason.BUSY);
        trading.set(true);
        try {
            Offer offer = offer(player, shopId, productId);
            // -1 means there is no quote to check; any other value must equal the fresh discount,
            // so a client quoting 10 against a current 15 gets PRICE_CHANGED before anything is
            // prepared.
            if (quotedDiscount != -1 && offer.discount != quotedDiscount) {
                // 客户端报价的折扣已过期，放弃本次交易。
                return new Result(0, ShopTradeFailure.Reason.PRICE_CHANGED);
            }
            limits(offer, quantity);
            ShopTradePlan plan = ShopTradePlan.forPlayer(player);
            // Prepare runs before anything is committed; a ShopTradeFailure thrown here returns
            // its reason and the plan is never committed.
            ShopTradePlanner.prepare(plan, offer.product, offer.prices, quantity, true);
            // 按价值类型汇总本次支付的总花销，记入购买记录。
            HashMap<String, Long> spending = new HashMap<>();
            // Totals are built before commit, so an ArithmeticException from multiplyExact or
            // addExact, or an exception from Condition.requireId, ends as ERROR with nothing
            // committed. Prices sharing a key are summed: amounts 5 and 3 under one key at
            // quantity 4 record 32.
            for (ShopValue price : offer.prices) {
                String key = ShopValueTypes.get(price.type()).spendingKey(price);
                Condition.requireId(key);
                spending.merge(key,
                        Math.multiplyExact(price.amount(), (long) quantity), Math::addExact);
            }
            // Commit comes before the stock take and the purchase record, so a commit that throws
            // leaves both unchanged.
            plan.commit();
            offer.state.take(offer.product.stock(), quantity);
            offer.data.recordPurchase(player.m_20148_(), shopId, productId, quantity, spending);
            // From here the trade stands: sync and notification failures are only logged and the
            // result stays OK.
            try {
                plan.sync();
            } catch (RuntimeException sync) {
                ShelsQuestBook.LOGGER.warn("商店交易已完成，但玩家同步失败 {} {}",
                        shopId, productId, sync);
            }
            notifyPurchase(player, offer, quantity);
            try {
                QuestManager.sync(player, false);
                DialogueManager.refresh(player);
            } catch (RuntimeException sync) {
                ShelsQuestBook.LOGGER.warn("商店交易已完成，但条件同步失败 {} {}",
                        shopId, productId, sync);
            }
            return new Result(quantity, ShopTradeFailure.Reason.OK);
        } catch (ShopTradeFailure failed) {
            // Only ERROR failures are logged; refusals such as STOCK or BALANCE are returned
            // quietly.
            if (failed.reason() == ShopTradeFailure.Reason.ERROR) {
                ShelsQuestBook.LOGGER.error("商店写入失败，已尝试恢复支付和产出 {} {}",
                        shopId, productId, failed);
            }
            return new Result(0, failed.reason());
        } catch (RuntimeException error) {
            ShelsQuestBook.LOGGER.error("商店交易失败 {} {}", shopId, productId, error);
            return new Result(0, ShopTradeFailure.Reason.ERROR);
        } finally {
            trading.remove();
        }
    }

    private static void notifyPurchase(ServerPlayer player, Offer offer, int quantity) {
        // 交易已完成，任务进度或事件监听失败只记录日志。
        try {
            // Each step has its own try, so a failing quest update does not stop the Purchased
            // event from being posted.
            QuestManager.recordShopPurchase(player, offer.shop.id(), offer.product.id(), quantity);
        } catch (RuntimeException error) {
            ShelsQuestBook.LOGGER.error("商店交易已完成，但任务进度更新失败 {} {}",
                    offer.shop.id(), offer.product.id(), error);
        }
        try {
            MinecraftForge.EVENT_BUS.post(new ShopEvent.Purchased(player, offer.shop,
                    offer.product, quantity, offer.discount, offer.prices));
        } catch (RuntimeException error) {
            ShelsQuestBook.LOGGER.error("商店交易已完成，但购买事件处理失败 {} {}",
                    offer.shop.id(), offer.product.id(), error);
        }
    }

    private static void limits(Offer offer, int quantity) {
        // Valid quantities run from 1 to MAX_BATCH inclusive; the range is checked before stock,
        // so 0 or a negative quantity reports INVALID, not STOCK.
        if (quantity < 1 || quantity > ShopTradePlanner.MAX_BATCH) {
            throw new ShopTradeFailure(ShopTradeFailure.Reason.INVALID);
        }
        if (!offer.state.canTake(offer.product.stock(), quantity)) {
            throw new ShopTradeFailure(ShopTradeFailure.Reason.STOCK);
        }
    }

    /** 只运行完整清算计划，不写库存、扣款或产出。 */
    public static ShopTradeFailure.Reason preview(ServerPlayer player, String shopId,
                                                 String productId, int quantity) {
        serverThread(player);
        if (trading.get()) return ShopTradeFailure.Reason.BUSY;
        trading.set(true);
        try {
            Offer offer = offer(player, shopId, productId);
            limits(offer, quantity);
            // Follows the purchase path but skips the quote check; the plan is dropped without
            // commit.
            ShopTradePlanner.prepare(ShopTradePlan.forPlayer(player), offer.product, offer.prices, quantity, true);
            return ShopTradeFailure.Reason.OK;
        } catch (ShopTradeFailure failure) {
            return failure.reason();
        } catch (RuntimeException error) {
            ShelsQuestBook.LOGGER.error("无法预览商店交易 {} {}", shopId, productId, error);
            return ShopTradeFailure.Reason.ERROR;
        } finally {
            trading.remove();
        }
    }

    /** 二分法只查询不提交的计划，找出库存、支付和产出同时可行的最大数量。 */
    public static Result maximum(ServerPlayer player, String shopId, String productId) {
        serverThread(player);
        if (trading.get()) return new Result(0, ShopTradeFailure.Reason.BUSY);
        trading.set(true);
        try {
            Offer offer = offer(player, shopId, productId);
            // The search ceiling is MAX_BATCH, lowered to the remaining stock for limited
            // products; taking the min with an int keeps the long within int range for the cast.
            int high = ShopTradePlanner.MAX_BATCH;
            if (!offer.product.stock().unlimited()) {
                high = (int) Math.min(high, offer.state.remaining());
            }
            // With no stock left, limits(offer, 1) lets the stock check throw its own reason; if
            // it passes anyway, STOCK is returned directly.
            if (high == 0) {
                limits(offer, 1);
                return new Result(0, ShopTradeFailure.Reason.STOCK);
            }

            int low = 0;
            ShopTradeFailure.Reason failure = ShopTradeFailure.Reason.BALANCE;
            while (low < high) {
                // Rounding middle up guarantees progress when low moves: with low 4 and high 5,
                // middle is 5, while rounding down would give 4 and loop forever. From low 0 and
                // high 8: middle 4 succeeds, so low is 4; middle 6 fails, so high is 5; middle 5
                // succeeds, so low is 5.
                int middle = low + (high - low + 1) / 2;
                try {
                    // Probes pass false as the last argument, while the confirmation below and
                    // purchase pass true.
                    ShopTradePlanner.prepare(ShopTradePlan.forPlayer(player), offer.product,
                            offer.prices, middle, false);
                    low = middle;
                } catch (ShopTradeFailure insufficient) {
                    failure = insufficient.reason();
                    high = middle - 1;
                }
            }
            // 二分假设可行性随数量单调；最终从下界向下用完整计划逐一确认。
            for (int quantity = low; quantity > 0; quantity--) {
                try {
                    ShopTradePlanner.prepare(ShopTradePlan.forPlayer(player), offer.product,
                            offer.prices, quantity, true);
                    return new Result(quantity, ShopTradeFailure.Reason.OK);
                } catch (ShopTradeFailure confirmed) {
                    failure = confirmed.reason();
                }
            }
            return new Result(0, failure);
        } catch (ShopTradeFailure failed) {
            return new Result(0, failed.reason());
        } catch (RuntimeException error) {
            ShelsQuestBook.LOGGER.error("无法模拟商店批量交易 {} {}", shopId, productId, error);
            return new Result(0, ShopTradeFailure.Reason.ERROR);
        } finally {
            trading.remove();
        }
    }
}
