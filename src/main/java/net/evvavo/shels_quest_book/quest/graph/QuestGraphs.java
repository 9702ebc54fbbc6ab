/*
 * Builds the quest graph for one pack. The pack's quest documents become editable nodes, and their
 * prerequisites and quest-accepting callbacks become edges. Any quest an edge reaches outside the
 * pack is added from the loaded definitions, or as a missing node, and its own relations are
 * followed in turn. A quest being edited replaces its staged document with the in-editor source.
 * Node count, edge count and serialized size are capped, and exceeding any cap fails the whole
 * build with an IOException.
 */
package net.evvavo.shels_quest_book.quest.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.evvavo.shels_quest_book.content.authoring.PackWorkspace;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.quest.authoring.QuestProject;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.registry.QuestRegistry;

/** Builds pack-scoped quest graphs from staged authoring files. */
public class QuestGraphs {
    /**
     * MAX_NODES is checked before each insertion, so a graph holds at most 1024 nodes. MAX_EDGES
     * is compared after edges are merged, so exactly 8192 edges still passes.
     */
    public static final int MAX_NODES = 1024;
    public static final int MAX_EDGES = 8192;

    private QuestGraphs() {
    }

    /**
     * Reads the pack's documents; the registry supplies the loaded quests that complete
     * nodes and edges reaching outside the pack.
     */
    public static QuestGraph load(
            AuthoringStorage.PackFolder pack,
            String questId,
            JsonObject source
    ) throws IOException {
        // Registry quests are keyed in iteration order, and a repeated id keeps the later
        // definition.
        var loaded = new LinkedHashMap<String, QuestDefinition>();
        QuestRegistry.all().forEach(quest -> loaded.put(quest.id(), quest));
        return build(pack.key(), PackWorkspace.read(pack), loaded, questId, source);
    }

