/*
 * A percentage discount paired with a condition, plus a helper that applies a percentage to a list
 * of costs.
 */
package net.evvavo.shels_quest_book.shop.definition;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionTypes;

public record ShopDiscount(int percent, Condition condition) {
    public ShopDiscount {
        // The 1–99 range keeps a discount from being zero or making an item free.
        if (percent < 1 || percent > 99) throw new IllegalArgumentException("折扣百分比必须为 1～99");
        Objects.requireNonNull(condition);
    }

    public static ShopDiscount fromJson(JsonObject json) {
        // An absent percent falls back to 0, which the constructor rejects, so percent is
        // effectively required. An absent condition means ALWAYS.
        return new ShopDiscount((int) ShopJson.number(json, "percent", 0, 1, 99), json.has("condition") ? ConditionTypes.parse(json.get("condition")) : Condition.ALWAYS);
    }

    public JsonObject json() {
        JsonObject json = new JsonObject();
        json.addProperty("percent", percent);
        json.add("condition", condition.json());
        return json;
    }

    public static List<ShopValue> prices(List<ShopValue> costs, int percent) {
        // A percent of 0 returns the input list itself and means no discount.
        if (percent == 0) return costs;
        return costs.stream().map(value -> {
            // Discounted amount, rounded up
            long amount = (value.amount() * (100 - percent) + 99) / 100;
            return amount == value.amount() ? value : new ShopValue(value.type(), amount, value.data());
        }).toList();
    }
}
