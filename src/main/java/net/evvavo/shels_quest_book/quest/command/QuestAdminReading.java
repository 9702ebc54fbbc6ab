/*
 * Admin helpers for a player's dialogue read history: marking a node or one of its messages as
 * read, and listing a dialogue's read state as packet rows. `mark` parses a read id, builds the
 * dialogue graph for that player, checks that the node and message exist, and then records the
 * read. `inspect` merges the graph's node ids with node ids that appear only in history, then
 * emits one selection row, one row per node and one row per message. Both methods use
 * `knownMessages` to get a node's message keys, either from the live node or rebuilt from history.
 */
package net.evvavo.shels_quest_book.quest.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.progress.DialogueReadHistory;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;
import net.evvavo.shels_quest_book.dialogue.text.DialogueMessage;
import net.evvavo.shels_quest_book.network.server.S2CQuestAdminPacket;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

/**
 * Holder of static helpers only; the private constructor prevents instances.
 */
class QuestAdminReading {
    private QuestAdminReading() {
    }

    /**
     * Throws IllegalArgumentException when the dialogue is unregistered, the graph is null, the
     * node is absent or the message is not one of the node's known keys; an empty message marks
     * the whole node.
     */
    static void mark(ServerPlayer player, String value) {
        DialogueReadHistory.Read read = DialogueReadHistory.Read.parse(value);
        var definition = DialogueRegistry.get(read.dialogue());
        if (definition == null) {
            throw new IllegalArgumentException("对话不存在");
        }
        // The graph is built per player by the definition's provider; a null graph is treated the
        // same as a missing node.
        var graph = definition.provider().apply(player);
        var node = graph == null ? null : graph.nodes().get(read.node());
        if (node == null) {
            throw new IllegalArgumentException("节点不存在");
        }
        var history = QuestManager.get(player).reading();
        // The known keys are computed once, before branching, so both the node path and the
        // message path hand the same list to the history.
        var known = knownMessages(node, history, read.dialogue(), read.node());
        if (read.message().isEmpty()) {
            history.markNode(read.dialogue(), read.node(), known);
            return;
        }
        if (!known.contains(read.message())) {
            throw new IllegalArgumentException("台词不存在");
        }
        for (String message : known) {
            new DialogueReadHistory.Read(read.dialogue(), read.node(), message);
        }
        history.mark(read.dialogue(), read.node(), read.message(), known);
    }

    /**
     * Rows are collected in a local list and appended to adminData only at the end, so an
     * exception partway through leaves adminData unchanged.
     */
    static void inspect(ServerPlayer player, String dialogueId, List<S2CQuestAdminPacket.Data> adminData) {
        var progress = QuestManager.get(player);
        var history = progress.reading();
        Set<DialogueReadHistory.Read> reads = history.records();
        var definition = DialogueRegistry.get(dialogueId);
        var graph = definition == null ? null : definition.provider().apply(player);
        // A TreeSet sorts node ids and merges duplicates, so a node present in both the graph and
        // history appears once.
        TreeSet<String> nodes = new TreeSet<>();
        if (graph != null) {
            nodes.addAll(graph.nodes().keySet());
        }
        // Nodes that are recorded in history but missing from the current graph are kept, and they
        // later become "reading_orphan" rows.
        reads.stream().filter(read -> read.dialogue().equals(dialogueId)).forEach(read -> nodes.add(read.node()));
        List<S2CQuestAdminPacket.Data> build = new ArrayList<>();
        build.add(new S2CQuestAdminPacket.Data("reading_selection", dialogueId, "", ""));
        for (String nodeId : nodes) {
            var node = graph == null ? null : graph.nodes().get(nodeId);
            // A direct read is a node-level record, stored with an empty message.
            boolean direct = history.hasRead(dialogueId, nodeId, "");
            var known = knownMessages(node, history, dialogueId, nodeId);
            boolean partial = known.stream().anyMatch(message -> history.hasRead(dialogueId, nodeId, message));
            DialogueReadHistory.Read nodeRead = new DialogueReadHistory.Read(dialogueId, nodeId, "");
            // State precedence is read, then partial, then unread; for example, a node with
            // messages a and b, where only b is recorded and there is no node-level record, is
            // reported as "partial".
            build.add(new S2CQuestAdminPacket.Data(node == null ? "reading_orphan" : "reading_node",
                    nodeRead.key(),
                    direct ? "read" : partial ? "partial" : "unread", nodeId));
            for (String message : known) {
                DialogueReadHistory.Read read = new DialogueReadHistory.Read(dialogueId, nodeId, message);
                // A message counts as dynamic when its key equals DialogueMessage.readKey of one
                // of the node's dynamic-message indexes; such rows show a fixed translation key
                // instead of the raw key.
                boolean dynamic = node != null && node.dynamicMessages().keySet().stream().anyMatch(index -> DialogueMessage.readKey(index).equals(message));
                build.add(new S2CQuestAdminPacket.Data("reading_message", read.key(),
                        dynamic ? "dialogue.shels_quest_book.dynamic_message" : message,
                        history.hasRead(dialogueId, nodeId, message) ? "read" : "unread"));
            }
        }
        adminData.addAll(build);
    }

    /**
     * For a live node, the keys come from DialogueMessage.readKeys; for a missing node, they are
     * rebuilt from history as the distinct, sorted non-empty messages of that dialogue and node,
     * so records (d,n,"b"), (d,n,"a") and (d,n,"") give ["a","b"].
     */
    static List<String> knownMessages(Dialogue.Node node, DialogueReadHistory history, String dialogue, String nodeId) {
        if (node != null) {
            return DialogueMessage.readKeys(node.messages(), node.dynamicMessages());
        }
        // A LinkedHashSet keeps the sorted insertion order while dropping repeats.
        LinkedHashSet<String> messages = new LinkedHashSet<>();
        history.records().stream()
                .filter(read -> read.dialogue().equals(dialogue)
                        && read.node().equals(nodeId)
                        && !read.message().isEmpty())
                .map(DialogueReadHistory.Read::message)
                .sorted()
                .forEach(messages::add);
        return List.copyOf(messages);
    }
}
