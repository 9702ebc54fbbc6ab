/*
 * Validated, immutable dialogue: a map from node ID to Node, an entry node, lifecycle callbacks, a
 * display name and an optional selector that picks the entry at runtime. Node and Choice validate
 * their own content as they are built, and the Dialogue constructor then checks that the entry,
 * every nextNode and every action target name an existing node. resolveEntry turns a
 * selector-based dialogue into one with a fixed entry, while previewEntry returns an empty string
 * in that case. The static checks here are shared with DialogueTemplate.
 */
package net.evvavo.shels_quest_book.dialogue.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.content.callback.LifecycleCallbacks;
import net.evvavo.shels_quest_book.dialogue.text.DialogueMessage;
import net.evvavo.shels_quest_book.dialogue.text.DialogueTextContext;

public record Dialogue(
        String entryNode,
        Map<String, Node> nodes,
        LifecycleCallbacks callbacks,
        String displayName,
        @Nullable Function<DialogueTextContext, String> entrySelector
) {
    /**
     * Cap on choices per node, enforced by the Node constructor; DialogueTemplate also trims to it
     * when validating.
     */
    public static final int MAX_CHOICES = 6;
    public static final int MAX_ACTIONS = 32;

    public Dialogue(String entryNode, Map<String, Node> nodes, LifecycleCallbacks callbacks, String displayName) {
        this(entryNode, nodes, callbacks, displayName, null);
    }
    public Dialogue(String entryNode, Map<String, Node> nodes) {
        this(entryNode, nodes, LifecycleCallbacks.EMPTY);
    }
    public Dialogue(String entryNode, Map<String, Node> nodes, LifecycleCallbacks callbacks) {
        this(entryNode, nodes, callbacks, "");
    }

    /**
     * Checks run after the map is copied so every lookup sees the final map, and Map.copyOf
     * rejects null keys and values. The entry node must exist even when entrySelector is set,
     * every key must be a valid node ID, and every nextNode and action target in onEnter and
     * choices must name a node.
     */
    public Dialogue {
        requireDisplayName(displayName);
        callbacks.requireOnly("on_start", "on_complete", "on_end");
        nodes = Map.copyOf(nodes);
        requireNodeId(entryNode);
        if (!nodes.containsKey(entryNode)) throw new IllegalArgumentException("入口节点不存在：" + entryNode);
        nodes.keySet().forEach(Dialogue::requireNodeId);
        for (Node node : nodes.values()) {
            if (!node.nextNode().isEmpty() && !nodes.containsKey(node.nextNode())) {
                throw new IllegalArgumentException("后续节点不存在：" + node.nextNode());
            }
            validateTargets(node.onEnter(), nodes);
            for (Choice choice : node.choices()) validateTargets(choice.actions(), nodes);
    }}

    /**
     * Applies the selector to pick the entry for this context and returns a copy without a
     * selector, so calling this again on the result returns it unchanged. The selected ID must
     * pass requireNodeId and must exist, which the new Dialogue's constructor checks; a selector
     * returning " start" fails on the leading space, and one returning an unknown ID fails on the
     * missing entry node.
     */
    public Dialogue resolveEntry(DialogueTextContext context) {
        if (entrySelector == null) return this;
        String selected = Objects.requireNonNull(entrySelector.apply(context), "动态入口不能返回 null");
        requireNodeId(selected);
        return new Dialogue(selected, nodes, callbacks, displayName);
    }

    public String previewEntry() {
        return entrySelector == null ? entryNode : "";
    }

    /**
     * The empty string is allowed; null and anything over 512 characters are rejected.
     */
    public static void requireDisplayName(String value) {
        if (value == null || value.length() > 512) {
            throw new IllegalArgumentException("对话显示名称最多 512 字符");
    }}
    /**
     * Rejects IDs with leading or trailing whitespace, since "a " differs from its stripped form;
     * length is counted in UTF-16 chars.
     */
    public static void requireNodeId(String id) {
        if (id == null || id.isBlank() || !id.equals(id.strip()) || id.length() > 512) {
            throw new IllegalArgumentException("节点 ID 必须为不超过 512 字符且无首尾空白的字符串");
    }}

    public static void requireMessage(String message) {
        if (message == null || message.isBlank() || message.length() > 8192) {
            throw new IllegalArgumentException("每条台词必须为 1–8192 字符的非空字符串");
    }}

    /**
     * Accepts any value type, so a DialogueTemplate can check targets against its own node map
     * before any Dialogue exists.
     */
    public static void validateTargets(List<DialogueAction> steps, Map<String, ?> nodes) {
        for (var step : steps) for (String node : DialogueActionTypes.targets(step)) {
            if (!nodes.containsKey(node)) throw new IllegalArgumentException("Missing dialogue target: " + node);
    }}

    /**
     * Validates and returns an immutable copy, which callers store in place of the input. A list
     * longer than 32 fails, each action validates itself, and only the last action may be
     * terminal: the loop stops before the final index, so [close] or [non-terminal, close] passes
     * while [close, non-terminal] fails. An empty list passes.
     */
    public static List<DialogueAction> validateActions(List<DialogueAction> steps) {
        var snapshot = List.copyOf(steps);
        if (snapshot.size() > MAX_ACTIONS) throw new IllegalArgumentException("单次最多配置 32 个动作");
        snapshot.forEach(DialogueAction::validate);
        for (int i = 0; i < snapshot.size() - 1; i++) {
            if (DialogueActionTypes.terminal(snapshot.get(i)))
                throw new IllegalArgumentException("关闭、返回、跳转、打开任务书必须是最后一个动作");
        }
        return snapshot;
    }

    public record Node(String speaker, List<String> messages, List<Choice> choices, String nextNode, List<String> arguments, List<DialogueAction> onEnter, Map<Integer, DialogueMessage<?>> dynamicMessages) {
        /**
         * The shorter constructors default dynamicMessages and onEnter to empty, arguments to
         * ["player.name"] and nextNode to "".
         */
        public Node(String speaker, List<String> messages, List<Choice> choices, String nextNode, List<String> arguments, List<DialogueAction> onEnter) {
            this(speaker, messages, choices, nextNode, arguments, onEnter, Map.of());
        }
        public Node(String speaker, List<String> messages, List<Choice> choices, String nextNode, List<String> arguments) {
            this(speaker, messages, choices, nextNode, arguments, List.of());
        }

        public Node(String speaker, List<String> messages, List<Choice> choices, String nextNode) {
            this(speaker, messages, choices, nextNode, List.of("player.name"));
        }

        public Node(String speaker, List<String> messages, List<Choice> choices) {
            this(speaker, messages, choices, "");
        }

        public Node(String speaker, String text, List<Choice> choices) {
            this(speaker, List.of(text), choices);
        }

        /**
         * nextNode is only syntax-checked here; whether it exists is checked by the enclosing
         * Dialogue.
         */
        public Node {
            Objects.requireNonNull(speaker);
            Objects.requireNonNull(nextNode);
            if (!nextNode.isEmpty()) requireNodeId(nextNode);
            messages = List.copyOf(messages);
            choices = List.copyOf(choices);
            arguments = List.copyOf(arguments);
            onEnter = validateActions(onEnter);
            if (messages.isEmpty()) throw new IllegalArgumentException("A dialogue node needs at least one message");
            messages.forEach(Dialogue::requireMessage);
            // dynamicMessages is snapshotted against the message count, so this runs after
            // messages is copied and checked.
            dynamicMessages = DialogueMessage.snapshot(dynamicMessages, messages.size());
            // Exactly one continuation is required: choices or a nextNode, not both and not
            // neither. No choices with next "" fails, two choices with next "b" fails, and seven
            // choices fail the cap.
            if (choices.size() > MAX_CHOICES || choices.isEmpty() == nextNode.isEmpty()) throw new IllegalArgumentException("节点必须在 choices 与 next_node 中选择一种后续方式");
        }

        public List<Object> resolveMessages(DialogueTextContext context) { return DialogueMessage.resolve(messages, dynamicMessages, context); }
    }

    public record Choice(String text, List<DialogueAction> actions, boolean enabled) {
        public Choice(String text, List<DialogueAction> actions) {
            this(text, actions, true);
        }

        /**
         * An empty next yields a choice that closes the dialogue; otherwise the choice jumps to
         * that node.
         */
        public Choice(String text, String next) {
            this(text, List.of(next.isEmpty() ? DialogueAction.close() : DialogueAction.goTo(next)));
    }
        public Choice {
            Objects.requireNonNull(text);
            actions = validateActions(actions);
    }}
}
