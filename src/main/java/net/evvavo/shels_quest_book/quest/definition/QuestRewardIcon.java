/*
 * Describes a reward icon as either an item, with optional NBT and count, or a PNG texture with a
 * pixel width and height, and maps it to and from JSON with defaults filled in.
 */
package net.evvavo.shels_quest_book.quest.definition;

import com.google.gson.JsonObject;

public record QuestRewardIcon(
        String item,
        String texture,
        String nbt,
        int count,
        int width,
        int height) {

    public QuestRewardIcon {
        if (item.isEmpty() == texture.isEmpty())
            throw new IllegalArgumentException("奖励图标必须且只能指定物品或材质");
        String id = item.isEmpty() ? texture : item;
        // The ID must be namespace:path in lowercase characters, count must be 1–100000, and each
        // size must be 1–4096.
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || count < 1 || count > 100000
                || width < 1 || width > 4096
                || height < 1 || height > 4096)
            throw new IllegalArgumentException("奖励图标资源、数量或尺寸无效");
        if (!texture.isEmpty() && (!texture.endsWith(".png") || !nbt.isEmpty()))
            throw new IllegalArgumentException("材质图标须使用 PNG，不能配置物品 NBT");
    }

    public static QuestRewardIcon fromJson(JsonObject data) {
        // Missing fields fall back to empty strings, count 1 and a 16×16 size.
        return new QuestRewardIcon(
                string(data, "item", ""),
                string(data, "texture", ""),
                string(data, "nbt", ""),
                number(data, "count", 1),
                number(data, "width", 16),
                number(data, "height", 16));
    }

    public JsonObject toJson() {
        var data = new JsonObject();
        if (!item.isEmpty()) {
            data.addProperty("item", item);
        } else {
            data.addProperty("texture", texture);
            data.addProperty("width", width);
            data.addProperty("height", height);
        }
        if (!nbt.isEmpty())
            data.addProperty("nbt", nbt);
        if (count != 1)
            data.addProperty("count", count);
        return data;
    }

    private static String string(JsonObject data, String name, String fallback) {
        // A present field is read with getAsString, so a JSON number is accepted as text.
        return data.has(name) ? data.get(name).getAsString() : fallback;
    }

    private static int number(JsonObject data, String name, int fallback) {
        return data.has(name) ? data.get(name).getAsInt() : fallback;
    }
}
