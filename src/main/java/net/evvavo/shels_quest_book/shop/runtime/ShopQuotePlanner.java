/*
 * Answers questions about a shop product against a target snapshot: how much of a value it owns,
 * which costs fall short and by how much, whether a given quantity would trade, and the largest
 * quantity that would. preview builds a throwaway ShopTradePlan, applies the costs in priority
 * order and optionally the outputs, and turns a thrown ShopTradeFailure or overflow into a reason.
 * maximum runs preview inside a binary search. Quantities are capped at 999 and, when stock is
 * non-negative, by stock.
 */
package net.evvavo.shels_quest_book.shop.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.OptionalLong;

import net.minecraft.world.item.ItemStack;
import net.evvavo.shels_quest_book.shop.trade.ShopExperience;
import net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure;
import net.evvavo.shels_quest_book.shop.trade.ShopTradeInventory;
import net.evvavo.shels_quest_book.shop.trade.ShopTradePlan;

public class ShopQuotePlanner {

    private ShopQuotePlanner() {
    }

    /**
     * DATA answers from the balance carried in the quote even without a target. Other kinds need a
     * target; CUSTOM gives empty, and so does a failure or overflow while reading.
     */
    public static java.util.OptionalLong owned(ShopTradePlan.Target target,
                                               ShopView.Value value) {
        ShopQuote quote = value.quote();

        if(quote.kind() == ShopQuote.Kind.DATA)
            return java.util.OptionalLong.of(quote.balance());
        if(target == null)
            return java.util.OptionalLong.empty();

        try {
            return switch (quote.kind()) {
                // Sums m_41613_ over matching stacks; the quote's exact flag chooses which of the
                // two item comparisons decides a match.
                case ITEM -> java.util.OptionalLong.of(
                        target.inventory()
                                .stream()
                                .filter(stack -> !stack.m_41619_() && (quote.exact()
                                        ? ItemStack.m_150942_(stack,
                                                value.icon())
                                        : stack.m_150930_(
                                                value.icon().m_41720_())))
                                .mapToLong(ItemStack::m_41613_)
                                .sum()
                );
                case POINTS -> java.util.OptionalLong.of(
                        target.experience().points()
                );
                case LEVELS -> java.util.OptionalLong.of(
                        target.experience().level()
                );
                default -> java.util.OptionalLong.empty();
            };
        } catch(ShopTradeFailure | ArithmeticException failed) {
            return java.util.OptionalLong.empty();
        }
    }

    /**
     * Empty when there is no target or product or the quantity is below 1; a failure partway
     * returns only the shortages found before it.
     */
    public static List<Shortage> shortages(ShopTradePlan.Target target,
                                           ShopView.Product product,
                                           int quantity) {
        if(target == null || product == null || quantity < 1)
            return List.of();

        ArrayList<Shortage> result = new ArrayList<>();

        try {
            collectShortages(target, product, quantity, result);
        } catch(ShopTradeFailure | ArithmeticException ignored) {
        }

        return List.copyOf(result);
    }

    private static void collectShortages(ShopTradePlan.Target target,
                                         ShopView.Product product,
                                         int quantity,
                                         List<Shortage> result) {

        // Earlier costs draw down this local inventory, experience and balance map, so two costs
        // on the same resource are not both counted as covered.
        ShopTradeInventory inventory =
                new ShopTradeInventory(target.inventory());

        ShopExperience experience =
                target.experience();

        HashMap<String, Long> balances =
                new HashMap<>();

        // Exact item costs go first, so a loose item cost does not claim stacks that an exact cost
        // needs.
        List<ShopView.Value> costs =
                product.prices()
                        .stream()
                        .sorted(Comparator.comparingInt(
                                value -> value.quote().priority()
                        ))
                        .toList();

        for(ShopView.Value value : costs) {

            long needed =
                    Math.multiplyExact(
                            value.amount(),
                            quantity
                    );

            // Starting have at needed means a CUSTOM cost never reports a shortage.
            long have = needed;

            ShopQuote quote = value.quote();

            switch (quote.kind()) {

                case ITEM -> {
                    have = inventory.count(
                            value.icon(),
                            quote.exact()
                    );

                    // Takes min(have, needed): with 3 present and 5 needed it takes 3, and 2 is
                    // reported missing.
                    if(have > 0)
                        inventory.take(
                                value.icon(),
                                Math.min(have, needed),
                                quote.exact()
                        );
                }

                case POINTS, LEVELS -> {
                    boolean levels =
                            quote.kind() == ShopQuote.Kind.LEVELS;

                    have = levels
                            ? experience.level()
                            : experience.points();

                    // Deducts min(have, needed): with 10 levels and 4 needed, 6 remain for a later
                    // level cost.
                    experience =
                            experience.change(
                                    -Math.min(have, needed),
                                    levels
                            );
                }

                case DATA -> {
                    // First use of an account seeds it from the quote's balance, and later costs
                    // see the remainder: balance 100 with two costs of 60 leaves 40, then reports
                    // 20 missing.
                    have = balances.computeIfAbsent(
                            quote.account(),
                            ignored -> quote.balance()
                    );

                    balances.put(
                            quote.account(),
                            Math.max(0, have - needed)
                    );
                }

                case CUSTOM -> {
                }
            }

            if(have < needed)
                result.add(
                        new Shortage(
                                value,
                                needed - have
                        )
                );
        }
    }

