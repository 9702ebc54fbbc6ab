/*
 * Turns one dialogue definition's JSON object into a DialogueTemplate, and throws
 * IllegalArgumentException for any key, type or emptiness it does not accept. parse checks the
 * root, then walks each entry under nodes in the order written. Nested parts go to helpers:
 * messages for text lines, choice for options, actions for on_enter and choice actions, and
 * condition for show_if and enabled_if. A speaker or arguments value at the root is the default
 * that each node inherits unless the node sets its own. actions and condition are public, so code
 * outside this class can parse those same formats.
 */
package net.evvavo.shels_quest_book.dialogue.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.content.callback.LifecycleCallbacks;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.model.DialogueTemplate;

public class DialogueJson {
    private DialogueJson() {}

    /**
     * Unknown keys are rejected at the root and in every node. For entry_node and next_node only
     * the id format is checked here, through Dialogue.requireNodeId.
     */
    public static DialogueTemplate parse(JsonObject json) {
        fields(json, "对话根对象（入口必须使用 entry_node）",
                "entry_node", "speaker", "arguments", "nodes", "callbacks", "display_name");
        String entryNode = requiredString(json, "entry_node");
        Dialogue.requireNodeId(entryNode);
        if (!json.has("nodes") || !json.get("nodes").isJsonObject()) {
            throw new IllegalArgumentException("nodes 必须为节点 ID 到节点定义的对象");
        }
        var defaultSpeaker = string(json, "speaker", "dialogue.shels_quest_book.default_speaker");
        // With no root arguments the default is the single argument "player.name". An explicit
        // empty array gives no arguments, because strings accepts an empty array.
        List<String> defaultArgs = json.has("arguments") ? strings(json.get("arguments")) : List.of("player.name");
        // LinkedHashMap keeps the nodes in the order the JSON lists them.
        LinkedHashMap<String, DialogueTemplate.Node> nodes = new LinkedHashMap<>();
        for (var entry : json.getAsJsonObject("nodes").entrySet()) {
            String id = entry.getKey();
            Dialogue.requireNodeId(id);
            JsonObject value = object(entry.getValue(), "节点 " + id);
            fields(value, "节点 " + id + "（台词使用 messages 数组，后续节点使用 next_node）",
                    "speaker", "arguments", "messages", "choices", "next_node", "on_enter");
            // A node either branches through choices or continues through next_node. A node with
            // neither is an end node and gets an empty choice list and a nextNode of "".
            if (value.has("choices") && value.has("next_node")) {
                throw new IllegalArgumentException("节点 " + id + " 的 choices 与 next_node 不能同时定义");
            }
            if (value.has("choices") && (!value.get("choices").isJsonArray()
                    || value.getAsJsonArray("choices").isEmpty())) {
                throw new IllegalArgumentException("choices 必须为非空数组；末尾节点可省略 choices");
            }
            String nextNode = value.has("next_node") ? requiredString(value, "next_node") : "";
            if (value.has("next_node")) Dialogue.requireNodeId(nextNode);
            ArrayList<DialogueTemplate.Choice> choices = new ArrayList<>();
            if (value.has("choices")) {
                for (JsonElement option : value.getAsJsonArray("choices")) {
                    choices.add(choice(object(option, "节点 " + id + " 的选项")));
                }
            }
            // The node speaker falls back to the root speaker, which itself falls back to the
            // default_speaker translation key.
            nodes.put(id, new DialogueTemplate.Node(
                    string(value, "speaker", defaultSpeaker),
                    messages(value),
                    choices,
                    nextNode,
                    value.has("arguments") ? strings(value.get("arguments")) : defaultArgs,
                    value.has("on_enter") ? actions(value.get("on_enter")) : List.of()));
        }
        // An empty nodes object passes the earlier object check, so it is caught here.
        if (nodes.isEmpty()) throw new IllegalArgumentException("对话至少需要一个节点");
        return new DialogueTemplate(entryNode, nodes,
                json.has("callbacks") ? LifecycleCallbacks.fromJson(json.get("callbacks")) : LifecycleCallbacks.EMPTY,
                string(json, "display_name", ""));
    }

