/*
 * Shows the quest relationship graph for the current pack. It asks the server for the graph and
 * draws the reply. requestGraph sends the pack name, plus the open project's id and a deep copy of
 * its draft, under a fresh request number. receive accepts only the reply that matches both the
 * token and that number. sourceTick gives up after ten seconds. The full graph is kept in
 * completeGraph, and when relation scope is on only the part around the selected node is shown.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.graph.FlowGraph;
import net.evvavo.shels_quest_book.client.graph.FlowGraphScreen;
import net.evvavo.shels_quest_book.client.quest.graph.QuestFlowGraph;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SDialogueAuthorPacket;
import net.evvavo.shels_quest_book.network.server.S2CDialogueAuthorPacket;
import net.evvavo.shels_quest_book.quest.graph.QuestGraph;

/** 任务关系图，只发送 Pack 和可选项目草稿。 */
class QuestGraphScreen extends FlowGraphScreen {
    private final QuestAuthorScreen owner;
    private FlowGraph completeGraph;
    private boolean relationScope;
    /**
     * The random start is masked to 30 bits so it is non-negative. It is incremented before each
     * send, so any earlier reply no longer matches.
     */
    private int request = UUID.randomUUID().hashCode() & 0x3fff_ffff;
    private boolean waiting;
    private long sentAt;

    QuestGraphScreen(QuestAuthorScreen owner) {
        super(owner, QuestFlowGraph.text("title"));
        this.owner = owner;
    }

    @Override
    protected Component graphName() {
        return Component.m_237113_(owner.pack);
    }

    @Override
    protected boolean canEdit() {
        return true;
    }

    @Override
    protected boolean waiting() {
        return waiting;
    }

    @Override
    protected void requestGraph() {
        // A second request is not sent while one is still pending.
        if (waiting) return;
        JsonObject data = new JsonObject();
        data.addProperty("pack", owner.pack);
        if (owner.project != null) {
            data.addProperty("id", owner.id);
            // A deep copy is sent so later edits to the draft do not change the serialized
            // request.
            data.add("project", owner.project.source().deepCopy());
        }
        waiting = true;
        error = "";
        sentAt = System.nanoTime();
        QuestNetworkHandler.sendToServer(new C2SDialogueAuthorPacket(owner.book.token, ++request, "quest_graph", data.toString()));
    }

    void receive(S2CDialogueAuthorPacket packet, JsonObject data) {
        // Replies are dropped unless a request is pending and both the book token and the latest
        // request number match.
        if (!waiting || !packet.token().equals(owner.book.token) || packet.request() != request) return;
        waiting = false;
        // A reply of another kind ends the wait with an error. "expired" uses its own localized
        // message, and any other kind shows the server's "error" text.
        if (!packet.kind().equals("quest_graph")) {
            error = packet.kind().equals("expired") ? QuestAuthorScreen.q("expired").getString()
                    : DialogueAuthorScreen.string(data, "error");
            return;
        }
        // A graph for a different pack is ignored. waiting has already been cleared, so a new
        // request can be made.
        if (!owner.pack.equals(DialogueAuthorScreen.string(data, "pack"))) return;
        try {
            boolean first = graph == null;
            completeGraph = QuestFlowGraph.of(QuestGraph.fromJson(data), owner.locale);
            // If the selected node is not in the new graph, the scoped view is centred on the
            // graph's entry node.
            if (relationScope && completeGraph.nodes().stream().noneMatch(node -> node.id().equals(selected))) {
                selected = completeGraph.entry();
            }
            updateGraph(relationScope
                    ? QuestFlowGraph.around(completeGraph, selected) : completeGraph);
            // On the first successful load, the view centres on the quest being edited when a
            // project is open.
            if (first && owner.project != null) focus(owner.id);
        } catch (RuntimeException invalid) {
            // A reply that fails to parse becomes an invalid-graph message and leaves the previous
            // graph shown.
            error = QuestFlowGraph.text("invalid_graph").getString();
        }
    }

    @Override
    protected void sourceTick() {
        // 10_000_000_000 nanoseconds is 10 seconds. After that the request is dropped and a
        // timeout message is shown.
        if (waiting && System.nanoTime() - sentAt > 10_000_000_000L) {
            waiting = false;
            error = Component.m_237115_("dialogue.shels_quest_book.graph.error_timeout").getString();
        }
    }

    @Override
    protected void editNode(String id) {
        // m_7379_ runs before the owner opens the node, so the node's editor is opened from the
        // owner screen.
        m_7379_();
        owner.openGraphNode(id);
    }

    @Override
    protected boolean supportsRelationScope() {
        return true;
    }

    @Override
    protected boolean relationScopeEnabled() {
        return relationScope;
    }

    @Override
    protected void selectedNodeChanged() {
        // In scoped mode, the neighbourhood is recomputed from the full graph and recentred each
        // time the selection changes.
        if (relationScope && completeGraph != null) {
            updateGraph(QuestFlowGraph.around(completeGraph, selected));
            focus(selected);
        }
    }

    @Override
    protected void toggleRelationScope() {
        // Toggling only changes which view is shown. No new request is sent, because the full
        // graph is already held.
        relationScope = !relationScope;
        if (completeGraph != null) {
            updateGraph(relationScope
                    ? QuestFlowGraph.around(completeGraph, selected) : completeGraph);
            focus(selected);
        }
    }

    @Override
    protected List<FlowGraph.Detail> legend() {
        // Four edge kinds, each with a fixed RGB colour.
        return List.of(
                new FlowGraph.Detail(QuestFlowGraph.text("edge.prerequisite"), 0x81abb9),
                new FlowGraph.Detail(QuestFlowGraph.text("edge.accept"), 0x96bc8c),
                new FlowGraph.Detail(QuestFlowGraph.text("edge.scheduled_accept"), 0x9c94c6),
                new FlowGraph.Detail(QuestFlowGraph.text("edge.follow_track"), 0xd7a879));
    }
}
