/*
 * Keeps the registry of dialogue action types, mapping each canonical id to a reader that builds
 * an action from an ActionConfig. Registration also stores editor parameters with
 * AuthoringSchemas; parse resolves the type key, runs the reader and checks the result; execute
 * runs an action and checks its flow against what it declares. JSON checked by checkShape is held
 * to depth, element-count and length limits.
 */
package net.evvavo.shels_quest_book.action;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;

/** 对话动作类型注册表。 */
public class DialogueActionTypes {

    /**
     * Insertion-ordered map filled under the class lock by register; ids returns a sorted copy.
     */
    private static final Map<String, Function<ActionConfig, DialogueAction>> TYPES = new LinkedHashMap<>();

    /** 注册所有内置动作。 */
    static { BuiltinActionTypes.register(); }

    private DialogueActionTypes() {
    }

    public static synchronized List<String> ids() {
        return TYPES.keySet().stream().sorted().toList();
    }

    /**
     * Bare names get the mod namespace: "goto" becomes "shels_quest_book:goto", while
     * "example:shop" is kept; the result then goes through Condition.requireId.
     */
    public static String id(String type) {
        String id = type.contains(":") ? type : "shels_quest_book:" + type;
        Condition.requireId(id);
        return id;
    }

    /**
     * A duplicate id is rejected before the schema is registered; the putIfAbsent check repeats it
     * for the map itself.
     */
    public static synchronized void register(String type, DialogueAction definition, Function<ActionConfig, DialogueAction> reader) {
        String canonical = id(type);
        if (TYPES.containsKey(canonical)) throw new IllegalArgumentException("Duplicate type: " + type);
        Objects.requireNonNull(reader); Objects.requireNonNull(definition);
        if (!id(definition.type()).equals(canonical)) throw new IllegalArgumentException("Editor definition has wrong type: " + type);
        AuthoringSchemas.register(AuthoringSchemas.Kind.ACTION, canonical,
                Objects.requireNonNull(definition).editorParameters());
        if (TYPES.putIfAbsent(id(type), Objects.requireNonNull(reader)) != null)
            throw new IllegalArgumentException("对话动作类型重复：" + type);
    }

    /**
     * Lets callers pass the type separately from the parameters, which must not already name a
     * type.
     */
    public static DialogueAction parse(String type, JsonObject json) {
        checkShape(json);
        JsonObject value = json.deepCopy();
        if (value.has("type")) throw new IllegalArgumentException("动作参数不能重复包含 type");
        value.addProperty("type", type);
        return parse(value);
    }

    public static DialogueAction parse(JsonElement element) {
        checkShape(element);
        if (!element.isJsonObject()) throw new IllegalArgumentException("动作必须为对象");
        JsonObject json = element.getAsJsonObject().deepCopy();
        // The type is read and then removed, so the reader sees only its own parameters.
        String type = id(new ActionConfig(json).text("type")); json.remove("type");
        Function<ActionConfig, DialogueAction> reader = TYPES.get(type);
        if (reader == null) throw new IllegalArgumentException("未注册的对话动作：" + type);
        DialogueAction action = Objects.requireNonNull(reader.apply(new ActionConfig(json)));
        if (!id(action.type()).equals(type)) throw new IllegalArgumentException("动作读取器返回了错误类型：" + type);
        // Re-serializing the built action checks that its own JSON stays within the limits, and
        // its targets must be valid node ids.
        targets(action); checkShape(action.json()); return action;
    }

    static void checkShape(JsonElement root) {
        shape(root, 0, new int[]{0});
        if (root.toString().length() > 32767) throw new IllegalArgumentException("动作配置超过 32767 字符");
    }

    /**
     * count is a one-element array so the tally is shared across the recursion: a tree of 4097
     * values fails even when shallow, and nesting deeper than 96 levels fails even when small; a
     * null value fails too.
     */
    private static void shape(JsonElement value, int depth, int[] count) {
        if (value == null || depth > 96 || ++count[0] > 4096)
            throw new IllegalArgumentException("动作 JSON 过深或过于复杂");
        if (value.isJsonArray()) for (JsonElement item : value.getAsJsonArray()) shape(item, depth + 1, count);
        if (value.isJsonObject()) for (Map.Entry<String, JsonElement> item : value.getAsJsonObject().entrySet())
            shape(item.getValue(), depth + 1, count);
    }

    public static boolean terminal(DialogueAction action) { return action.terminal(); }

    /**
     * Each target goes through Dialogue.requireNodeId, and only terminal actions may name any.
     */
    public static List<String> targets(DialogueAction action) {
        List<String> targets = List.copyOf(action.targets());
        targets.forEach(Dialogue::requireNodeId);
        if (!action.terminal() && !targets.isEmpty()) throw new IllegalArgumentException("非流程动作不能声明跳转目标");
        return targets;
    }

    /**
     * A non-terminal action must return STAY, and a GOTO result is accepted only when its target
     * is one the action declares through targets.
     */
    public static ActionResult execute(DialogueAction action, ActionContext context) {
        ActionResult result = Objects.requireNonNull(action.execute(context));
        if (!action.terminal() && result.flow() != ActionResult.Flow.STAY)
            throw new IllegalArgumentException("非流程动作不能跳转或关闭会话：" + action.type());
        if (result.flow() == ActionResult.Flow.GOTO && !targets(action).contains(result.target()))
            throw new IllegalArgumentException("流程动作返回未声明的跳转目标：" + result.target());
        return result;
    }
}
