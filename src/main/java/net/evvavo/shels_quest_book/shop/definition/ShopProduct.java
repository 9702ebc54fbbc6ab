/*
 * Holds one shop product, the costs paid for a list of outputs, and converts it from and to Gson
 * JSON. fromJson fills absent conditions with Condition.ALWAYS and an absent category with an
 * empty string, and the compact constructor copies the lists and enforces the size limits.
 * discount picks the best applicable percent, and displayTitle falls back to the outputs' names
 * when the title is blank.
 */
package net.evvavo.shels_quest_book.shop.definition;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.stream.StreamSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;

/**
 * 商品只描述“用什么兑换什么”，以及库存、显示和购买条件、分类与折扣。
 */
public record ShopProduct(String id, String title, List<ShopValue> costs, List<ShopValue> outputs,
        ShopStock stock, Condition visible, Condition purchasable, String category,
        List<ShopDiscount> discounts) {

    public ShopProduct(String id, String title, List<ShopValue> costs, List<ShopValue> outputs,
            ShopStock stock, Condition visible, Condition purchasable, String category) {
        // The shorter forms fill in an empty discount list and, in the next one, an empty
        // category, so both still pass the canonical constructor's checks.
        this(id, title, costs, outputs, stock, visible, purchasable, category, List.of());
    }

    public ShopProduct(String id, String title, List<ShopValue> costs, List<ShopValue> outputs,
            ShopStock stock, Condition visible, Condition purchasable) {
        this(id, title, costs, outputs, stock, visible, purchasable, "");
    }

    public ShopProduct {
        ShopJson.localId(id);
        Objects.requireNonNull(title);
        // The lists are copied before the size check, so the check and the record see the same
        // unmodifiable snapshot; List.copyOf also throws on a null list or a null element.
        costs = List.copyOf(costs);
        outputs = List.copyOf(outputs);
        Objects.requireNonNull(stock);
        Objects.requireNonNull(visible);
        Objects.requireNonNull(purchasable);
        // Each side needs 1 to 32 entries; values() already caps JSON input at 32 but lets an
        // empty array through, and that is rejected here.
        if (costs.isEmpty() || outputs.isEmpty() || costs.size() > 32 || outputs.size() > 32) {
            throw new IllegalArgumentException("商品支付项和产出项必须各有 1～32 项");
        }
        if (title.length() > 4096) {
            throw new IllegalArgumentException("商品翻译键无效");
        }
        Objects.requireNonNull(category);
        // An empty category means no category; any other value goes through the same
        // ShopJson.localId call as the id.
        if (!category.isEmpty()) ShopJson.localId(category);
        discounts = List.copyOf(discounts);
        if (discounts.size() > 32) throw new IllegalArgumentException("商品折扣最多 32 条");
    }

    public static ShopProduct fromJson(JsonObject json) {
        return new ShopProduct(ShopJson.text(json, "id", ""), ShopJson.text(json, "title", ""),
                values(json, "costs"), values(json, "outputs"),
                ShopStock.fromJson(ShopJson.object(json, "stock")),
                json.has("visible") ? ConditionTypes.parse(json.get("visible")) : Condition.ALWAYS,
                json.has("purchasable")
                        ? ConditionTypes.parse(json.get("purchasable")) : Condition.ALWAYS,
                ShopJson.text(json, "category", ""),
                ShopJson.rules(json, "discounts", ShopDiscount::fromJson)
        );
    }

    /**
     * Returns the largest percent among discounts whose condition passes, or 0 if none does. A
     * condition is tested only when its percent beats the current best, so with 10 (passes), 25
     * (fails) and 15 (passes) the result is 15, and a later 5 is never tested.
     */
    public int discount(ConditionContext context) {
        int best = 0;
        for (ShopDiscount discount : discounts) {
            if (discount.percent() > best && discount.condition().test(context)) best = discount.percent();
        }
        return best;
    }

    private static List<ShopValue> values(JsonObject json, String key) {
        // Rejects a missing key, a non-array value or more than 32 entries; each element must also
        // be a JSON object, because getAsJsonObject throws otherwise.
        if (!json.has(key) || !json.get(key).isJsonArray() || json.getAsJsonArray(key).size() > 32) {
            throw new IllegalArgumentException(key + " 必须为不超过 32 项的列表");
        }
        JsonArray values = json.getAsJsonArray(key);
        return StreamSupport.stream(values.spliterator(), false)
                .map(v -> ShopValue.fromJson(v.getAsJsonObject())).toList();
    }

    public Component displayTitle() {
        return title.isBlank() ? defaultTitle(outputs.stream()
                .map(output -> ShopValueTypes.get(output.type()).name(output)).toList())
                : Component.m_237115_(title);
    }

    public static Component defaultTitle(List<Component> outputs) {
        MutableComponent combined = Component.m_237119_();
        for (Component output : outputs) {
            if (!combined.m_7360_().isEmpty()) combined.m_130946_(", ");
            combined.m_7220_(output);
        }
        return combined;
    }

    public JsonObject json() {
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("title", title);
        // Category and discounts are written only when non-empty, and fromJson reads a missing
        // category back as empty; visible and purchasable are always written, even when they are
        // ALWAYS.
        if (!category.isEmpty()) result.addProperty("category", category);
        JsonArray costItems = new JsonArray();
        costs.forEach(v -> costItems.add(v.json()));
        result.add("costs", costItems);
        JsonArray outputItems = new JsonArray();
        outputs.forEach(v -> outputItems.add(v.json()));
        result.add("outputs", outputItems);
        result.add("stock", stock.json());
        result.add("visible", visible.json());
        result.add("purchasable", purchasable.json());
        if (!discounts.isEmpty()) {
            JsonArray items = new JsonArray();
            discounts.forEach(discount -> items.add(discount.json()));
            result.add("discounts", items);
        }
        return result;
    }
}
