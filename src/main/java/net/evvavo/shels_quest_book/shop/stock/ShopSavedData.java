/*
 * Holds world-level shop state: one refresh clock per shop, stock per shop, product and player,
 * and purchase statistics per player. Each stock lookup first advances the shop's clock and then
 * lets the stock catch up to that cycle, so callers see restocked amounts. Per-shop purchase
 * totals live in shopTotals under keys with an empty product; they are not saved and are rebuilt
 * from the product records in load.
 */
package net.evvavo.shels_quest_book.shop.stock;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;
import net.evvavo.shels_quest_book.shop.definition.ShopProduct;

import org.jetbrains.annotations.NotNull;

public class ShopSavedData extends SavedData {
    private final Map<Key, ShopStockState> stocks = new HashMap<>();
    private final Map<String, ShopRefreshState> refreshes = new HashMap<>();
    private final Map<Key, ShopPurchaseStats> purchases = new HashMap<>();
    private final Map<Key, ShopPurchaseStats> shopTotals = new HashMap<>();

    /**
     * An empty product marks the shop-wide purchase total for that player.
     */
    public record Key(String shop, String product, UUID owner) {}

    public static ShopSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ShopSavedData::load,
            ShopSavedData::new, "shels_quest_book_shops");
    }

    private static CompoundTag key(Key key) {
        var tag = new CompoundTag();
        tag.m_128359_("shop", key.shop);
        tag.m_128359_("product", key.product);
        tag.m_128362_("player", key.owner);
        return tag;
    }

    private static Key key(CompoundTag tag) {
        return new Key(tag.m_128461_("shop"), tag.m_128461_("product"), tag.m_128342_("player"));
    }

    public static ShopSavedData load(CompoundTag data) {
        var result = new ShopSavedData();
        // 10 is the compound tag type
        for (Tag entry : data.m_128437_("refreshes", 10)) {
            var tag = (CompoundTag) entry;
            result.refreshes.put(tag.m_128461_("shop"), ShopRefreshState.load(tag));
        }
        for (Tag entry : data.m_128437_("stocks", 10)) {
            var tag = (CompoundTag) entry;
            // Entries failing the m_128403_ check on "player" are dropped.
            if (tag.m_128403_("player")) {
                result.stocks.put(key(tag), ShopStockState.load(tag.m_128469_("state")));
            }
        }
        for (Tag entry : data.m_128437_("purchases", 10)) {
            var tag = (CompoundTag) entry;
            // Skipping blank products keeps a saved record from landing on a shop-total key.
            if (tag.m_128403_("player") && !tag.m_128461_("product").isBlank()) {
                result.purchases.put(key(tag), ShopPurchaseStats.load(tag.m_128469_("state")));
            }
        }
        // Sums each product's statistics into the shop-wide entry for the same shop and player, as
        // recordPurchase does at runtime.
        result.purchases.forEach((key, state) -> result.shopTotals.computeIfAbsent(
            new Key(key.shop(), "", key.owner()), ignored -> new ShopPurchaseStats()).add(state));
        return result;
    }

    public ShopRefreshState refresh(ShopDefinition shop, long now) {
        var state = refreshes.computeIfAbsent(shop.id(), ignored -> new ShopRefreshState());
        // Uses the JVM default zone, so daily boundaries follow server local time; a different
        // zone changes the daily signature and restarts the anchor.
        state.refresh(shop.refresh(), now, ZoneId.systemDefault());
        m_77762_();
        return state;
    }

    public ShopStockState stock(ShopDefinition shop, ShopProduct product, UUID player, long now) {
        // The cycle is read before the state exists, so a new stock starts with its initial amount
        // at the current cycle and gets no restocks for earlier cycles.
        var cycle = refresh(shop, now).cycle();
        var key = new Key(shop.id(), product.id(), player);
        var state = stocks.computeIfAbsent(key,
            ignored -> new ShopStockState(product.stock(), cycle));
        state.refresh(product.stock(), cycle);
        m_77762_();
        return state;
    }

    public void setStock(ShopDefinition shop, ShopProduct product, UUID player, long now,
                         long amount) {
        // setRemaining throws IllegalArgumentException for unlimited stock or values outside 0 to
        // capacity, after the stock has already been refreshed.
        stock(shop, product, player, now).setRemaining(product.stock(), amount);
        m_77762_();
    }

    public int replenish(ShopDefinition shop, UUID player, long now) {
        var changed = 0;
        // Only finite products with a positive restock amount are topped up, and only those whose
        // amount actually rose are counted.
        for (var product : shop.products()) {
            if (!product.stock().unlimited() && product.stock().restockAmount() > 0L &&
                stock(shop, product, player, now).replenish(product.stock())) changed++;
        }
        if (changed > 0) m_77762_();
        return changed;
    }

    public boolean hasRecords(String shop, String product) {
        // A blank product matches every product of the shop; refresh clocks and shop totals are
        // not consulted.
        return stocks.keySet().stream().anyMatch(key -> key.shop().equals(shop) &&
            (product.isBlank() || key.product().equals(product))) ||
            purchases.keySet().stream().anyMatch(key -> key.shop().equals(shop) &&
                (product.isBlank() || key.product().equals(product)));
    }

    public long purchased(UUID player, String shop, String product) {
        var state = purchaseStats(player, shop, product);
        return state == null ? 0L : state.quantity();
    }

    public long spent(UUID player, String shop, String product, String payment) {
        var state = purchaseStats(player, shop, product);
        return state == null ? 0L : state.spent(payment);
    }

    private ShopPurchaseStats purchaseStats(UUID player, String shop, String product) {
        // An empty product reads the shop total; a missing entry yields null, which both callers
        // turn into 0.
        return (product.isEmpty() ? shopTotals : purchases).get(new Key(shop, product, player));
    }

    public void recordPurchase(UUID player, String shop, String product, int quantity,
                               Map<String, Long> spending) {
        // Both records receive the same amounts, so the total stays equal to the sum over
        // products.
        purchases.computeIfAbsent(new Key(shop, product, player), ignored -> new ShopPurchaseStats())
            .add(quantity, spending);
        shopTotals.computeIfAbsent(new Key(shop, "", player), ignored -> new ShopPurchaseStats())
            .add(quantity, spending);
        m_77762_();
    }

    @Override
    public @NotNull CompoundTag m_7176_(CompoundTag data) {
        var clocks = new ListTag();
        refreshes.forEach((id, state) -> {
            var tag = state.save();
            tag.m_128359_("shop", id);
            clocks.add(tag);
        });
        data.m_128365_("refreshes", clocks);
        var values = new ListTag();
        stocks.forEach((key, state) -> {
            var tag = key(key);
            tag.m_128365_("state", state.save());
            values.add(tag);
        });
        data.m_128365_("stocks", values);
        var bought = new ListTag();
        purchases.forEach((key, state) -> {
            var tag = key(key);
            tag.m_128365_("state", state.save());
            bought.add(tag);
        });
        data.m_128365_("purchases", bought);
        return data;
    }
}