    /**
     * Checks every key of json against the names allowed for that context and reports the first
     * unknown key. Keys that are allowed but absent are not this method's concern.
     */
    private static void fields(JsonObject json, String context, String... names) {
        List<String> allowed = List.of(names);
        for (String name : json.keySet()) {
            if (!allowed.contains(name)) throw new IllegalArgumentException(context + " 含未知字段：" + name);
        }
    }

    /**
     * Accepts the empty string. A missing key, JSON null, a number, a boolean, an array or an
     * object all fail.
     */
    private static String requiredString(JsonObject json, String field) {
        JsonElement value = json.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(field + " 为必填字符串");
        }
        return value.getAsString();
    }

    private static JsonObject object(JsonElement value, String context) {
        if (value == null || !value.isJsonObject()) throw new IllegalArgumentException(context + " 必须为对象");
        return value.getAsJsonObject();
    }

    /**
     * Requires an array even for a single line. Each entry must be a string that passes
     * Dialogue.requireMessage, and the result is returned as an immutable copy.
     */
    private static List<String> messages(JsonObject value) {
        JsonElement raw = value.get("messages");
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().isEmpty()) {
            throw new IllegalArgumentException("messages 为必填的非空字符串数组；单句也必须使用数组");
        }
        ArrayList<String> out = new ArrayList<>();
        raw.getAsJsonArray().forEach(e -> {
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("messages 的每项必须为字符串");
            }
            String message = e.getAsString();
            Dialogue.requireMessage(message);
            out.add(message);
        });
        return List.copyOf(out);
    }

    /**
     * Only five keys are allowed. enabled defaults to true when absent, and show_if and enabled_if
     * default to Condition.ALWAYS. text is required through requiredString.
     */
    private static DialogueTemplate.Choice choice(JsonObject json) {
        if (!List.of("text", "actions", "enabled", "show_if", "enabled_if").containsAll(json.keySet())) {
            throw new IllegalArgumentException("选项含未知字段；行为请放入 actions：" + json);
        }
        if (json.has("enabled") && (!json.get("enabled").isJsonPrimitive()
                || !json.getAsJsonPrimitive("enabled").isBoolean())) {
            throw new IllegalArgumentException("enabled 必须为布尔值");
        }
        var base = new Dialogue.Choice(requiredString(json, "text"),
                json.has("actions") ? actions(json.get("actions")) : List.of(),
                !json.has("enabled") || json.get("enabled").getAsBoolean());
        return new DialogueTemplate.Choice(base,
                json.has("show_if") ? condition(json.get("show_if")) : Condition.ALWAYS,
                json.has("enabled_if") ? condition(json.get("enabled_if")) : Condition.ALWAYS);
    }

    /**
     * Each action object is deep-copied before "type" is removed, so the caller's JSON tree is
     * left unchanged. DialogueActionTypes.parse receives only the remaining fields. The whole
     * list, which may be empty, is then returned through Dialogue.validateActions.
     */
    public static List<DialogueAction> actions(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new IllegalArgumentException("actions/on_enter 必须为动作数组");
        }
        ArrayList<DialogueAction> out = new ArrayList<>();
        for (var item : element.getAsJsonArray()) {
            JsonObject json = object(item, "动作").deepCopy();
            String type = requiredString(json, "type");
            json.remove("type");
            out.add(DialogueActionTypes.parse(type, json));
        }
        return Dialogue.validateActions(out);
    }

    public static Condition condition(JsonElement element) {
        return ConditionTypes.parse(element);
    }

    /**
     * Blank items such as "  " are rejected, but an empty array is accepted. The error text names
     * arguments because arguments are the only input this method reads.
     */
    private static List<String> strings(JsonElement element) {
        if (element == null || !element.isJsonArray()) throw new IllegalArgumentException("arguments 必须为字符串数组");
        ArrayList<String> out = new ArrayList<>();
        for (var item : element.getAsJsonArray()) {
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString() || item.getAsString().isBlank()) {
                throw new IllegalArgumentException("arguments 每项必须为非空字符串");
            }
            out.add(item.getAsString());
        }
        return List.copyOf(out);
    }

    /**
     * A field that is present but not a string throws instead of falling back.
     */
    private static String string(JsonObject json, String field, String fallback) {
        return json.has(field) ? requiredString(json, field) : fallback;
    }
}
