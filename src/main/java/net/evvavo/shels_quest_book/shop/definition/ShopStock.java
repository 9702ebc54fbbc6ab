/*
 * Holds a product's stock limits and restock amount and converts them from and to JSON, rejecting
 * the scope and restock keys.
 */
package net.evvavo.shels_quest_book.shop.definition;

import com.google.gson.JsonObject;

/**
 * 补货时间来自所属商店的 {@link ShopRefresh}，每次回补的数量由 restock_amount 指定。
 */
public record ShopStock(boolean unlimited, long initial, long capacity, long restockAmount) {

    public ShopStock {
        // Requires 0 ≤ initial ≤ capacity, 1 ≤ capacity ≤ Integer.MAX_VALUE and 0 ≤ restockAmount
        // ≤ Integer.MAX_VALUE, even when the stock is unlimited.
        if (initial < 0 || initial > capacity || capacity < 1 || capacity > Integer.MAX_VALUE
                || restockAmount < 0 || restockAmount > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("初始库存必须在 0～库存容量之间，容量至少为 1");
        }
    }

    public static ShopStock unlimitedStock() {
        // Relies on fromJson's defaults for an empty object: unlimited, initial 1, capacity 1,
        // restock 0.
        return fromJson(new JsonObject());
    }

    public static ShopStock fromJson(JsonObject json) {
        if (!json.has("scope") && !json.has("restock")) {
            return new ShopStock(ShopJson.bool(json, "unlimited", true),
                    ShopJson.number(json, "initial", 1L, 0L, Integer.MAX_VALUE),
                    ShopJson.number(json, "capacity", 1L, 1L, Integer.MAX_VALUE),
                    ShopJson.number(json, "restock_amount", 0L, 0L, Integer.MAX_VALUE));
        }
        throw new IllegalArgumentException(
                "商品库存不再支持 scope 或独立补货时间，请设置商店 refresh 和商品 restock_amount");
    }

    public JsonObject json() {
        JsonObject result = new JsonObject();
        result.addProperty("unlimited", unlimited);
        // Unlimited stock writes only the flag, so reading it back restores the defaults rather
        // than the stored numbers.
        if (!unlimited) {
            result.addProperty("initial", initial);
            result.addProperty("capacity", capacity);
            result.addProperty("restock_amount", restockAmount);
        }
        return result;
    }
}
