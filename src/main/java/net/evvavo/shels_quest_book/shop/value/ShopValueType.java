/*
 * Base for every kind of value a shop can charge or hand out. Subclasses must validate, name and
 * prepare a value, and may override the defaults below: an empty icon, no texture, a custom quote,
 * the type as spending key, no hints and payment priority 2.
 */
package net.evvavo.shels_quest_book.shop.value;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;
import net.evvavo.shels_quest_book.shop.runtime.ShopQuote;
import net.evvavo.shels_quest_book.shop.trade.ShopTradePlan;

/** 价格和收益通过同一接口校验、显示并登记到交易计划；支付与产出由 payment 参数区分。 */
public abstract class ShopValueType implements AuthoringContent {

    public abstract void validate(ShopValue value);

    public abstract Component name(ShopValue value);

    /** 把该价值的支付或产出登记到交易计划中。 */
    public abstract void prepare(ShopTradePlan plan, ShopValue value, long amount, boolean payment);

    public ItemStack icon(ShopValue value) {
        return ItemStack.f_41583_;
    }

    /** 默认没有纹理图标。 */
    public ResourceLocation iconTexture(ShopValue value) {
        return null;
    }

    /** 发送给客户端的报价数据。 */
    public ShopQuote clientQuote(ServerPlayer player, ShopValue value) {
        return ShopQuote.custom();
    }

    /**
     * 购买记录中汇总花销所用的键，默认为价值类型。
     */
    public String spendingKey(ShopValue value) {
        return value.type();
    }

    /** 附加给界面的说明文本，默认为空。 */
    public List<Component> hints(ShopValue value, boolean payment) {
        return List.of();
    }

    /**
     * 支付项的排序优先级。
     */
    public int paymentPriority(ShopValue value) {
        // Item values return 0 for exact and 1 for loose matching, so types that keep this default
        // sort after both.
        return 2;
    }
}
