/*
 * Immutable input for flow layouts: nodes carry display text and colored detail lines, edges join
 * node ids, and entry names the preferred starting node. List.copyOf isolates the records from
 * later changes to caller lists and rejects null elements.
 */
package net.evvavo.shels_quest_book.client.graph;

import java.util.List;

import net.minecraft.network.chat.Component;

public record FlowGraph(String entry, List<Node> nodes, List<Edge> edges) {
    public FlowGraph {
        nodes = List.copyOf(nodes);
        edges = List.copyOf(edges);
    }

    public record Detail(Component text, int color) {}

    public record Node(
            String id,
            Component title,
            Component summary,
            Component metadata,
            boolean muted,
            boolean editable,
            List<Detail> details
    ) {
        public Node {
            details = List.copyOf(details);
        }

        public String searchText() {
            // Metadata is left out of the search text. With no details, the text ends in a newline
            // after the summary.
            return id + "\n" + title.getString() + "\n" + summary.getString() + "\n"
                    + String.join("\n", details.stream().map(detail -> detail.text().getString()).toList());
        }
    }

    public record Edge(String from, String to, String kind, Component label) {}
}
