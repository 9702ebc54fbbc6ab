/*
 * Converts a DialogueGraph into the generic FlowGraph model for display. Edges are gathered first
 * from each node's next link, its on-enter step targets and its choice action targets. A
 * breadth-first walk over those edges from the entry then marks reachable ids. Nodes are then
 * built with a detail list covering id, source kind, entry and unreachable flags, speaker,
 * messages, steps, next link and choices. resolve turns text keys into components, and editable
 * switches between draft and live-state labels.
 */
package net.evvavo.shels_quest_book.client.dialogue.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.graph.FlowGraph;
import net.evvavo.shels_quest_book.dialogue.graph.DialogueGraph;

public class DialogueFlowGraph {
    private static final int TEXT = 0x00DFE4EC;
    private static final int MUTED = 0x009AA7BA;
    private static final int GOLD = 0x00E7C98B;
    private DialogueFlowGraph() {}

    private static Component label(String key, Object... args) {
        return Component.m_237110_("dialogue.shels_quest_book.graph." + key, args);
    }

    public static FlowGraph of(DialogueGraph source, Function<String, Component> resolve, boolean editable) {
        List<FlowGraph.Edge> edges = new ArrayList<>();
        for (DialogueGraph.Node node : source.nodes()) {
            // One edge per kind of link: next, one edge per on-enter step target, and one per
            // target of each choice action.
            if (!node.next().isEmpty()) edges.add(new FlowGraph.Edge(node.id(), node.next(), "next", label("next", node.next())));
            for (DialogueGraph.Step step : node.onEnter())
                for (String target : step.targets()) edges.add(new FlowGraph.Edge(node.id(), target, "enter", label("on_enter")));
            for (int i = 0; i < node.choices().size(); i++)
                for (DialogueGraph.Step step : node.choices().get(i).actions())
                    for (String target : step.targets()) edges.add(new FlowGraph.Edge(node.id(), target, "choice",
                            Component.m_237113_(i + 1 + ". ").m_7220_(resolve.apply(node.choices().get(i).text()))));
        }
        Set<String> reachable = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        // The walk starts at the entry id even if no node has that id; edge targets outside the
        // node list can also end up in the set.
        queue.add(source.entry());
        Map<String, List<String>> outgoing = new HashMap<>();
        edges.forEach(edge -> outgoing.computeIfAbsent(edge.from(), key -> new ArrayList<>()).add(edge.to()));
        while (!queue.isEmpty()) {
            String id = queue.removeFirst();
            // add() returns false for an id already seen, so cycles and repeated targets stop
            // expanding instead of looping.
            if (reachable.add(id)) queue.addAll(outgoing.getOrDefault(id, List.of()));
        }
        List<FlowGraph.Node> nodes = new ArrayList<>();
        for (DialogueGraph.Node node : source.nodes()) {
            List<FlowGraph.Detail> details = new ArrayList<>();
            details.add(new FlowGraph.Detail(Component.m_237113_(node.id()), GOLD));
            // Editable graphs are always labelled as drafts; otherwise complete() picks between
            // the full-template and provider-snapshot labels.
            details.add(new FlowGraph.Detail(label(editable ? "draft_template" : source.complete() ? "full_template" : "provider_snapshot"), MUTED));
            if (node.id().equals(source.entry())) details.add(new FlowGraph.Detail(label("entry"), GOLD));
            if (!reachable.contains(node.id())) details.add(new FlowGraph.Detail(label("unreachable"), 0x00BE9FCB));
            if (!node.speaker().isBlank()) details.add(new FlowGraph.Detail(resolve.apply(node.speaker()), MUTED));
            details.add(new FlowGraph.Detail(label("messages"), GOLD));
            for (int i = 0; i < node.messages().size(); i++) {
                String key = node.messages().get(i);
                Component message = resolve.apply(key);
                details.add(new FlowGraph.Detail(Component.m_237113_(i + 1 + ". ").m_7220_(message), TEXT));
                // When the resolved text differs from the raw key, the key is listed under it in
                // the muted colour, so both the text and its key are visible.
                if (!message.getString().equals(key)) details.add(new FlowGraph.Detail(Component.m_237113_(key), MUTED));
            }
            if (!node.onEnter().isEmpty()) {
                details.add(new FlowGraph.Detail(label("on_enter"), GOLD));
                steps(details, node.onEnter());
            }
            if (!node.next().isEmpty()) details.add(new FlowGraph.Detail(label("next", node.next()), GOLD));
            for (int i = 0; i < node.choices().size(); i++) {
                DialogueGraph.Choice choice = node.choices().get(i);
                details.add(new FlowGraph.Detail(Component.m_237113_(i + 1 + ". ").m_7220_(resolve.apply(choice.text())), GOLD));
                // The live status is shown only for non-editable graphs, and hidden takes
                // precedence over disabled.
                if (!editable) details.add(new FlowGraph.Detail(label(!choice.visible() ? "hidden" : !choice.enabled() ? "disabled" : "available"), MUTED));
                if (choice.actions().isEmpty()) details.add(new FlowGraph.Detail(label("stay"), MUTED));
                else steps(details, choice.actions());
            }
            // The card summary is the first resolved message, or a no-messages label when the list
            // is empty.
            Component summary = node.messages().isEmpty() ? label("no_messages") : resolve.apply(node.messages().get(0));
            nodes.add(new FlowGraph.Node(node.id(), Component.m_237113_(node.id()), summary, label(
                    "summary", node.messages().size(), node.choices().size()), !reachable.contains(node.id()), editable, details));
        }
        return new FlowGraph(source.entry(), nodes, edges);
    }

    private static void steps(List<FlowGraph.Detail> details, List<DialogueGraph.Step> steps) {
        for (int i = 0; i < steps.size(); i++) {
            DialogueGraph.Step step = steps.get(i);
            details.add(new FlowGraph.Detail(Component.m_237113_(i + 1 + ". " + step.type()), TEXT));
            // Step data equal to exactly "{}" is treated as empty and left out.
            if (!step.data().equals("{}")) details.add(new FlowGraph.Detail(Component.m_237113_(step.data()), MUTED));
        }
    }

}
