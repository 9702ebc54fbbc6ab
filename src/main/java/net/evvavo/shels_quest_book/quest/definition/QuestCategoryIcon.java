/*
 * Category icon that names exactly one of an item id or a texture location. The constructor
 * enforces that choice and requires m_135815_ of a texture to start with "textures/" and end with
 * ".png". fromJson accepts either a bare item string or an object with item and texture keys, and
 * returns null when nothing is given; toJson writes only the key that is set.
 */
package net.evvavo.shels_quest_book.quest.definition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public record QuestCategoryIcon(ResourceLocation item, ResourceLocation texture) {
    public QuestCategoryIcon {
        // Throws when both values are null or both are set.
        if ((item == null) == (texture == null)) {
            throw new IllegalArgumentException("任务分类图标必须且只能指定物品或纹理");
        }
        if (texture != null && (!texture.m_135815_().startsWith("textures/")
                || !texture.m_135815_().endsWith(".png"))) {
            throw new IllegalArgumentException("任务分类图标纹理必须为 textures/ 下的 PNG 文件");
        }
    }

    public static QuestCategoryIcon item(ResourceLocation item) {
        return new QuestCategoryIcon(item, null);
    }

    public static QuestCategoryIcon texture(ResourceLocation texture) {
        return new QuestCategoryIcon(null, texture);
    }

    /**
     * A primitive is read as an item id, and a blank one gives null.
     */
    public static QuestCategoryIcon fromJson(JsonElement value) {
        if (value.isJsonPrimitive()) {
            String item = value.getAsString();
            return item.isBlank() ? null : item(ResourceLocation.parse(item));
        }
        JsonObject json = value.getAsJsonObject();
        String item = json.has("item") ? json.get("item").getAsString() : "";
        String texture = json.has("texture") ? json.get("texture").getAsString() : "";
        // An object with both keys blank gives no icon; one with both keys set fails in the
        // constructor.
        if (item.isBlank() && texture.isBlank()) return null;
        return new QuestCategoryIcon(item.isBlank() ? null : ResourceLocation.parse(item),
                texture.isBlank() ? null : ResourceLocation.parse(texture));
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (item != null) json.addProperty("item", item.toString());
        else json.addProperty("texture", texture.toString());
        return json;
    }
}