    /**
     * Starts at 999 and narrows to stock when stock is non-negative; stock 12 gives 12, while a
     * negative stock leaves 999.
     */
    public static int upper(ShopView.Product product) {
        long upper = 999;

        if(product.stock() >= 0)
            upper = Math.min(upper, product.stock());

        return (int) Math.max(0, upper);
    }

    /**
     * Checks run in order: missing product, availability, quantity range 1 to 999, stock, then a
     * simulated trade only when there is a target; a null target passes once the earlier checks
     * pass.
     */
    public static ShopTradeFailure.Reason preview(
            ShopTradePlan.Target target,
            ShopView.Product product,
            int quantity,
            boolean outputs
    ) {
        if(product == null)
            return ShopTradeFailure.Reason.MISSING_PRODUCT;

        if(product.availability() != ShopTradeFailure.Reason.OK)
            return product.availability();

        if(quantity < 1 || quantity > 999)
            return ShopTradeFailure.Reason.INVALID;

        if(product.stock() >= 0 && quantity > product.stock())
            return ShopTradeFailure.Reason.STOCK;

        if(target == null)
            return ShopTradeFailure.Reason.OK;

        try {
            // The plan is thrown away; only whether applying the values throws matters.
            ShopTradePlan plan =
                    new ShopTradePlan(target);

            List<ShopView.Value> costs =
                    product.prices()
                            .stream()
                            .sorted(Comparator.comparingInt(
                                    value -> value.quote().priority()
                            ))
                            .toList();

            for(ShopView.Value value : costs)
                value.quote().apply(
                        plan,
                        value,
                        quantity,
                        true
                );

            // Outputs are applied after every payment, so a failure here reflects the state after
            // paying.
            if(outputs) {
                for(ShopView.Value value : product.outputs())
                    value.quote().apply(
                            plan,
                            value,
                            quantity,
                            false
                    );
            }

            return ShopTradeFailure.Reason.OK;

        } catch(ShopTradeFailure failed) {
            return failed.reason();
        } catch(ArithmeticException failed) {
            return ShopTradeFailure.Reason.OVERFLOW;
        }
    }

    public static int maximum(
            ShopTradePlan.Target target,
            ShopView.Product product
    ) {
        if(product == null || !product.tradable())
            return 0;

        int low = 0;
        int high = upper(product);

        // Binary search on the payments alone, then step down until the outputs fit as well
        while(low < high) {

            // mid rounds up so that low = mid always moves; with low 0 and high 1 it tests 1
            // instead of repeating 0. The search relies on payment success being monotonic, so
            // that any quantity below a payable one is also payable.
            int mid =
                    low + (high - low + 1) / 2;

            if(preview(
                    target,
                    product,
                    mid,
                    false
            ) == ShopTradeFailure.Reason.OK) {

                low = mid;
            } else {
                high = mid - 1;
            }
        }

        // Each step down reruns the full preview with outputs; the loop stops at 0 if no quantity
        // fits.
        while(low > 0
                && preview(
                target,
                product,
                low,
                true
        ) != ShopTradeFailure.Reason.OK) {

            low--;
        }

        return low;
    }

    /**
     * missing is needed minus have for one cost, measured after earlier costs drew down shared
     * resources.
     */
    public record Shortage(ShopView.Value value,
                           long missing) {
    }
}
