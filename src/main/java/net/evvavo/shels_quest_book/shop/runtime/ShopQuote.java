/*
 * Describes how one price or output value is settled. Its kind selects inventory items, experience
 * points, experience levels, a named data balance, or nothing. Factory methods build each kind,
 * write and read carry a quote over a FriendlyByteBuf in a fixed field order, and apply adds the
 * scaled amount to a ShopTradePlan as either a payment or a grant.
 */
package net.evvavo.shels_quest_book.shop.runtime;

import net.minecraft.network.FriendlyByteBuf;
import net.evvavo.shels_quest_book.shop.trade.ShopTradePlan;

public record ShopQuote(ShopQuote.Kind kind, String account, long balance, boolean exact) {

    /**
     * exact only changes behaviour for ITEM; every other factory sets it to false.
     */
    public static ShopQuote item(boolean exact) {
        return new ShopQuote(Kind.ITEM, "", 0, exact);
    }

    public static ShopQuote experience(boolean levels) {
        return new ShopQuote(levels ? Kind.LEVELS : Kind.POINTS, "", 0, false);
    }

    public static ShopQuote data(String id, long balance) {
        return new ShopQuote(Kind.DATA, id, balance, false);
    }

    public static ShopQuote custom() {
        return new ShopQuote(Kind.CUSTOM, "", 0, false);
    }

    public static void write(FriendlyByteBuf b, ShopQuote value) {
        // read must consume the fields in this same order: kind, account (at most 256), balance,
        // exact.
        b.m_130068_(value.kind);
        b.m_130072_(value.account, 256);
        b.writeLong(value.balance);
        b.writeBoolean(value.exact);
    }

    public static ShopQuote read(FriendlyByteBuf b) {
        return new ShopQuote(
                b.m_130066_(Kind.class),
                b.m_130136_(256),
                b.readLong(),
                b.readBoolean()
        );
    }

    /**
     * Sort key for costs: exact item 0, loose item 1, every other kind 2, so stricter item matches
     * are settled first.
     */
    public int priority() {
        return kind == Kind.ITEM ? (exact ? 0 : 1) : 2;
    }

    public void apply(ShopTradePlan plan,
                      ShopView.Value value,
                      int quantity,
                      boolean payment) {

        // multiplyExact throws ArithmeticException on overflow; amount 5 with quantity 3 gives 15,
        // and delta becomes -15 when paying.
        long amount = Math.multiplyExact(value.amount(), quantity);
        long delta = payment ? -amount : amount;

        switch (kind) {
            case ITEM -> {
                if (payment)
                    plan.inventory().take(value.icon(), amount, exact);
                else
                    plan.inventory().give(value.icon(), amount);
            }
            case POINTS, LEVELS -> plan.experience(
                    delta,
                    kind == Kind.LEVELS
            );
            // Passes the balance captured in this quote, a setter that discards its argument,
            // Long.MAX_VALUE and the signed delta.
            case DATA -> plan.balance(
                    account,
                    () -> balance,
                    ignored -> {
                    },
                    Long.MAX_VALUE,
                    delta
            );
            // CUSTOM adds nothing to the plan here.
            case CUSTOM -> {
            }
        }
    }

    public enum Kind {
        ITEM, POINTS, LEVELS, DATA, CUSTOM
    }
}
