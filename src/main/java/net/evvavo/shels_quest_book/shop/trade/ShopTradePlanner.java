/*
 * Turns a product and a batch size into staged changes on a ShopTradePlan, one value at a time.
 * Costs are sorted by each value type's paymentPriority and prepared as payments, then outputs are
 * prepared as receipts when asked. Each value's amount is multiplied by the batch size, and any
 * failure invalidates the plan before it propagates.
 */
package net.evvavo.shels_quest_book.shop.trade;

import java.util.Comparator;
import java.util.List;

import net.evvavo.shels_quest_book.shop.definition.ShopProduct;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;

public class ShopTradePlanner {

    /**
     * Batch sizes are limited to 1 through 999.
     */
    public static final int MAX_BATCH = 999;

    private ShopTradePlanner() {
    }

    public static void prepare(ShopTradePlan plan, ShopProduct product, int amount, boolean includeOutputs) {
        prepare(plan, product, product.costs(), amount, includeOutputs);
    }

    /**
     * Costs are passed separately from the product, so a caller can prepare a different cost list
     * against the same outputs.
     */
    static void prepare(ShopTradePlan plan, ShopProduct product, List<ShopValue> costs, int amount, boolean includeOutputs) {
        try {
            if (amount < 1 || amount > MAX_BATCH) throw new ShopTradeFailure(ShopTradeFailure.Reason.INVALID);
            var paymentOrder = costs.stream()
                    .sorted(Comparator.comparingInt(value -> ShopValueTypes.get(value.type()).paymentPriority(value)))
                    .toList();
            for (var cost : paymentOrder) prepare(plan, cost, amount, true);
            if (includeOutputs) {
                for (var output : product.outputs()) prepare(plan, output, amount, false);
            }
        } catch (RuntimeException exception) {
            plan.invalidate();
            throw exception;
        }
    }

    private static void prepare(ShopTradePlan plan, ShopValue value, int amount,
                                boolean payment) {
        long total;
        try {
            // For example, a value of 64 bought 999 times stages 63936; an overflowing product
            // fails with OVERFLOW.
            total = Math.multiplyExact(value.amount(), amount);
        } catch (ArithmeticException exception) {
            throw new ShopTradeFailure(ShopTradeFailure.Reason.OVERFLOW);
        }
        ShopValueTypes.get(value.type()).prepare(plan, value, total, payment);
    }
}
