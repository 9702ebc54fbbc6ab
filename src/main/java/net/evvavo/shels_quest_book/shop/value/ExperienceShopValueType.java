/*
 * Treats experience as a price or a product, counted in points or in levels as the unit field
 * chooses. Each method reads that field with POINTS as the default, and prepare passes a signed
 * amount and a levels flag to the trade plan.
 */
package net.evvavo.shels_quest_book.shop.value;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.shop.definition.ShopJson;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;
import net.evvavo.shels_quest_book.shop.runtime.ShopQuote;
import net.evvavo.shels_quest_book.shop.trade.ShopTradePlan;

public class ExperienceShopValueType extends ShopValueType {

    public enum Unit { POINTS, LEVELS }

    /** 点数与等级分别记账。 */
    @Override
    public String spendingKey(ShopValue value) {
        // The key separates spending by unit: a value with unit levels records under its type plus
        // /levels, and one with no unit under /points, so the two are never summed together.
        return value.type() + "/" + ShopJson.enumeration(value.data(), "unit", Unit.POINTS)
                .name().toLowerCase(Locale.ROOT);
    }

    @Override
    public ItemStack icon(ShopValue value) {
        // 经验瓶作为图标；具体数量由价格数字表示。
        return new ItemStack(Items.f_42612_);
    }

    @Override
    public ShopQuote clientQuote(ServerPlayer player, ShopValue value) {
        // The flag sent is true only for LEVELS.
        return ShopQuote.experience(ShopJson.enumeration(value.data(), "unit", Unit.POINTS) == Unit.LEVELS);
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringParameter.parameter("unit", Unit.POINTS.name().toLowerCase(java.util.Locale.ROOT))
                .label("shop.shels_quest_book.editor.field.unit")
                .choices(new AuthoringParameter.Choice(Unit.POINTS.name().toLowerCase(java.util.Locale.ROOT),
                                "quest.shels_quest_book.author.value.points"),
                        new AuthoringParameter.Choice(Unit.LEVELS.name().toLowerCase(java.util.Locale.ROOT),
                                "quest.shels_quest_book.author.value.levels")));
    }

    @Override
    public void validate(ShopValue value) {
        // Validation only reads unit through the same ShopJson.enumeration call the other methods
        // use, so it accepts exactly what that call accepts.
        ShopJson.enumeration(value.data(), "unit", Unit.POINTS);
    }

    @Override
    public Component name(ShopValue value) {
        // Any unit other than LEVELS, including the default, picks the points translation key.
        return Component.m_237115_("shop.shels_quest_book.value."
                + (ShopJson.enumeration(value.data(), "unit", Unit.POINTS) == Unit.LEVELS ? "levels" : "points"));
    }

    @Override
    public void prepare(ShopTradePlan plan, ShopValue value, long amount, boolean payment) {
        // 支付传负数，产出传正数。
        plan.experience(payment ? -amount : amount, ShopJson.enumeration(value.data(), "unit", Unit.POINTS) == Unit.LEVELS);
    }
}