    /** Builds the graph from the pack's quest documents plus loaded definitions keyed by quest id. */
    public static QuestGraph build(
            String pack,
            List<PackWorkspace.Document> documents,
            Map<String, QuestDefinition> loadedDefinitions,
            String questId,
            JsonObject editingSource
    ) throws IOException {
        // The TreeMap orders nodes by quest id, and two documents with the same id leave only the
        // last one.
        var sources = new TreeMap<String, PackWorkspace.Document>();
        PackWorkspace.view(documents, true).values().stream().filter(document -> document.kind().equals("quest"))
                .forEach(document -> sources.put(document.id(), document));
        // An empty questId means nothing is being edited. Otherwise the quest must already be in
        // the pack, and it is swapped for a draft document built from the editor's source with no
        // error.
        if (!questId.isEmpty()) {
            if (!sources.containsKey(questId)) {
                throw new IOException("当前编辑的任务不属于所选数据包");
            }
            sources.put(questId, new PackWorkspace.Document(
                    pack,
                    "quest",
                    questId,
                    true,
                    "",
                    new byte[0],
                    new QuestProject(editingSource).source(),
                    ""
            ));
        }
        var nodes = new LinkedHashMap<String, QuestGraph.Node>();
        var edges = new LinkedHashSet<QuestGraph.Edge>();
        // Any RuntimeException while reading a document turns it into an error node instead of
        // failing the build. That node uses the id as its title, the "other" category and zero
        // counts, keeps the draft flag, and uses a fixed message when the exception has none.
        for (var document : sources.values()) {
            // Checked before insertion: once 1024 nodes exist, the next document throws.
            if (nodes.size() >= MAX_NODES) {
                throw new IOException("任务图超过 " + MAX_NODES + " 个节点，请拆分数据包");
            }
            try {
                if (!document.error().isEmpty()) {
                    throw new IllegalArgumentException(document.error());
                }
                // Drafts carry the whole project JSON. Staged documents only have a definition, so
                // it is wrapped under "definition" to give QuestProject the same shape.
                var root = new JsonObject();
                if (document.draft()) {
                    root = document.json();
                } else {
                    root.add("definition", document.definition());
                }
                var project = new QuestProject(root);
                var definition = project.definition();
                var titleKey = project.textKey("title");
                // Parsing here means that a RuntimeException from the definition sends the
                // document to the error node below.
                QuestDefinition.fromJson(document.id(), definition);
                var translations = new LinkedHashMap<String, String>();
                // Only locales whose dictionary contains the title key add a translation.
                project.source().getAsJsonObject("languages").entrySet().forEach(locale -> {
                    var dictionary = locale.getValue().getAsJsonObject();
                    if (dictionary.has(titleKey)) {
                        translations.put(locale.getKey(), dictionary.get(titleKey).getAsString());
                    }
                });
                var stages = definition.has("stages") ? definition.getAsJsonArray("stages") : new JsonArray();
                // Top-level objectives plus each stage's objectives. For example, 2 at the top and
                // stages with 1 and 3 give 6.
                var objectives = array(definition, "objectives").size();
                for (var stage : stages) {
                    objectives += array(stage.getAsJsonObject(), "objectives").size();
                }
                // Edges are gathered locally and merged only after the node is stored, so a
                // document whose relations throw adds no edges.
                var localEdges = new LinkedHashSet<QuestGraph.Edge>();
                relations(document.id(), definition, localEdges);
                nodes.put(document.id(), new QuestGraph.Node(
                        document.id(),
                        titleKey,
                        translations,
                        text(definition, "category", "shels_quest_book:main"),
                        text(definition, "confirmation", "auto").toLowerCase(Locale.ROOT),
                        pack,
                        objectives,
                        Math.max(1, stages.size()),
                        true,
                        document.draft(),
                        false,
                        ""
                ));
                edges.addAll(localEdges);
            } catch (RuntimeException exception) {
                nodes.put(document.id(), new QuestGraph.Node(
                        document.id(),
                        document.id(),
                        Map.of(),
                        "shels_quest_book:other",
                        "auto",
                        pack,
                        0,
                        0,
                        true,
                        document.draft(),
                        false,
                        exception.getMessage() == null ? "任务格式无效" : exception.getMessage()
                ));
            }
        }
        // Both ends of every edge are queued. Ends that are already nodes are skipped, so only
        // quests outside the pack are expanded.
        var pending = new ArrayDeque<String>();
        edges.forEach(edge -> {
            pending.add(edge.from());
            pending.add(edge.to());
        });
        while (!pending.isEmpty()) {
            var related = pending.removeFirst();
            if (nodes.containsKey(related)) {
                continue;
            }
            // The same node cap applies while the graph expands beyond the pack.
            if (nodes.size() >= MAX_NODES) {
                throw new IOException("关联任务图超过 " + MAX_NODES + " 个节点，请拆分任务链");
            }
            var definition = loadedDefinitions.get(related);
            // An id with no loaded definition becomes a non-editable missing node, and it is not
            // expanded further.
            if (definition == null) {
                nodes.put(related, new QuestGraph.Node(related, related, Map.of(), "shels_quest_book:other", "auto", "", 0, 0, false, false, true, ""));
                continue;
            }
            // Quests outside the pack are read-only nodes whose source is "loaded". They have no
            // translations.
            nodes.put(related, new QuestGraph.Node(
                    related,
                    definition.textKey("title"),
                    Map.of(),
                    definition.categoryId().toString(),
                    definition.completion().name().toLowerCase(Locale.ROOT),
                    "loaded",
                    definition.objectives().size(),
                    definition.stageCount(),
                    false,
                    false,
                    false,
                    ""
            ));
            // The loaded definition is rebuilt into the JSON shape that relations reads:
            // prerequisites, callbacks, and stages with their id and callbacks. If a callbacks
            // toJson call fails, those callbacks are left out, so the node stays but has fewer
            // edges.
            var relationSource = new JsonObject();
            var prerequisites = new JsonArray();
            definition.prerequisites().forEach(prerequisites::add);
            relationSource.add("prerequisites", prerequisites);
            try {
                relationSource.add("callbacks", definition.callbacks().toJson());
            } catch (RuntimeException ignored) {
            }
            var stages = new JsonArray();
            for (var stageDefinition : definition.stages()) {
                var stage = new JsonObject();
                stage.addProperty("id", stageDefinition.id());
                try {
                    stage.add("callbacks", stageDefinition.callbacks().toJson());
                } catch (RuntimeException ignored) {
                }
                stages.add(stage);
            }
            relationSource.add("stages", stages);
            var localEdges = new LinkedHashSet<QuestGraph.Edge>();
            relations(related, relationSource, localEdges);
            edges.addAll(localEdges);
            // Queuing the new endpoints makes the expansion breadth-first across quest chains. The
            // nodes.containsKey check stops cycles from looping.
            localEdges.forEach(edge -> {
                pending.add(edge.from());
                pending.add(edge.to());
            });
            // Checked inside the loop so that a long chain fails as soon as it passes the edge
            // cap.
            if (edges.size() > MAX_EDGES) {
                throw new IOException("任务图连线过多，请拆分任务链");
            }
        }
        // Also checked after the loop, which covers graphs that needed no expansion at all.
        if (edges.size() > MAX_EDGES) {
            throw new IOException("任务图连线过多，请拆分数据包");
        }
        var graph = new QuestGraph(pack, List.copyOf(nodes.values()), List.copyOf(edges));
        // The final guard limits the serialized JSON to 900000 characters.
        if (graph.toJson().toString().length() > 900000) {
            throw new IOException("任务图过大，请拆分数据包");
        }
        return graph;
    }

