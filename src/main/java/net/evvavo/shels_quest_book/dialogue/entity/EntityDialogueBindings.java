/*
 * Holds the dialogue rules bound to one entity, converts them to and from a JSON array string, and
 * chooses which dialogue to open. parse checks each rule object's keys and types, bounds the when
 * condition through validateShape, and hands it to ConditionTypes.parse. Once the record is built,
 * parse calls json() to confirm the re-serialized form also fits MAX_JSON. openFirst tries the
 * rules from highest priority down and stops at the first one that opens.
 */
package net.evvavo.shels_quest_book.dialogue.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.condition.ConditionTypes;

public record EntityDialogueBindings(List<Rule> rules) {
    public static final int MAX_RULES = 32;
    public static final int MAX_JSON = 24_000;

    /**
     * The compact constructor stores an immutable copy, so later changes to the caller's list do
     * not affect the rules.
     */
    public EntityDialogueBindings { rules = List.copyOf(rules); }

    public static EntityDialogueBindings parse(String source) {
        // Checking the length before parsing keeps oversized input away from the JSON parser.
        if (source.length() > MAX_JSON) throw new IllegalArgumentException("实体对话配置超过 24000 字符");
        // Malformed JSON, or a root that is not an array, fails inside Gson with an unchecked
        // exception rather than an IllegalArgumentException.
        JsonArray array = JsonParser.parseString(source).getAsJsonArray();
        if (array.size() > MAX_RULES) throw new IllegalArgumentException("每个实体最多 32 条对话规则");
        ArrayList<Rule> rules = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (!List.of("dialogue", "priority", "enabled", "when", "name").containsAll(object.keySet())) {
                throw new IllegalArgumentException("实体对话含未知字段");
            }
            if (!object.has("dialogue") || !object.get("dialogue").isJsonPrimitive()
                    || !object.getAsJsonPrimitive("dialogue").isString()) {
                throw new IllegalArgumentException("需要有效的对话 ID");
            }
            String dialogue = object.get("dialogue").getAsString();
            Condition.requireId(dialogue);
            if (dialogue.length() > 512) throw new IllegalArgumentException("对话 ID 超过 512 字符");
            int priority = 0;
            if (object.has("priority")) {
                if (!object.get("priority").isJsonPrimitive()
                        || !object.getAsJsonPrimitive("priority").isNumber()) {
                    throw new IllegalArgumentException("优先级必须是整数");
                }
                try {
                    // Any number with no fractional part is accepted. 5 and 5.0 both give 5, while
                    // 5.5 or 1e10 throw ArithmeticException, which becomes the integer error.
                    priority = object.get("priority").getAsBigDecimal().intValueExact();
                } catch (ArithmeticException error) {
                    throw new IllegalArgumentException("优先级必须是整数", error);
                }
            }
            // The range check also covers the default value of 0.
            if (priority < -100000 || priority > 100000) throw new IllegalArgumentException("优先级范围为 -100000 到 100000");
            if (object.has("enabled") && (!object.get("enabled").isJsonPrimitive()
                    || !object.getAsJsonPrimitive("enabled").isBoolean())) {
                throw new IllegalArgumentException("启用状态必须为布尔值");
            }
            // A missing when is replaced with JSON true, and that value goes through the same
            // shape check and condition parser as an explicit one.
            JsonElement when = object.has("when") ? object.get("when") : new JsonPrimitive(true);
            validateShape(when);
            String name = "";
            if (object.has("name")) {
                if (!object.get("name").isJsonPrimitive() || !object.getAsJsonPrimitive("name").isString()) {
                    throw new IllegalArgumentException("显示名称必须为文本");
                }
                name = object.get("name").getAsString();
                if (name.length() > 128) throw new IllegalArgumentException("显示名称超过 128 字符");
            }
            rules.add(new Rule(dialogue, priority, !object.has("enabled") || object.get("enabled").getAsBoolean(),
                    ConditionTypes.parse(when), name));
        }
        EntityDialogueBindings bindings = new EntityDialogueBindings(rules);
        // json() is called only for its size check. The re-serialized text can be longer than the
        // input, because enabled and priority are always written.
        bindings.json();
        return bindings;
    }

    /** Rejects condition JSON that is nested too deeply or has too many elements. */
    public static void validateShape(JsonElement root) {
        validateShape(root, 0, new int[]{0});
    }

    /**
     * The nodes array is one counter shared across the whole recursion, so it counts every element
     * in the tree, primitives included. The root is depth 0, so up to 65 nesting levels pass, and
     * the 4097th element throws.
     */
    private static void validateShape(JsonElement element, int depth, int[] nodes) {
        if (depth > 64 || ++nodes[0] > 4096) {
            throw new IllegalArgumentException("条件 JSON 过深或过于复杂");
        }
        if (element.isJsonArray()) for (JsonElement child : element.getAsJsonArray()) validateShape(child, depth + 1, nodes);
        if (element.isJsonObject()) for (var entry : element.getAsJsonObject().entrySet()) validateShape(entry.getValue(), depth + 1, nodes);
    }

    /**
     * The output comes from each parsed rule, so when is written from condition.json() and not
     * from the original text.
     */
    public String json() {
        JsonArray array = new JsonArray();
        rules.forEach(rule -> array.add(rule.json()));
        String result = array.toString();
        if (result.length() > MAX_JSON) throw new IllegalArgumentException("实体对话配置超过 24000 字符");
        return result;
    }

    /**
     * Sorts a copy of the rules by descending priority, and rules with equal priority keep their
     * listed order. For example, priorities 0, 10, 10 are tried second, third, first. The exists
     * test runs before the condition is evaluated. If open returns false, the next rule is tried,
     * and the method returns false when nothing opens.
     */
    public boolean openFirst(ConditionContext context, Predicate<String> exists,
                             Predicate<String> open) {
        for (Rule rule : rules.stream().sorted(Comparator.comparingInt(Rule::priority).reversed()).toList()) {
            if (rule.enabled() && exists.test(rule.dialogue())
                    && rule.condition().test(context) && open.test(rule.dialogue())) return true;
        }
        return false;
    }

    public record Rule(String dialogue, int priority, boolean enabled, Condition condition, String name) {
        public JsonElement when() { return condition.json(); }

        /**
         * A blank name is left out, so a rule parsed without a name serializes the same way again.
         */
        public JsonObject json() {
            JsonObject object = new JsonObject();
            object.addProperty("dialogue", dialogue);
            object.addProperty("priority", priority);
            object.addProperty("enabled", enabled);
            object.add("when", when());
            if (!name.isBlank()) object.addProperty("name", name);
            return object;
        }
    }
}
