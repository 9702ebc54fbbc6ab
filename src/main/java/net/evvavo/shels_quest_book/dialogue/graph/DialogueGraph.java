/*
 * Immutable, display-oriented snapshot of a dialogue: nodes with their speaker, messages,
 * follow-up node, entry steps and choices, where each action is flattened to a type, a data
 * string, its target node IDs and whether it ends its action list.
 */
package net.evvavo.shels_quest_book.dialogue.graph;

import java.util.List;

import net.evvavo.shels_quest_book.dialogue.model.Dialogue;

public record DialogueGraph(String entry, boolean complete, List<Node> nodes, String displayName) {
    public DialogueGraph(String entry, boolean complete, List<Node> nodes) {
        this(entry, complete, nodes, "");
    }

    /**
     * Lists are copied into unmodifiable lists, and the display name must be non-null and at most
     * 512 characters, so the three-argument form's empty name passes.
     */
    public DialogueGraph {
        nodes = List.copyOf(nodes);
        Dialogue.requireDisplayName(displayName);
    }

    public record Node(String id, String speaker, List<String> messages, String next, List<Step> onEnter, List<Choice> choices) {
        public Node { messages = List.copyOf(messages); onEnter = List.copyOf(onEnter); choices = List.copyOf(choices); }
    }

    public record Choice(String text, boolean visible, boolean enabled, List<Step> actions) {
        public Choice { actions = List.copyOf(actions); }
    }

    public record Step(String type, String data, List<String> targets, boolean terminal) {
        public Step { targets = List.copyOf(targets); }
    }
}
