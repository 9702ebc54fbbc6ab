/*
 * Holds one player's remaining stock for a product and the refresh cycle it was last brought up
 * to. refresh applies restocks owed for passed cycles, replenish adds one restock step on demand,
 * and canTake and take check and apply purchases. Unlimited stock is never reduced.
 */
package net.evvavo.shels_quest_book.shop.stock;

import net.minecraft.nbt.CompoundTag;
import net.evvavo.shels_quest_book.shop.definition.ShopStock;

public class ShopStockState {
    private long remaining;
    private long cycle;

    public ShopStockState(ShopStock config, long cycle) {
        this.remaining = config.initial();
        this.cycle = cycle;
    }

    private ShopStockState() {
    }

    public long remaining() {
        return remaining;
    }

    public long cycle() {
        return cycle;
    }

    public void setRemaining(ShopStock config, long value) {
        // Accepts only finite stock with a value from 0 to capacity inclusive; anything else
        // throws.
        if (!config.unlimited() && value >= 0L && value <= config.capacity()) {
            remaining = value;
            return;
        }
        throw new IllegalArgumentException("库存必须在 0～容量之间");
    }

    public boolean replenish(ShopStock config) {
        // Adds one restock step capped at capacity, e.g. capacity 10, remaining 8 and
        // restockAmount 4 add 2; returns false when nothing is added.
        if (config.unlimited() || config.restockAmount() == 0L || remaining >= config.capacity())
            return false;
        remaining += Math.min(config.capacity() - remaining, config.restockAmount());
        return true;
    }

    public void refresh(ShopStock config, long currentCycle) {
        // Clamping first keeps remaining within a capacity that may have been lowered.
        remaining = Math.min(remaining, config.capacity());
        var intervals = Math.max(0L, currentCycle - cycle);
        // cycle never moves backwards, so an older currentCycle neither restocks nor rewinds.
        cycle = Math.max(cycle, currentCycle);
        if (config.unlimited() || config.restockAmount() == 0L || intervals == 0L) return;
        var missing = config.capacity() - remaining;
        // Ceiling division gives the cycles needed to fill up: capacity 10, remaining 3,
        // restockAmount 4 and 5 passed cycles give missing 7, usefulIntervals 2 and add 7 to reach
        // 10.
        var usefulIntervals = Math.min(intervals,
            (missing + config.restockAmount() - 1L) / config.restockAmount());
        remaining += Math.min(missing, usefulIntervals * config.restockAmount());
    }

    public boolean canTake(ShopStock config, long quantity) {
        // Quantity must be positive; unlimited stock accepts any positive amount.
        return quantity > 0L && (config.unlimited() || remaining >= quantity);
    }

    public void take(ShopStock config, long quantity) {
        if (!canTake(config, quantity)) throw new IllegalArgumentException("库存不足");
        if (config.unlimited()) return;
        remaining -= quantity;
    }

    public CompoundTag save() {
        var data = new CompoundTag();
        data.m_128356_("remaining", remaining);
        data.m_128356_("cycle", cycle);
        return data;
    }

    public static ShopStockState load(CompoundTag data) {
        var result = new ShopStockState();
        result.remaining = Math.max(0L, data.m_128454_("remaining"));
        result.cycle = Math.max(0L, data.m_128454_("cycle"));
        return result;
    }
}
