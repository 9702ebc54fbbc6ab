/*
 * Wraps one condition's JSON fields, with type already removed, plus a callback for parsing nested
 * conditions. Factories use its checked readers to pull typed values. Each reader throws
 * IllegalArgumentException on missing or malformed input. The overloads with a fallback use it
 * only when the key is absent; a present but invalid value still throws.
 */
package net.evvavo.shels_quest_book.condition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Function;

public record ConditionConfig(JsonObject data, Function<JsonElement, Condition> parser) {

    /**
     * The data is copied on the way in and again in the accessor, so a factory cannot change the
     * caller's object and callers cannot change the config.
     */
    public ConditionConfig {
        data = data.deepCopy();
    }

    @Override
    public JsonObject data() {
        return data.deepCopy();
    }

    public Condition parse(JsonElement nested) {
        // Delegates to the parser that ConditionTypes supplies, which carries the current depth so
        // nested parses stay depth-limited.
        return parser.apply(nested);
    }

    public void fields(String... allowed) {
        // Every present key must be in allowed, but missing keys are not checked here. For
        // example, fields("flag") with keys flag and value throws and lists all keys.
        if (!List.of(allowed).containsAll(data.keySet())) {
            throw new IllegalArgumentException("条件含未知字段：" + data.keySet());
        }
    }

    public String text(String key) {
        JsonElement value = data.get(key);
        // Only non-blank JSON strings pass; a number is not accepted as text.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().isBlank()) {
            throw new IllegalArgumentException("条件缺少有效文本字段：" + key);
        }
        return value.getAsString();
    }

    public double number(String key) {
        JsonElement value = data.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || !Double.isFinite(value.getAsDouble())) {
            throw new IllegalArgumentException("条件缺少有效数字字段：" + key);
        }
        return value.getAsDouble();
    }

    public double number(String key, double fallback) {
        return data.has(key) ? number(key) : fallback;
    }

    public int integer(String key, int minimum, int maximum) {
        double value = number(key);
        // Rejects fractions and out-of-range values. For example, 3.0 passes as 3 and 3.5 throws;
        // with the range 0..10, the value 11 throws.
        if (value != Math.rint(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException("条件整数超出范围：" + key);
        }
        return (int) value;
    }

    public int integer(String key, int fallback, int minimum, int maximum) {
        return data.has(key) ? integer(key, minimum, maximum) : fallback;
    }

    public boolean bool(String key, boolean fallback) {
        JsonElement value = data.get(key);
        if (value == null) {
            return fallback;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean();
        }
        throw new IllegalArgumentException("条件字段必须为布尔值：" + key);
    }
}
