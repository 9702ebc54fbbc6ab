/*
 * One exchange entry: a namespaced type, an amount and a private JSON copy of type-specific data.
 * fromJson also runs the registered type's validate on the result.
 */
package net.evvavo.shels_quest_book.shop.definition;

import com.google.gson.JsonObject;

import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;

/** 一个商品交换项：类型、数量和类型专属参数。 */
public record ShopValue(String type, long amount, JsonObject data) {

    public static final long MAX_AMOUNT = Integer.MAX_VALUE;

    public ShopValue {
        // A bare type gets the mod namespace, so "item" becomes "shels_quest_book:item", while
        // "minecraft:item" is kept as it is.
        type = type.contains(":") ? type : "shels_quest_book:" + type;
        Condition.requireId(type);
        if (amount < 1 || amount > MAX_AMOUNT) throw new IllegalArgumentException("交换数量必须为 1～2147483647");
        // The data is deep-copied on the way in and by data() on the way out, so callers cannot
        // change the stored object; its serialized form is capped at 32,767 characters.
        data = data.deepCopy();
        if (data.toString().length() > 32_767) throw new IllegalArgumentException("交换项参数过长");
    }

    public static ShopValue fromJson(JsonObject json) {
        ShopValue value = new ShopValue(ShopJson.text(json, "type", "item"),
                ShopJson.number(json, "amount", 1L, 1L, MAX_AMOUNT),
                ShopJson.object(json, "data"));
        ShopValueTypes.get(value.type()).validate(value);
        return value;
    }

    public JsonObject data() { return data.deepCopy(); }

    public JsonObject json() {
        JsonObject result = new JsonObject();
        result.addProperty("type", type);
        result.addProperty("amount", amount);
        result.add("data", data());
        return result;
    }
}
