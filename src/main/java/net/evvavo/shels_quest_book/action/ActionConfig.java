/*
 * Wraps a JSON object of action parameters and offers typed reads that throw
 * IllegalArgumentException naming the field when a value is missing or has the wrong shape; a
 * reader can call fields first to reject unknown keys, then text, bool or texts for each field.
 */
package net.evvavo.shels_quest_book.action;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public record ActionConfig(JsonObject data) {
    /**
     * Copying on the way in and on the way out keeps the stored object out of reach of callers.
     */
    public ActionConfig {
        data = data.deepCopy();
    }

    @Override
    public JsonObject data() {
        return data.deepCopy();
    }

    /**
     * Passes when every key present is among names; names that are absent are allowed here and are
     * left to the typed readers.
     */
    public void fields(String... names) {
        if (!List.of(names).containsAll(data.keySet()))
            throw new IllegalArgumentException("动作含未知字段：" + data.keySet());
    }

    public String text(String name) {
        JsonElement element = data.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()
                || element.getAsString().isBlank())
            throw new IllegalArgumentException("动作缺少有效文本字段：" + name);
        return element.getAsString();
    }

    public boolean bool(String name, boolean fallback) {
        JsonElement element = data.get(name);
        if (element == null)
            return fallback;
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean())
            throw new IllegalArgumentException(name + " 必须为布尔值");
        return element.getAsBoolean();
    }

    /**
     * Both bounds are inclusive: with min 1 and max 3, an array of 0 or 4 items fails, and so does
     * any item that is blank or not a string.
     */
    public List<String> texts(String name, int min, int max) {
        JsonElement element = data.get(name);
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() < min
                || element.getAsJsonArray().size() > max)
            throw new IllegalArgumentException(name + " 需要 " + min + "–" + max + " 项字符串数组");
        return element.getAsJsonArray().asList().stream().map(value -> {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                    || value.getAsString().isBlank())
                throw new IllegalArgumentException(name + " 每项必须为非空字符串");
            return value.getAsString();
        }).toList();
    }
}
