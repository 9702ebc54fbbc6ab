/*
 * Keeps a running total of units bought and, per payment key, the amount spent. Every addition
 * saturates at Long.MAX_VALUE instead of wrapping, and save and load move the data to and from a
 * CompoundTag.
 */
package net.evvavo.shels_quest_book.shop.stock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

class ShopPurchaseStats {
    private long quantity;
    private final Map<String, Long> spending = new HashMap<>();

    long quantity() {
        return quantity;
    }

    long spent(String payment) {
        return spending.getOrDefault(payment, 0L);
    }

    void add(long quantity, Map<String, Long> spending) {
        this.quantity = addTotal(this.quantity, quantity);
        // Each payment is merged into the existing entry, so new keys are created and repeated
        // keys accumulate.
        spending.forEach((key, value) -> this.spending.merge(key, value, ShopPurchaseStats::addTotal));
    }

    void add(ShopPurchaseStats other) {
        add(other.quantity, other.spending);
    }

    /**
     * For example, left = Long.MAX_VALUE - 5 and right = 10 gives Long.MAX_VALUE rather than a
     * negative sum.
     */
    private static long addTotal(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    CompoundTag save() {
        var result = new CompoundTag();
        result.m_128356_("quantity", quantity);
        var spent = new CompoundTag();
        spending.forEach(spent::m_128356_);
        result.m_128365_("spending", spent);
        return result;
    }

    static ShopPurchaseStats load(CompoundTag data) {
        var result = new ShopPurchaseStats();
        result.quantity = Math.max(0L, data.m_128454_("quantity"));
        var spent = data.m_128469_("spending");
        // Only entries of the long type with a positive amount are kept, so anything else reads
        // back as absent and spent returns 0 for it.
        for (var payment : spent.m_128431_()) {
            // 4 is the long tag type
            if (spent.m_128425_(payment, 4) && spent.m_128454_(payment) > 0L) {
                result.spending.put(payment, spent.m_128454_(payment));
            }
        }
        return result;
    }
}
