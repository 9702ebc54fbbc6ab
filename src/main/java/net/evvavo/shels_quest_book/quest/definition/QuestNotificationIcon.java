/*
 * Represents a quest notification icon as exactly one of an item ID or a PNG texture, and maps it
 * to and from JSON. The compact constructor enforces that rule on every construction path, so the
 * factories and fromJson only have to turn JSON into ResourceLocation values.
 */
package net.evvavo.shels_quest_book.quest.definition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** 任务通知只能显示一个物品或自定义材质。 */
public record QuestNotificationIcon(ResourceLocation item, ResourceLocation texture) {
    public QuestNotificationIcon {
        // This is true when both are null or both are set, so exactly one of the two must be
        // given.
        if (item == null == (texture == null))
            throw new IllegalArgumentException("任务通知图标必须且只能指定物品或材质");
        // Only textures are path-checked here; item IDs pass with any path.
        if (texture != null && (!texture.m_135815_().startsWith("textures/") || !texture.m_135815_().endsWith(".png")))
            throw new IllegalArgumentException("任务通知材质必须为 textures/ 下的 PNG 文件");
    }

    public static QuestNotificationIcon item(ResourceLocation value) {
        return new QuestNotificationIcon(Objects.requireNonNull(value), null);
    }

    public static QuestNotificationIcon texture(ResourceLocation value) {
        return new QuestNotificationIcon(null, Objects.requireNonNull(value));
    }

    public static QuestNotificationIcon fromJson(JsonElement data) {
        // A bare string is shorthand for an item icon.
        if (data != null && data.isJsonPrimitive() && data.getAsJsonPrimitive().isString())
            return item(resource(data));
        if (data == null || !data.isJsonObject())
            throw new IllegalArgumentException("notification_icon 必须为物品 ID 或 item/texture 对象");
        var object = data.getAsJsonObject();
        // This rejects an empty object, an object with both keys, and any other key.
        if (object.size() != 1 || !List.of("item", "texture").containsAll(object.keySet()))
            throw new IllegalArgumentException("notification_icon 必须且只能指定 item 或 texture");
        return object.has("item") ? item(resource(object.get("item"))) : texture(resource(object.get("texture")));
    }

    private static ResourceLocation resource(JsonElement data) {
        if (data == null || !data.isJsonPrimitive() || !data.getAsJsonPrimitive().isString() ||
                data.getAsString().isBlank())
            throw new IllegalArgumentException("通知图标资源必须为有效的 ID 字符串");
        // A null result from m_135820_ becomes an error instead of being returned.
        var value = ResourceLocation.m_135820_(data.getAsString());
        if (value == null)
            throw new IllegalArgumentException("通知图标资源 ID 无效：" + data.getAsString());
        return value;
    }

    public JsonObject toJson() {
        var object = new JsonObject();
        // This always writes the one-key object form and never the bare-string shorthand.
        object.addProperty(item == null ? "texture" : "item", (item == null ? texture : item).toString());
        return object;
    }
}
