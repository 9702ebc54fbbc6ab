/*
 * Unchecked exception raised by shop trade code, carrying a Reason that callers can read back; the
 * exception message is the reason's name.
 */
package net.evvavo.shels_quest_book.shop.trade;

public class ShopTradeFailure extends RuntimeException {

    private Reason reason;

    public ShopTradeFailure(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    /**
     * Keeps the underlying exception as the cause while still reporting a reason.
     */
    public ShopTradeFailure(Reason reason, Throwable cause) {
        super(reason.name(), cause);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }

    public enum Reason {
        OK,
        INVALID,
        MISSING_SHOP,
        MISSING_PRODUCT,
        HIDDEN,
        CONDITION,
        STOCK,
        ITEMS,
        BALANCE,
        SPACE,
        OVERFLOW,
        CHANGED,
        BUSY,
        ERROR,
        EXPIRED,
        RELOADED,
        PRICE_CHANGED
    }
}
