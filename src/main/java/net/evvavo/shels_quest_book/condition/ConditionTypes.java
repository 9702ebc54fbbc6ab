/*
 * Global registry from namespaced condition ids to factories, plus the parser that turns condition
 * JSON into Condition objects. Loading the class runs the built-in registrations, and later
 * register calls add more ids under the class lock. parse first walks the whole tree with shape to
 * bound its depth and size, then recurses. Booleans become ALWAYS or NEVER, arrays become an
 * AllCondition of their elements, and objects are dispatched by their type field to a factory.
 * That factory receives a ConditionConfig whose nested parser keeps counting depth.
 */
package net.evvavo.shels_quest_book.condition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.evvavo.shels_quest_book.condition.logic.AllCondition;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;

public class ConditionTypes {
    /**
     * Keys are always full ids as produced by id(); LinkedHashMap keeps them in registration
     * order.
     */
    private static final Map<String, Function<ConditionConfig, Condition>> TYPES = new LinkedHashMap<>();

    static {
        BuiltinConditionTypes.register();
    }

    private ConditionTypes() {
    }

    public static String id(String value) {
        // Bare names get the mod namespace: "flag" becomes "shels_quest_book:flag", while
        // "minecraft:plains" is kept. The result must match the pattern in Condition.requireId or
        // this throws.
        String id = value.contains(":") ? value : "shels_quest_book:" + value;
        Condition.requireId(id);
        return id;
    }

    public static synchronized void register(String type, Condition prototype, Function<ConditionConfig, Condition> factory) {
        String id = id(type);
        if (TYPES.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate type: " + type);
        }
        Objects.requireNonNull(factory);
        Objects.requireNonNull(prototype);
        if (!id(prototype.type()).equals(id)) {
            throw new IllegalArgumentException("Editor definition has wrong type: " + type);
        }
        // The sample is used only for its editor parameters, which go to the authoring schemas
        // under the same id before the factory enters the map.
        AuthoringSchemas.register(AuthoringSchemas.Kind.CONDITION, id, Objects.requireNonNull(prototype).editorParameters());
        if (TYPES.putIfAbsent(id(type), Objects.requireNonNull(factory)) != null) {
            throw new IllegalArgumentException("条件类型重复：" + type);
        }
    }

    public static synchronized List<String> ids() {
        // Returns a sorted snapshot, so callers see ids alphabetically rather than in registration
        // order.
        return TYPES.keySet().stream().sorted().toList();
    }

    public static Condition parse(JsonElement element) {
        // The shape pass covers the whole tree, including fields that are not conditions, before
        // any factory runs. Its counter is a one-element array so that all recursive calls add to
        // one total.
        shape(element, 0, new int[]{0});
        return parse(element, 0);
    }

    // Limits nesting depth and total node count before the real parse runs.
    private static void shape(JsonElement json, int depth, int[] count) {
        // Counts every element, nulls included, because this check comes before the null test. For
        // example, an array of 5000 numbers fails on the 4097th node.
        if (depth > 96 || ++count[0] > 4096) {
            throw new IllegalArgumentException("条件 JSON 过深或过于复杂");
        }
        if (json == null || json.isJsonNull()) return;
        if (json.isJsonArray()) {
            for (JsonElement item : json.getAsJsonArray()) shape(item, depth + 1, count);
        }
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> item : json.getAsJsonObject().entrySet()) {
                shape(item.getValue(), depth + 1, count);
            }
        }
    }

    private static Condition parse(JsonElement element, int depth) {
        if (depth > 32) {
            throw new IllegalArgumentException("条件嵌套超过 32 层");
        }
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("条件不能为空");
        }
        // The serialized size of the whole input is checked once at the top; each object is
        // checked again below after type is removed.
        if (depth == 0 && element.toString().length() > 32_767) {
            throw new IllegalArgumentException("条件配置过大");
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean() ? Condition.ALWAYS : Condition.NEVER;
        }
        if (element.isJsonArray()) {
            if (element.getAsJsonArray().size() > 64) {
                throw new IllegalArgumentException("条件列表过长");
            }
            ArrayList<Condition> children = new ArrayList<>();
            // Each child is parsed one level deeper, so a list counts toward the 32-level limit
            // like a nested condition. An empty array yields an AllCondition with no children.
            for (JsonElement child : element.getAsJsonArray()) children.add(parse(child, depth + 1));
            return new AllCondition(children.toArray(Condition[]::new));
        }
        // A primitive that is not a boolean reaches getAsJsonObject, which throws
        // IllegalStateException rather than IllegalArgumentException.
        JsonObject json = element.getAsJsonObject().deepCopy();
        if (!json.has("type") || !json.get("type").isJsonPrimitive()
                || !json.getAsJsonPrimitive("type").isString()) {
            throw new IllegalArgumentException("条件需要文本 type");
        }
        // type is removed from the copy so factories see only their own fields, which lets
        // fields() reject unknown keys without listing type.
        String type = id(json.remove("type").getAsString());
        Function<ConditionConfig, Condition> factory = TYPES.get(type);
        if (factory == null) {
            throw new IllegalArgumentException("未注册的条件类型：" + type);
        }
        if (json.toString().length() > 32_767) {
            throw new IllegalArgumentException("条件配置过大");
        }
        Condition condition = Objects.requireNonNull(factory.apply(
                new ConditionConfig(json, nested -> parse(nested, depth + 1))));
        // The factory must return a condition that reports the id it was looked up by, which keeps
        // json() output parseable back to the same type.
        if (!id(condition.type()).equals(type)) {
            throw new IllegalArgumentException("条件读取器返回了错误类型：" + type);
        }
        return condition;
    }
}
