/*
 * Displays one dialogue as a flow graph, in one of two modes. With a target UUID it asks the
 * server for the graph and waits, with a 10-second timeout. With a draft supplier it rebuilds the
 * graph from local data on every request, and never waits. Server replies arrive through the
 * static receive(), which applies a reply only to the open screen whose view id, request counter
 * and dialogue match. Both modes converge on accept(), which converts the graph through
 * DialogueFlowGraph.
 */
package net.evvavo.shels_quest_book.client.dialogue.graph;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.graph.FlowGraphScreen;
import net.evvavo.shels_quest_book.dialogue.graph.DialogueGraph;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SQuestAdminPacket;
import net.evvavo.shels_quest_book.network.server.S2CDialogueGraphPacket;
import net.evvavo.shels_quest_book.quest.command.QuestAdmin;

/** Graph viewer for one dialogue, fetched from the server or built from a local draft. */
public class DialogueGraphScreen extends FlowGraphScreen {
    private final UUID target;
    /**
     * A fresh id per screen instance, so a reply meant for an earlier screen is ignored by this
     * one.
     */
    private final UUID view = UUID.randomUUID();
    private final String dialogue;
    /**
     * Incremented before each send, so only the reply to the latest request passes the check in
     * receive().
     */
    private int request;
    private boolean waiting;
    private long sentAt;
    private Supplier<DialogueGraph> draft;
    private Function<String, Component> resolve = Component::m_237115_;
    private Consumer<String> editor;
    private String displayName = "";

    public DialogueGraphScreen(Screen parent, UUID target, String dialogue) {
        super(parent, label("title"));
        this.target = target;
        this.dialogue = dialogue;
    }

    public DialogueGraphScreen(Screen parent, String dialogue, Supplier<DialogueGraph> draft,
                               Function<String, Component> resolve, Consumer<String> editor) {
        // Draft mode passes a null target; the target is used only when sending to the server,
        // which draft mode skips.
        this(parent, null, dialogue);
        this.draft = draft;
        this.resolve = resolve;
        this.editor = editor;
    }

    private static Component label(String key) {
        return Component.m_237115_("dialogue.shels_quest_book.graph." + key);
    }

    public static void receive(S2CDialogueGraphPacket packet) {
        // The reply is dropped unless the open screen is this type and the view id, request number
        // and dialogue name all match.
        if (!(Minecraft.m_91087_().f_91080_ instanceof DialogueGraphScreen screen)
                || !(screen.view.equals(packet.view()) && screen.request == packet.request()
                && screen.dialogue.equals(packet.dialogue()))) return;
        screen.waiting = false;
        // A non-empty error code becomes the translated "error_" + code label, and the graph is
        // applied only when there is no error.
        screen.error = packet.error().isEmpty() ? "" : label("error_" + packet.error()).getString();
        if (packet.graph() != null && packet.error().isEmpty()) screen.accept(packet.graph());
    }

    private void accept(DialogueGraph graph) {
        displayName = graph.displayName();
        updateGraph(DialogueFlowGraph.of(graph, resolve, editor != null));
    }

    @Override
    protected void requestGraph() {
        if (waiting) return;
        // In draft mode the graph is built at once and waiting stays false, so sourceTick never
        // reports a timeout.
        if (draft != null) { accept(draft.get()); return; }
        waiting = true;
        error = "";
        sentAt = System.nanoTime();
        QuestNetworkHandler.sendToServer(new C2SQuestAdminPacket(view, ++request, target, dialogue, QuestAdmin.Action.VIEW_GRAPH));
    }

    @Override
    protected boolean waiting() {
        return waiting;
    }

    @Override
    protected void sourceTick() {
        // The limit is 10 seconds in nanoseconds, measured from the last send.
        if (waiting && System.nanoTime() - sentAt > 10_000_000_000L) {
            waiting = false;
            error = label("error_timeout").getString();
        }
    }

    @Override
    protected Component graphName() {
        // A display name that is blank or equal to the dialogue id shows just the id; otherwise it
        // shows the resolved name followed by " · " and the id.
        return !displayName.isBlank() && !displayName.equals(dialogue)
                ? resolve.apply(displayName).m_6881_().m_130946_(" · " + dialogue)
                : Component.m_237113_(dialogue);
    }

    @Override
    protected boolean canEdit() {
        return editor != null;
    }

    @Override
    protected void editNode(String id) {
        // The node id goes to the editor callback before m_7379_() is called on this screen.
        editor.accept(id);
        m_7379_();
    }


}
