/*
 * Pairs a skin id with the condition under which it applies, checking the skin path on
 * construction and converting from and to JSON.
 */
package net.evvavo.shels_quest_book.shop.definition;

import com.google.gson.JsonObject;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionTypes;

/** 商店主题由皮肤 id 和启用条件组成，皮肤 id 的路径需对应单个资源文件夹。 */
public record ShopTheme(ResourceLocation skin, Condition condition) {

    public ShopTheme {
        Objects.requireNonNull(skin);
        Objects.requireNonNull(condition);
        validateSkin(skin);
    }

    static void validateSkin(ResourceLocation skin) {
        String path = skin.m_135815_();
        // Only lower-case letters, digits, '_', '.' and '-' are allowed, so there is no '/' and
        // the path is one segment; '.' and '..' match the pattern but name the current or parent
        // folder.
        if (!path.matches("[a-z0-9_.-]{1,128}") || path.equals(".") || path.equals("..")) {
            throw new IllegalArgumentException("商店主题 ID 需要对应单个资源文件夹");
        }
    }

    public static ShopTheme fromJson(JsonObject json) {
        return new ShopTheme(ResourceLocation.parse(ShopJson.text(json, "skin", "")),
                json.has("condition") ? ConditionTypes.parse(json.get("condition"))
                        : Condition.ALWAYS);
    }

    public JsonObject json() {
        JsonObject result = new JsonObject();
        result.addProperty("skin", skin.toString());
        result.add("condition", condition.json());
        return result;
    }
}
