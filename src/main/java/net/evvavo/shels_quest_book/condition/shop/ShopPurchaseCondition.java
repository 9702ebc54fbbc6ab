/*
 * Passes when a player's running shop totals reach a threshold: either how much they bought from a
 * shop, or how much of one payment they spent there. The purchased and spent factories read the
 * config through read, and the constructor checks it. The payment field then decides the mode:
 * type(), test, writeParameters and editorParameters all branch on whether it is empty. At test
 * time the counts come from ShopSavedData for the player's server, keyed by m_20148_, shop and
 * product.
 */
package net.evvavo.shels_quest_book.condition.shop;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.shop.definition.ShopJson;
import net.evvavo.shels_quest_book.shop.stock.ShopSavedData;

public class ShopPurchaseCondition extends Condition {
    public static final String PURCHASED = "shels_quest_book:shop_purchased";
    public static final String SPENT = "shels_quest_book:shop_spent";
    private final String shop;
    /**
     * Kept as "" when absent and passed as-is to the saved-data lookups; it is only run through
     * ShopJson.localId when non-empty.
     */
    private final String product;
    /**
     * Empty selects purchase-count mode (PURCHASED); any other value selects spent mode (SPENT)
     * and is the payment key summed.
     */
    private final String payment;
    private final long minimum;

    public ShopPurchaseCondition(String shop, String product, long minimum) { this(shop, product, "", minimum); }
    public ShopPurchaseCondition(String shop, String product, String payment, long minimum) {
        requireId(shop); if (!product.isEmpty()) ShopJson.localId(product); if (!payment.isEmpty()) requireId(payment);
        // Zero or negative thresholds are rejected here as well as in read, so directly built
        // conditions obey the same range.
        if (minimum < 1L) throw new IllegalArgumentException("累计购买条件的阈值必须大于 0");
        this.shop = shop; this.product = product; this.payment = payment; this.minimum = minimum;
    }
    /**
     * Purchase mode never reads a payment and passes "", so type() reports PURCHASED.
     */
    public static ShopPurchaseCondition purchased(ConditionConfig config) { config.fields("shop","product","minimum"); return read(config, ""); }
    public static ShopPurchaseCondition spent(ConditionConfig config) { config.fields("shop","product","payment","minimum"); return read(config, config.text("payment")); }
    private static ShopPurchaseCondition read(ConditionConfig config, String payment) {
        JsonObject data = config.data();
        // Product defaults to "" and minimum to 1, with minimum bounded to 1 through
        // Long.MAX_VALUE.
        return new ShopPurchaseCondition(config.text("shop"), ShopJson.text(data, "product", ""), payment, ShopJson.number(data, "minimum", 1L, 1L, Long.MAX_VALUE));
    }

    @Override public String type() { return payment.isEmpty() ? PURCHASED : SPENT; }
    @Override public boolean test(ConditionContext context) {
        // Without a player there is nothing to look up, so the condition fails instead of
        // throwing.
        ServerPlayer player = context.player(); if (player == null) return false;
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        long actual = payment.isEmpty() ? data.purchased(player.m_20148_(), shop, product) : data.spent(player.m_20148_(), shop, product, payment);
        // The threshold is inclusive: with minimum 3, a recorded total of 3 passes and 2 fails.
        return actual >= minimum;
    }
    @Override protected JsonObject writeParameters() {
        JsonObject data = new JsonObject(); data.addProperty("shop", shop);
        // Empty product and payment are left out, and read restores them as "", so a written
        // condition reads back in the same mode.
        if (!product.isEmpty()) data.addProperty("product", product); if (!payment.isEmpty()) data.addProperty("payment", payment);
        data.addProperty("minimum", minimum); return data;
    }
    @Override public List<AuthoringParameter> editorParameters() {
        var values = new ArrayList<AuthoringParameter>();
        values.add(AuthoringParameter.parameter("shop", "example:shop").requiredValue().label("shop.shels_quest_book.action.shop").suggestions("shels_quest_book:shop_targets"));
        values.add(AuthoringParameter.parameter("product", "").label("quest.shels_quest_book.author.field.shop_product")
            .tooltip("shop.shels_quest_book.condition.product_hint").suggestions("shels_quest_book:shop_product_targets"));
        // Only spent-mode conditions show a payment row, so the editor for a purchase condition
        // offers no payment field.
        if (!payment.isEmpty()) values.add(AuthoringParameter.parameter("payment", "shels_quest_book:currency").requiredValue()
            .label("shop.shels_quest_book.condition.payment").tooltip("shop.shels_quest_book.condition.payment_hint").suggestions("shels_quest_book:shop_payment_keys"));
        // The default is an Integer 1, while the stored minimum is a long.
        values.add(AuthoringParameter.parameter("minimum", Integer.valueOf(1)).requiredValue().label("shop.shels_quest_book.condition.minimum"));
        return List.copyOf(values);
    }
}
