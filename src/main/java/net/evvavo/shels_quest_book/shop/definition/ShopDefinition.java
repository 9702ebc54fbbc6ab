/*
 * Immutable record for one shop: title key, products, refresh settings, categories, an optional
 * default skin and conditional skin themes. Every constructor path ends in the compact
 * constructor, which copies the lists and checks limits, uniqueness and the conditions and values
 * of each product. fromJson parses the definition JSON into this record, and json() writes it back
 * out in the same field layout. skinFor picks the skin for a given condition context at runtime.
 */
package net.evvavo.shels_quest_book.shop.definition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;

public record ShopDefinition(String id, String title, List<ShopProduct> products, ShopRefresh refresh, List<Category> categories, ResourceLocation skin, List<ShopTheme> themes) {
    /**
     * Builds a shop with no default skin and no themes.
     */
    public ShopDefinition(String id, String title, List<ShopProduct> products, ShopRefresh refresh, List<Category> categories) {
        this(id, title, products, refresh, categories, null, List.of());
    }

    /**
     * Builds a shop with refresh disabled and no categories.
     */
    public ShopDefinition(String id, String title, List<ShopProduct> products) {
        this(id, title, products, ShopRefresh.disabled(), List.of());
    }

    /**
     * List.copyOf makes the lists unmodifiable. Category ids are gathered before the products are
     * checked, so each product's category can be looked up.
     */
    public ShopDefinition {
        Condition.requireId(id);
        products = List.copyOf(products);
        Objects.requireNonNull(refresh);
        categories = List.copyOf(categories);
        if (skin != null) ShopTheme.validateSkin(skin);
        themes = List.copyOf(themes);
        // Limits: 32 themes, 64 categories, 256 products.
        if (themes.size() > 32) throw new IllegalArgumentException("商店条件材质最多 32 条");
        themes.forEach(theme -> theme.condition().validate());
        if (categories.size() > 64) throw new IllegalArgumentException("商品分类最多 64 项");
        HashSet<String> categoryIds = new HashSet<>();
        for (Category category : categories)
            if (!categoryIds.add(category.id())) throw new IllegalArgumentException("重复的商品分类：" + category.id());
        if (title == null || title.isBlank() || title.length() > 4096)
            throw new IllegalArgumentException("商店标题翻译键无效");
        if (products.size() > 256) throw new IllegalArgumentException("每个商店最多包含 256 种商品");
        HashSet<String> ids = new HashSet<>();
        for (ShopProduct product : products) {
            // An empty category means the product is uncategorized. Any other value must name a
            // declared category.
            if (!product.category().isEmpty() && !categoryIds.contains(product.category()))
                throw new IllegalArgumentException("商品分类不存在：" + product.category());
            // Product ids must be unique within the shop.
            if (!ids.add(product.id())) throw new IllegalArgumentException("商品 ID 重复：" + product.id());
            product.visible().validate();
            product.purchasable().validate();
            product.discounts().forEach(discount -> discount.condition().validate());
            // Each cost and output is checked by the handler that ShopValueTypes returns for its
            // type.
            product.costs().forEach(value -> ShopValueTypes.get(value.type()).validate(value));
            product.outputs().forEach(value -> ShopValueTypes.get(value.type()).validate(value));
        }
    }

    /**
     * The products array and its 256-item limit are checked before any product is parsed.
     * Categories are optional. A missing title becomes "", which the constructor then rejects. A
     * blank skin becomes null, and themes are limited to 32 by ShopJson.rules.
     */
    public static ShopDefinition fromJson(String id, JsonObject data) {
        if (!data.has("products") || !data.get("products").isJsonArray() || data.getAsJsonArray("products").size() > 256)
            throw new IllegalArgumentException("products 必须为最多 256 项的商品列表");
        List<ShopProduct> products = StreamSupport.stream(data.getAsJsonArray("products").spliterator(), false).map(item -> ShopProduct.fromJson(item.getAsJsonObject())).toList();
        ArrayList<Category> categories = new ArrayList<>();
        if (data.has("categories")) {
            if (!data.get("categories").isJsonArray() || data.getAsJsonArray("categories").size() > 64)
                throw new IllegalArgumentException("categories 必须是最多 64 项的数组");
            for (JsonElement entry : data.getAsJsonArray("categories")) {
                JsonObject value = entry.getAsJsonObject();
                categories.add(new Category(ShopJson.text(value, "id", ""), ShopJson.text(value, "title", "")));
            }
        }
        String skin = ShopJson.text(data, "skin", "");
        return new ShopDefinition(id, ShopJson.text(data, "title", ""), products, ShopRefresh.fromJson(ShopJson.object(data, "refresh")), categories, skin.isBlank() ? null : ResourceLocation.parse(skin), ShopJson.rules(data, "themes", ShopTheme::fromJson));
    }

    public ResourceLocation skinFor(ConditionContext context) {
        // Themes are tried in list order and the first whose condition passes wins. Otherwise the
        // default skin is used, which may be null.
        for (ShopTheme theme : themes) if (theme.condition().test(context)) return theme.skin();
        return skin;
    }

    public ShopProduct product(String id) {
        // Linear search that returns null when no product has the id.
        return products.stream().filter(product -> product.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Categories and products are always written, even when empty. Skin and themes are written
     * only when set, matching what fromJson treats as optional.
     */
    public JsonObject json() {
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.add("refresh", refresh.json());
        if (skin != null) data.addProperty("skin", skin.toString());
        if (!themes.isEmpty()) {
            JsonArray rules = new JsonArray();
            themes.forEach(theme -> rules.add(theme.json()));
            data.add("themes", rules);
        }
        JsonArray groups = new JsonArray();
        for (Category category : categories) {
            JsonObject value = new JsonObject();
            value.addProperty("id", category.id());
            value.addProperty("title", category.title());
            groups.add(value);
        }
        data.add("categories", groups);
        JsonArray items = new JsonArray();
        products.forEach(product -> items.add(product.json()));
        data.add("products", items);
        return data;
    }

    /**
     * The id must pass ShopJson.localId, and the title key must be non-blank and at most 4096
     * characters.
     */
    public record Category(String id, String title) {
        public Category {
            ShopJson.localId(id);
            if (title == null || title.isBlank() || title.length() > 4096)
                throw new IllegalArgumentException("商品分类需要名称翻译键");
        }
    }
}
