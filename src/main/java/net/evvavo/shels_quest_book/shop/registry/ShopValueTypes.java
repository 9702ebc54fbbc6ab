/*
 * Registry of named shop value types, seeded in a static block with item, experience and currency
 * entries. register validates the id and copies the type's editor parameters into AuthoringSchemas
 * under SHOP_VALUE before storing the type. get resolves a bare id into the shels_quest_book
 * namespace before it looks the id up.
 */
package net.evvavo.shels_quest_book.shop.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.shop.value.CurrencyShopValueType;
import net.evvavo.shels_quest_book.shop.value.ExperienceShopValueType;
import net.evvavo.shels_quest_book.shop.value.ItemShopValueType;
import net.evvavo.shels_quest_book.shop.value.ShopValueType;

public class ShopValueTypes {

    private static final Map<String, ShopValueType> types = new LinkedHashMap<>();

    static {
        register("shels_quest_book:item", new ItemShopValueType());
        register("shels_quest_book:experience", new ExperienceShopValueType());
        register("shels_quest_book:currency", new CurrencyShopValueType());
    }

    private ShopValueTypes() {
    }

    public static synchronized void register(String id, ShopValueType type) {
        Condition.requireId(id);
        Objects.requireNonNull(type);
        // Copied before the duplicate check, so a type whose editorParameters throws is rejected
        // before anything is registered.
        List<AuthoringParameter> authoringParameters = List.copyOf(type.editorParameters());
        if(types.containsKey(id))
            throw new IllegalArgumentException("交换类型重复：" + id);
        // Schema registration comes before the map put, so if it throws, the type is not stored.
        AuthoringSchemas.register(AuthoringSchemas.Kind.SHOP_VALUE, id, authoringParameters);
        types.put(id, type);
    }

    public static ShopValueType get(String id) {
        // An id without a colon gets the mod namespace: "item" looks up "shels_quest_book:item",
        // while "other:item" is used as given.
        String key = id.contains(":") ? id : "shels_quest_book:" + id;
        ShopValueType type = types.get(key);
        if(type == null)
            throw new IllegalArgumentException("未注册的交换类型：" + id);
        return type;
    }

    public static synchronized List<String> ids() {
        // Returns a sorted copy, so the result does not follow registration order.
        return types.keySet().stream().sorted().toList();
    }
}
