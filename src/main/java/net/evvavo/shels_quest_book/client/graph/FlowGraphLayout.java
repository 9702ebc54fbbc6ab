/*
 * Computes a left-to-right layered drawing of a FlowGraph in one call to of(). It drops
 * cycle-closing edges found by depth-first search, ranks nodes by longest path over the remaining
 * acyclic edges, and orders each rank column with alternating barycenter sweeps. It then places
 * fixed-size cards and builds orthogonal polyline links. Cards and paths share one local space of
 * width by height, with a margin around the cards kept free for link routing bands.
 */
package net.evvavo.shels_quest_book.client.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public record FlowGraphLayout(
        Map<String, Card> cards,
        List<Link> links,
        double width,
        double height,
        int cardWidth,
        int cardHeight
) {
    public static final int CARD_WIDTH = 224;
    public static final int CARD_HEIGHT = 88;

    private static final int ROW_GAP = 32;
    private static final int COLUMN_GAP = 88;
    private static final int LANE_GAP = 6;

    /**
     * Top-left corner of a card; links leave at x + cardWidth and enter at x.
     */
    public record Card(double x, double y) {}

    public record Point(double x, double y) {}

    public record Link(FlowGraph.Edge edge, List<Point> path) {
        public Link {
            path = List.copyOf(path);
        }
    }

    public static FlowGraphLayout of(FlowGraph graph) {
        return of(graph, false);
    }

    /**
     * Compact mode shrinks cards, gaps and port spacing, and all later steps read these locals
     * rather than the constants.
     */
    public static FlowGraphLayout of(FlowGraph graph, boolean compact) {
        int cardWidth = compact ? 132 : CARD_WIDTH;
        int cardHeight = compact ? 36 : CARD_HEIGHT;
        int rowGap = compact ? 14 : ROW_GAP;
        int columnGap = compact ? 34 : COLUMN_GAP;
        LinkedHashSet<String> nodeIds = new LinkedHashSet<>();
        graph.nodes().forEach(node -> nodeIds.add(node.id()));
        // Edges naming unknown ids are dropped and equal records collapse into one, so every later
        // lookup by an edge endpoint finds a node. Duplicate node ids also collapse into one node.
        List<FlowGraph.Edge> edges = graph.edges().stream()
                .filter(edge -> nodeIds.contains(edge.from()) && nodeIds.contains(edge.to()))
                .distinct()
                .toList();

        Map<String, List<FlowGraph.Edge>> outgoing = new HashMap<>();
        Map<String, List<FlowGraph.Edge>> incoming = new HashMap<>();
        edges.forEach(edge -> {
            outgoing.computeIfAbsent(edge.from(), ignored -> new ArrayList<>()).add(edge);
            incoming.computeIfAbsent(edge.to(), ignored -> new ArrayList<>()).add(edge);
        });

        // The entry node, when present, goes first so the search starts there and edges along its
        // reachable paths stay forward. The other nodes follow in list order to cover everything
        // not reachable from it.
        List<String> roots = new ArrayList<>();
        if (nodeIds.contains(graph.entry())) {
            roots.add(graph.entry());
        }
        nodeIds.stream().filter(id -> !id.equals(graph.entry())).forEach(roots::add);

        // Iterative depth-first search: state 1 means on the current stack, 2 means finished, and
        // absent means unvisited. nextEdge remembers which outgoing edge each stacked node tries
        // next, so no recursion is needed.
        Set<FlowGraph.Edge> feedback = new HashSet<>();
        Map<String, Integer> state = new HashMap<>();
        for (String root : roots) {
            if (state.containsKey(root)) {
                continue;
            }
            ArrayDeque<String> stack = new ArrayDeque<>();
            Map<String, Integer> nextEdge = new HashMap<>();
            stack.push(root);
            state.put(root, 1);
            while (!stack.isEmpty()) {
                String current = stack.peek();
                List<FlowGraph.Edge> currentOutgoing = outgoing.getOrDefault(current, List.of());
                int index = nextEdge.getOrDefault(current, 0);
                if (index == currentOutgoing.size()) {
                    state.put(current, 2);
                    stack.pop();
                    continue;
                }
                nextEdge.put(current, index + 1);
                FlowGraph.Edge edge = currentOutgoing.get(index);
                // An edge into a node still on the stack closes a cycle, self-loops included, so
                // it is marked as feedback. Ignoring all feedback edges leaves an acyclic graph.
                if (state.getOrDefault(edge.to(), 0) == 1) {
                    feedback.add(edge);
                    continue;
                }
                // Finished nodes are not pushed again; edges into them are kept.
                if (!state.containsKey(edge.to())) {
                    state.put(edge.to(), 1);
                    stack.push(edge.to());
                }
            }
        }

        Map<String, Integer> rank = new HashMap<>();
        Map<String, Integer> indegree = new HashMap<>();
        nodeIds.forEach(id -> {
            rank.put(id, 0);
            indegree.put(id, 0);
        });
        // Only non-feedback edges count toward indegree, so Kahn's algorithm below dequeues every
        // node.
        edges.stream().filter(edge -> !feedback.contains(edge))
                .forEach(edge -> indegree.merge(edge.to(), 1, Integer::sum));
        ArrayDeque<String> ready = new ArrayDeque<>();
        roots.stream().filter(id -> indegree.get(id) == 0).forEach(ready::add);
        while (!ready.isEmpty()) {
            String current = ready.removeFirst();
            for (FlowGraph.Edge edge : outgoing.getOrDefault(current, List.of())) {
                if (feedback.contains(edge)) {
                    continue;
                }
                // A rank becomes one more than the largest rank of any predecessor: for A→B, A→C
                // and B→C, the ranks are A 0, B 1 and C 2.
                rank.merge(edge.to(), rank.get(current) + 1, Math::max);
                if (indegree.merge(edge.to(), -1, Integer::sum) == 0) {
                    ready.add(edge.to());
                }
            }
        }

        // Groups nodes into columns by rank; within a column they start in node list order.
        TreeMap<Integer, List<String>> layers = new TreeMap<>();
        nodeIds.forEach(id -> layers.computeIfAbsent(rank.get(id), ignored -> new ArrayList<>()).add(id));
        // Six sweeps alternate. Even passes go from the lowest rank up and sort nodes by the mean
        // index of their predecessors; odd passes go from the highest rank down and use
        // successors. Indices are reset from the current orders at the start of each pass and
        // updated after each column, so the next column sees the new order.
        for (int pass = 0; pass < 6; pass++) {
            boolean backward = pass % 2 == 0;
            List<List<String>> orderedLayers = new ArrayList<>(layers.values());
            if (!backward) {
                Collections.reverse(orderedLayers);
            }
            Map<String, Double> position = new HashMap<>();
            layers.values().forEach(layer -> {
                for (int index = 0; index < layer.size(); index++) {
                    position.put(layer.get(index), (double) index);
                }
            });
            for (List<String> layer : orderedLayers) {
                Map<String, Double> barycenter = new HashMap<>();
                for (String id : layer) {
                    List<FlowGraph.Edge> neighbors = backward
                            ? incoming.getOrDefault(id, List.of())
                            : outgoing.getOrDefault(id, List.of());
                    double value = neighbors.stream()
                            .filter(edge -> !feedback.contains(edge))
                            .mapToDouble(edge -> position.get(backward ? edge.from() : edge.to()))
                            .average()
                            .orElse(position.get(id));
                    barycenter.put(id, value);
                }
                layer.sort(Comparator.comparingDouble(barycenter::get));
                for (int index = 0; index < layer.size(); index++) {
                    position.put(layer.get(index), (double) index);
                }
            }
        }

        int layerCount = layers.isEmpty() ? 0 : layers.lastKey() + 1;
        int maxLayerSize = layers.values().stream().mapToInt(List::size).max().orElse(0);
        // The margin grows by LANE_GAP per edge up to 12 edges; for example, 5 edges give 32 + 30
        // = 62.
        double laneMargin = 32 + Math.min(12, edges.size()) * LANE_GAP;
        // Height of the tallest column; in normal mode, 3 cards give 3 × (88 + 32) − 32 = 328.
        double contentHeight = maxLayerSize == 0 ? 0 : maxLayerSize * (cardHeight + rowGap) - rowGap;
        LinkedHashMap<String, Card> cards = new LinkedHashMap<>();
        layers.forEach((layerIndex, ids) -> {
            double layerHeight = ids.size() * (cardHeight + rowGap) - rowGap;
            // Centres each column on the tallest one: a lone normal card beside a column 328 high
            // starts 120 below the margin. Columns sit cardWidth + columnGap apart, which is 312
            // in normal mode.
            double startY = laneMargin + (contentHeight - layerHeight) / 2;
            for (int index = 0; index < ids.size(); index++) {
                cards.put(ids.get(index), new Card(
                        laneMargin + layerIndex * (cardWidth + columnGap),
                        startY + index * (cardHeight + rowGap)
                ));
            }
        });

        Map<String, Integer> outputSlot = new HashMap<>();
        Map<String, Integer> inputSlot = new HashMap<>();
        List<Link> links = new ArrayList<>();
        int routeIndex = 0;
        for (FlowGraph.Edge edge : edges) {
            Card source = cards.get(edge.from());
            Card target = cards.get(edge.to());
            double portStart = compact ? 6 : 20;
            double portRange = compact ? Math.max(8, cardHeight - 12) : 54;
            // Slots count from 1 per node in edge order, and ports spread evenly down the card
            // side. With two outgoing edges in normal mode, they leave 20 + 54/3 = 38 and 20 +
            // 108/3 = 56 below the card top.
            int outputIndex = outputSlot.merge(edge.from(), 1, Integer::sum);
            int inputIndex = inputSlot.merge(edge.to(), 1, Integer::sum);
            double sourceY = source.y() + portStart + portRange * outputIndex / (outgoing.get(edge.from()).size() + 1);
            double targetY = target.y() + portStart + portRange * inputIndex / (incoming.get(edge.to()).size() + 1);
            double startX = source.x() + cardWidth;
            double endX = target.x();
            List<Point> path = new ArrayList<>();
            path.add(new Point(startX, sourceY));
            // Vertical lane just right of the source, staggered by route index so parallel links
            // do not share one line.
            double laneX = compact
                    ? startX + 10 + routeIndex % 4 * 4
                    : startX + 16 + routeIndex % 8 * LANE_GAP;
            path.add(new Point(laneX, sourceY));
            // Links to the next column need only an elbow. Forward links that skip columns run
            // along the band above the cards, while links to the same or an earlier column run
            // below them. Since routeIndex stays below the edge count, the offset 16 + (i mod 12)
            // × 6 stays within laneMargin.
            if (rank.get(edge.to()) == rank.get(edge.from()) + 1) {
                path.add(new Point(laneX, targetY));
            } else {
                double routeY = rank.get(edge.to()) > rank.get(edge.from())
                        ? 16 + routeIndex % 12 * LANE_GAP
                        : laneMargin + contentHeight + 16 + routeIndex % 12 * LANE_GAP;
                path.add(new Point(laneX, routeY));
                // Turns toward the target 16 units before its left side, then enters it
                // horizontally.
                path.add(new Point(endX - 16, routeY));
                path.add(new Point(endX - 16, targetY));
            }
            path.add(new Point(endX, targetY));
            links.add(new Link(edge, path));
            routeIndex++;
        }

        // The extent covers both margins plus all columns, or plus the tallest column and 16, and
        // never drops below 80, so an empty graph yields 80 × 80.
        return new FlowGraphLayout(
                Collections.unmodifiableMap(cards),
                List.copyOf(links),
                Math.max(80, laneMargin * 2 + layerCount * (cardWidth + columnGap) - columnGap),
                Math.max(80, laneMargin * 2 + contentHeight + 16),
                cardWidth,
                cardHeight
        );
    }
}
