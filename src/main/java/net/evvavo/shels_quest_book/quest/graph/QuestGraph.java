/*
 * Immutable view-model of one pack's quest graph: a node per quest and directed edges between
 * quest ids. Gson turns it into a JSON object and back.
 */
package net.evvavo.shels_quest_book.quest.graph;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/** Pack quest graph view-model. */
public record QuestGraph(String pack, List<Node> nodes, List<Edge> edges) {
    public record Node(
            String id,
            String title,
            Map<String, String> translations,
            String category,
            String confirmation,
            String source,
            int objectives,
            int stages,
            boolean editable,
            boolean draft,
            boolean missing,
            String error
    ) {
        /**
         * The translations map is copied so that later changes to the caller's map do not reach
         * the node. Map.copyOf also rejects null keys and values.
         */
        public Node {
            translations = Map.copyOf(translations);
        }
    }
    /**
     * from and to are quest ids. kind names the relation, and event names the callback trigger
     * that created it, or is empty for prerequisites.
     */
    public record Edge(String from, String to, String kind, String event) {}

    /**
     * Copying makes both lists unmodifiable, and List.copyOf throws on null elements.
     */
    public QuestGraph {
        nodes = List.copyOf(nodes);
        edges = List.copyOf(edges);
    }

    private static final Gson GSON = new Gson();

    public JsonObject toJson() {
        return GSON.toJsonTree(this).getAsJsonObject();
    }

    public static QuestGraph fromJson(JsonObject value) {
        return GSON.fromJson(value, QuestGraph.class);
    }
}
