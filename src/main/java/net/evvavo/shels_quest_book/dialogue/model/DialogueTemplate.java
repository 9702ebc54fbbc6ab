/*
 * Dialogue definition whose choices carry show and enable conditions, turned into a concrete
 * Dialogue for one player by resolve(context). The constructor validates up front by building a
 * throwaway Dialogue from the nodes, so node references and action rules fail at definition time.
 * resolve drops hidden choices, evaluates enabled flags and passes the entry selector through, and
 * nodes keep insertion order throughout.
 */
package net.evvavo.shels_quest_book.dialogue.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.content.callback.LifecycleCallbacks;
import net.evvavo.shels_quest_book.dialogue.text.DialogueMessage;
import net.evvavo.shels_quest_book.dialogue.text.DialogueTextContext;

public record DialogueTemplate(
        String entryNode,
        Map<String, Node> nodes,
        LifecycleCallbacks callbacks,
        String displayName,
        @Nullable Function<DialogueTextContext, String> entrySelector
) {
    /**
     * Text key of the close choice added to nodes that would otherwise have no way to continue.
     */
    public static final String CLOSE_TEXT = "dialogue.shels_quest_book.close";

    public DialogueTemplate(String entryNode, Map<String, Node> nodes, LifecycleCallbacks callbacks, String displayName) {
        this(entryNode, nodes, callbacks, displayName, null);
    }
    public DialogueTemplate(String entryNode, Map<String, Node> nodes) {
        this(entryNode, nodes, LifecycleCallbacks.EMPTY);
    }
    public DialogueTemplate(String entryNode, Map<String, Node> nodes, LifecycleCallbacks callbacks) {
        this(entryNode, nodes, callbacks, "");
    }

    public DialogueTemplate {
        Dialogue.requireDisplayName(displayName);
        callbacks.requireOnly("on_start", "on_complete", "on_end");
        Dialogue.requireNodeId(entryNode);
        // LinkedHashMap keeps the author's node order, which DialogueGraphInspection reports
        // as-is.
        nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
        var validation = new LinkedHashMap<String, Dialogue.Node>();
        for (Node node : nodes.values()) {
            Dialogue.validateTargets(node.onEnter(), nodes);
            // Up to 64 conditional choices are allowed because only the visible ones reach the
            // resolved node, where Dialogue.Node still caps them at MAX_CHOICES.
            if (node.choices().size() > 64) throw new IllegalArgumentException("单个模板节点最多配置 64 个条件选项");
            for (Choice option : node.choices()) {
                Dialogue.validateTargets(option.choice().actions(), nodes);
                // Conditions are validated here so a bad condition fails when the template is
                // built rather than on first resolve.
                option.showIf().validate();
                option.enabledIf().validate();
        }}
        // Each node is rebuilt as a Dialogue.Node with at most MAX_CHOICES choices purely for
        // validation, so a node with ten conditional choices passes the six-choice cap here.
        nodes.forEach((id, node) -> validation.put(id, new Dialogue.Node(node.speaker(), node.messages(), node.choices().stream().limit(Dialogue.MAX_CHOICES).map(Choice::choice).toList(), node.nextNode(), node.arguments(), node.onEnter(), node.dynamicMessages())));
        // The throwaway Dialogue checks that the entry exists, that node IDs are valid and that
        // nextNode references resolve; the result is discarded, and callbacks and the selector
        // play no part in this check.
        new Dialogue(entryNode, validation);
    }

    /**
     * Builds a per-player Dialogue by dropping choices whose showIf fails and evaluating each kept
     * choice's enabled flag. If every choice of a node without nextNode is hidden, a single close
     * choice is inserted so the node still has one continuation; a node whose two choices both
     * fail showIf ends up with just the close choice.
     */
    public Dialogue resolve(ConditionContext context) {
        var resolved = new LinkedHashMap<String, Dialogue.Node>();
        nodes.forEach((id, node) -> {
            var visible = node.choices().stream().filter(option -> option.showIf().test(context))
                    .map(option -> option.resolve(context)).toList();
            if (visible.isEmpty() && node.nextNode().isEmpty()) {
                visible = List.of(new Dialogue.Choice(CLOSE_TEXT, ""));
            }
            resolved.put(id, new Dialogue.Node(node.speaker(), node.messages(), visible, node.nextNode(), node.arguments(), node.onEnter(), node.dynamicMessages()));
        });
        // The selector is passed on so resolveEntry can still pick the entry afterwards.
        return new Dialogue(entryNode, resolved, callbacks, displayName, entrySelector);
    }

    public String previewEntry() {
        return entrySelector == null ? entryNode : "";
    }

    public record Node(String speaker, List<String> messages, List<Choice> choices, String nextNode, List<String> arguments, List<DialogueAction> onEnter, Map<Integer, DialogueMessage<?>> dynamicMessages) {
        public Node(String speaker, List<String> messages, List<Choice> choices, String nextNode, List<String> arguments, List<DialogueAction> onEnter) {
            this(speaker, messages, choices, nextNode, arguments, onEnter, Map.of());
        }

        public Node(String speaker, List<String> messages, List<Choice> choices, String nextNode) {
            this(speaker, messages, choices, nextNode, List.of("player.name"));
        }
        public Node(String speaker, List<String> messages, List<Choice> choices, String nextNode, List<String> arguments) {
            this(speaker, messages, choices, nextNode, arguments, List.of());
        }
        /**
         * Unlike Dialogue.Node, having neither choices nor nextNode is allowed here: an
         * always-visible, always-enabled close choice is inserted instead. Having both is still
         * rejected, and blank argument names are refused.
         */
        public Node {
            Objects.requireNonNull(speaker);
            Objects.requireNonNull(nextNode);
            if (!nextNode.isEmpty()) Dialogue.requireNodeId(nextNode);
            messages = List.copyOf(messages);
            if (messages.isEmpty()) throw new IllegalArgumentException("节点必须包含至少一条 messages 台词");
            messages.forEach(Dialogue::requireMessage);
            dynamicMessages = DialogueMessage.snapshot(dynamicMessages, messages.size());
            choices = List.copyOf(choices);
            arguments = List.copyOf(arguments);
            onEnter = Dialogue.validateActions(onEnter);
            if (arguments.stream().anyMatch(String::isBlank)) throw new IllegalArgumentException("对话参数标识不能为空");
            if (!choices.isEmpty() && !nextNode.isEmpty()) throw new IllegalArgumentException("choices 与 next_node 不能同时定义");
            if (choices.isEmpty() && nextNode.isEmpty()) choices = List.of(new Choice(new Dialogue.Choice(CLOSE_TEXT, ""), Condition.ALWAYS, Condition.ALWAYS));
        }
    }

    public record Choice(Dialogue.Choice choice, Condition showIf, Condition enabledIf) {
        public Choice {
            Objects.requireNonNull(choice); Objects.requireNonNull(showIf); Objects.requireNonNull(enabledIf);
        }

        /**
         * Only computes enabled, requiring both the static flag and enabledIf; visibility is
         * filtered by the caller before this runs.
         */
        private Dialogue.Choice resolve(ConditionContext context) {
            return new Dialogue.Choice(choice.text(), choice.actions(), choice.enabled() && enabledIf.test(context));
    }}
}
