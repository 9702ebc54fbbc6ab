/*
 * Turns a quest dependency graph into FlowGraph input. of builds one node per quest with a title,
 * a status, a summary and coloured detail lines, then one labelled edge per dependency, and picks
 * an entry node. around narrows a built FlowGraph to one node and its direct neighbours. Every
 * graph string goes through text, which adds the shared translation key prefix.
 */
package net.evvavo.shels_quest_book.client.quest.graph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.graph.FlowGraph;
import net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.graph.QuestGraph;

/** 将任务依赖图转换为界面无关的流程图输入，并为每个节点附带诊断详情；节点名称优先使用本地化标题。 */
public class QuestFlowGraph {

    private QuestFlowGraph() {
    }

    /**
     * Keys are relative: text("summary", 3, 2) looks up quest.shels_quest_book.graph.summary with
     * those two arguments.
     */
    public static Component text(String key, Object... arguments) {
        return Component.m_237110_("quest.shels_quest_book.graph." + key, arguments);
    }

    public static FlowGraph of(QuestGraph graph, String locale) {
        List<FlowGraph.Node> nodes = new ArrayList<>();
        List<FlowGraph.Edge> edges = new ArrayList<>();

        for (QuestGraph.Node quest : graph.nodes()) {
            // A translation for the given locale is shown as literal text; otherwise quest.title()
            // is used as a translation key.
            Component title = quest.translations().containsKey(locale)
                    ? Component.m_237113_(quest.translations().get(locale))
                    : Component.m_237115_(quest.title());
            Component category = Component.m_237115_(
                    ClientQuestCategories.get(QuestPrimaryCategory.parseCategoryId(quest.category())).name());
            // Checks run in priority order: missing beats invalid, invalid beats draft or
            // published, and a quest that is none of these and not editable is external.
            String statusKey = quest.missing() ? "missing" : !quest.error().isEmpty()
                    ? "invalid" : quest.editable() ? quest.draft() ? "draft" : "published" : "external";
            // Broken quests show their problem as the status line; healthy ones show their
            // category name instead.
            Component status = quest.missing() || !quest.error().isEmpty()
                    ? text(statusKey) : category;
            Component summary = text("summary", quest.objectives(), quest.stages());

            List<FlowGraph.Detail> details = new ArrayList<>();
            details.add(new FlowGraph.Detail(title, 0xE7C98B));
            details.add(new FlowGraph.Detail(Component.m_237113_(quest.id()), 0x9AA7BA));
            details.add(new FlowGraph.Detail(text(statusKey), 0xBE9FCB));
            // Detail lines run title, id, status, error, category, summary, confirmation, then
            // source or hint; the error line is added only when an error text exists.
            if (!quest.error().isEmpty()) {
                details.add(new FlowGraph.Detail(Component.m_237113_(quest.error()), 0xEEAB99));
            }
            details.add(new FlowGraph.Detail(text("category", category), 0xDFE4EC));
            details.add(new FlowGraph.Detail(summary, 0xDFE4EC));
            details.add(new FlowGraph.Detail(text("confirmation",
                    Component.m_237115_("quest.shels_quest_book.author.value." + quest.confirmation())), 0xDFE4EC));
            if (quest.editable()) {
                details.add(new FlowGraph.Detail(Component.m_237113_(quest.source()), 0x9AA7BA));
            }
            // Missing quests get neither a source line nor the external hint.
            if (!quest.editable() && !quest.missing()) {
                details.add(new FlowGraph.Detail(text("external_hint"), 0x9AA7BA));
            }
            nodes.add(new FlowGraph.Node(quest.id(), title, status, summary,
                    quest.missing() || !quest.error().isEmpty(), quest.editable(), details));
        }
        for (QuestGraph.Edge edge : graph.edges()) {
            Component label = text("edge." + edge.kind());
            if (!edge.event().isBlank()) {
                // Only the part after the last slash is translated: event "foo/kill" becomes "foo
                // · " followed by text("event.kill"), while "kill" alone is translated whole.
                int separator = edge.event().lastIndexOf('/');
                String eventName = separator < 0 ? edge.event() : edge.event().substring(separator + 1);
                Component event = text("event." + eventName);
                if (separator >= 0) {
                    event = Component.m_237113_(edge.event().substring(0, separator) + " · ").m_7220_(event);
                }
                label = label.m_6881_().m_130946_(" · ").m_7220_(event);
            }
            edges.add(new FlowGraph.Edge(edge.from(), edge.to(), edge.kind(), label));
        }
        // The entry is the first editable quest that no prerequisite edge points to; if none
        // qualifies the first node is used, and an empty graph gives "".
        String entry = graph.nodes().stream()
                .filter(QuestGraph.Node::editable)
                .filter(quest -> graph.edges().stream().noneMatch(edge ->
                        edge.kind().equals("prerequisite") && edge.to().equals(quest.id())))
                .map(QuestGraph.Node::id)
                .findFirst()
                .orElse(graph.nodes().isEmpty() ? "" : graph.nodes().get(0).id());
        return new FlowGraph(entry, nodes, edges);
    }

    public static FlowGraph around(FlowGraph graph, String center) {
        // A null or blank center leaves the graph as it is.
        if (center == null || center.isBlank()) {
            return graph;
        }
        // Visible means the center plus every node one edge away in either direction; edges
        // between two neighbours are kept too, but nothing two hops out.
        LinkedHashSet<String> visible = new LinkedHashSet<>();
        visible.add(center);
        graph.edges().forEach(edge -> {
            if (edge.from().equals(center)) {
                visible.add(edge.to());
            }
            if (edge.to().equals(center)) {
                visible.add(edge.from());
            }
        });
        // The original entry survives only if it is still visible; otherwise the center becomes
        // the entry.
        return new FlowGraph(visible.contains(graph.entry()) ? graph.entry() : center,
                graph.nodes().stream().filter(node -> visible.contains(node.id())).toList(),
                graph.edges().stream().filter(edge -> visible.contains(edge.from()) && visible.contains(edge.to())).toList());
    }
}
