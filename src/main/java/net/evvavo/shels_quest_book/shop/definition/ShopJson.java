/*
 * Static readers for typed fields of a JsonObject, used by the shop definition parsers. An absent
 * key yields the caller's fallback or an empty result. A value of the wrong type or out of range
 * raises IllegalArgumentException with the key in the message.
 */
package net.evvavo.shels_quest_book.shop.definition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class ShopJson {
    private ShopJson() {
    }

    /**
     * A JSON null counts as present and is not a primitive, so it throws instead of returning the
     * fallback. Strings longer than 4096 characters are rejected.
     */
    public static String text(JsonObject data, String key, String fallback) {
        if (!data.has(key)) return fallback;
        JsonElement value = data.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException(key + " 必须是文本");
        String result = value.getAsString();
        if (result.length() > 4096) throw new IllegalArgumentException(key + " 文本过长");
        return result;
    }

    /**
     * The fallback is returned without a range check. A fractional value such as 2.5 fails
     * longValueExact, while 2.0 is accepted as 2.
     */
    public static long number(JsonObject data, String key, long fallback, long minimum, long maximum) {
        if (!data.has(key)) return fallback;
        JsonElement value = data.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException(key + " 必须是整数");
        try {
            long result = value.getAsBigDecimal().longValueExact();
            // An out-of-range value is raised as ArithmeticException so it is reported through the
            // same message as a non-integer.
            if (result < minimum || result > maximum) throw new ArithmeticException();
            return result;
        } catch (ArithmeticException | NumberFormatException invalid) {
            throw new IllegalArgumentException(key + " 必须为 " + minimum + "～" + maximum + " 的整数", invalid);
        }
    }

    public static boolean bool(JsonObject data, String key, boolean fallback) {
        if (!data.has(key)) return fallback;
        JsonElement value = data.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean())
            throw new IllegalArgumentException(key + " 必须为布尔值");
        return value.getAsBoolean();
    }

    public static JsonObject object(JsonObject data, String key) {
        if (!data.has(key)) return new JsonObject();
        if (!data.get(key).isJsonObject()) throw new IllegalArgumentException(key + " 必须为对象");
        return data.getAsJsonObject(key);
    }

    /**
     * Limited to 32 elements, and each element must be an object before it is passed to the
     * parser.
     */
    static <T> List<T> rules(JsonObject data, String key, Function<JsonObject, T> parser) {
        if (!data.has(key)) return List.of();
        JsonElement value = data.get(key);
        if (!value.isJsonArray() || value.getAsJsonArray().size() > 32)
            throw new IllegalArgumentException(key + " 必须为不超过 32 项的数组");
        return value.getAsJsonArray().asList().stream().map(rule -> parser.apply(rule.getAsJsonObject())).toList();
    }

    /**
     * The fallback's lowercase name is used as the default text and matched without regard to
     * case. The fallback must be non-null because its class supplies the candidate constants.
     */
    public static <T extends Enum<T>> T enumeration(JsonObject data, String key, T fallback) {
        String name = text(data, key, fallback.name().toLowerCase(Locale.ROOT));
        for (T candidate : fallback.getDeclaringClass().getEnumConstants())
            if (candidate.name().equalsIgnoreCase(name)) return candidate;
        throw new IllegalArgumentException(key + " 的选项不存在：" + name);
    }

    /**
     * Accepts 1–128 characters drawn from lowercase letters, digits, dot, underscore and hyphen,
     * and returns the value unchanged so it can be used inline.
     */
    public static String localId(String value) {
        if (value == null || !value.matches("[a-z0-9_.-]{1,128}"))
            throw new IllegalArgumentException("商品 ID 必须是 1～128 位小写字母、数字、点、下划线或连字符");
        return value;
    }
}