    /**
     * A "prerequisites" array takes precedence over a single "prerequisite", and each one gives an
     * edge from the prerequisite to this quest. Quest-level callbacks get no event prefix. Stage
     * callbacks are prefixed "stageId/", so stage "gather" with trigger "on_complete" gives the
     * event "gather/on_complete".
     */
    private static void relations(String questId, JsonObject definition, Set<QuestGraph.Edge> edges) {
        if (definition.has("prerequisites")) {
            for (var prerequisite : definition.getAsJsonArray("prerequisites")) {
                add(edges, prerequisite.getAsString(), questId, "prerequisite", "");
            }
        } else if (definition.has("prerequisite")) {
            add(edges, text(definition, "prerequisite", ""), questId, "prerequisite", "");
        }
        callbacks(questId, definition, "", edges);
        for (var stage : array(definition, "stages")) {
            var stageDefinition = stage.getAsJsonObject();
            callbacks(questId, stageDefinition, text(stageDefinition, "id", "") + "/", edges);
        }
    }

    /**
     * Each trigger key maps to an array of action objects. A type without a namespace gains
     * "shels_quest_book:", so "accept_quest" matches "shels_quest_book:accept_quest". Actions of
     * any other type add no edge.
     */
    private static void callbacks(String questId, JsonObject owner, String prefix, Set<QuestGraph.Edge> edges) {
        if (!owner.has("callbacks")) {
            return;
        }
        for (var trigger : owner.getAsJsonObject("callbacks").entrySet()) {
            for (var value : trigger.getValue().getAsJsonArray()) {
                var action = value.getAsJsonObject();
                var type = text(action, "type", "");
                if (!type.contains(":")) {
                    type = "shels_quest_book:" + type;
                }
                var event = prefix + trigger.getKey();
                // A scheduled acceptance points from this quest to the quest it schedules.
                if (type.equals("shels_quest_book:schedule_quest")) {
                    add(edges, questId, text(action, "quest", ""), "scheduled_accept", event);
                } else if (type.equals("shels_quest_book:accept_quest") || type.equals("shels_quest_book:accept_available_quests")) {
                    // An accept action may name one "quest", a "quests" list, or both, and each
                    // named quest gives an accept edge.
                    if (action.has("quest")) {
                        add(edges, questId, text(action, "quest", ""), "accept", event);
                    }
                    for (var activated : array(action, "quests")) {
                        add(edges, questId, activated.getAsString(), "accept", event);
                    }
                    // follow_track only comes from quest-level on_complete actions of type
                    // accept_available_quests, and its target is track_after_completion.
                    if (prefix.isEmpty() && trigger.getKey().equals("on_complete") && type.equals("shels_quest_book:accept_available_quests")) {
                        add(edges, questId, text(action, "track_after_completion", ""), "follow_track", event);
                    }
                }
            }
        }
    }

    /**
     * A blank endpoint is dropped, so an absent "quest" field (which falls back to "") adds
     * nothing. Record equality lets the set merge identical edges.
     */
    private static void add(Set<QuestGraph.Edge> edges, String from, String to, String kind, String event) {
        if (!from.isBlank() && !to.isBlank()) {
            edges.add(new QuestGraph.Edge(from, to, kind, event));
        }
    }

    /**
     * A missing key yields an empty array. A present value that is not an array throws.
     */
    private static JsonArray array(JsonObject owner, String key) {
        return owner.has(key) ? owner.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * getAsString throws for objects and arrays, and those errors reach the caller.
     */
    private static String text(JsonObject owner, String key, String fallback) {
        return owner.has(key) ? owner.get(key).getAsString() : fallback;
    }
}
