/*
 * Lets the player's currency balance serve as a price or a product. prepare records a signed
 * change to that balance in the trade plan, and clientQuote sends the current balance under the
 * capability id string.
 */
package net.evvavo.shels_quest_book.shop.value;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.capability.currency.CurrencyCapability;
import net.evvavo.shels_quest_book.capability.currency.CurrencyData;
import net.evvavo.shels_quest_book.capability.currency.CurrencyManager;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;
import net.evvavo.shels_quest_book.shop.runtime.ShopQuote;
import net.evvavo.shels_quest_book.shop.trade.ShopTradePlan;

public class CurrencyShopValueType extends ShopValueType {

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of();
    }

    /**
     * Any data is accepted; currency values take no parameters, which matches the empty editor
     * list.
     */
    @Override
    public void validate(ShopValue value) {
    }

    @Override
    public Component name(ShopValue value) {
        return Component.m_237115_("shop.shels_quest_book.currency.generic");
    }

    /**
     * 向客户端报告玩家当前的货币余额。
     */
    @Override
    public ShopQuote clientQuote(ServerPlayer player, ShopValue value) {
        return ShopQuote.data(CurrencyCapability.CURRENCY.toString(),
                CurrencyManager.get(player).getCurrency());
    }

    @Override
    public void prepare(ShopTradePlan plan, ShopValue value, long amount, boolean payment) {
        CurrencyData currency = CurrencyManager.get(plan.player());
        // The delta is negated for payment, so paying 50 adds -50 and a reward of 50 adds +50. The
        // balance is read and written through the player's CurrencyData, and Long.MAX_VALUE goes
        // in as the fourth argument.
        plan.balance(CurrencyCapability.CURRENCY.toString(), currency::getCurrency,
                currency::setCurrency, Long.MAX_VALUE, payment ? -amount : amount);
    }
}
