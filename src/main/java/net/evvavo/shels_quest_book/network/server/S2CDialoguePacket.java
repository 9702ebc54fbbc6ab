/*
 * Sends the state of one dialogue session from the server to the client DialogueScreen: speaker,
 * message pages, up to six choices with their enabled flags, and revision counters. The compact
 * constructor copies the lists and checks the choice rules. decode goes through it again, so every
 * instance, however it is built, obeys them. preservesReading compares two packets to tell whether
 * the page being read is unchanged.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.dialogue.screen.DialogueScreen;

public record S2CDialoguePacket(UUID sessionId, int revision, boolean closed, Component speaker,
                                List<Component> messages, List<Component> choices, List<Boolean> enabled, String nodeId,
                                int pageRevision, int readAck) {
    public S2CDialoguePacket(UUID sessionId, int revision, boolean closed, Component speaker,
                             List<Component> messages, List<Component> choices, List<Boolean> enabled,
                             String nodeId, int pageRevision) {
        // Without a read acknowledgement, readAck is -1.
        this(sessionId, revision, closed, speaker, messages, choices, enabled, nodeId, pageRevision, -1);
    }

    public S2CDialoguePacket {
        // The caller's later changes to its lists don't reach the packet, and List.copyOf throws
        // on a null list or element.
        messages = List.copyOf(messages);
        choices = List.copyOf(choices);
        enabled = List.copyOf(enabled);
        // Each choice needs exactly one enabled flag, and at most six choices are allowed; decode
        // checks the same cap.
        if (enabled.size() != choices.size()) throw new IllegalArgumentException("Mismatched dialogue choices");
        if (choices.size() > 6) throw new IllegalArgumentException("对话选项数量超过上限");
    }

    public S2CDialoguePacket(UUID sessionId, int revision, boolean closed, Component speaker,
                             List<Component> messages, List<Component> choices, List<Boolean> enabled) {
        // Without a node, nodeId is empty and pageRevision equals revision.
        this(sessionId, revision, closed, speaker, messages, choices, enabled, "", revision);
    }

    public S2CDialoguePacket(UUID sessionId, int revision, boolean closed, Component speaker,
                             List<Component> messages, List<Component> choices) {
        // Every choice is enabled; for three choices the flags are [true, true, true].
        this(sessionId, revision, closed, speaker, messages, choices,
                java.util.Collections.nCopies(choices.size(), true));
    }

    /**
     * True only if both packets are open and share session, node, page revision, speaker and
     * messages. Revision, readAck, choices and enabled flags are not compared, so a change to the
     * choices alone keeps this true.
     */
    public boolean preservesReading(S2CDialoguePacket previous) {
        return !closed && !previous.closed && sessionId.equals(previous.sessionId)
                && nodeId.equals(previous.nodeId) && pageRevision == previous.pageRevision
                && speaker.equals(previous.speaker) && messages.equals(previous.messages);
    }

    public static void encode(S2CDialoguePacket p, FriendlyByteBuf b) {
        b.m_130077_(p.sessionId());
        b.m_130130_(p.revision());
        b.writeBoolean(p.closed());
        b.m_130070_(p.nodeId());
        b.m_130130_(p.pageRevision());
        b.m_130130_(p.readAck());
        b.m_130083_(p.speaker());
        b.m_130130_(p.messages().size());
        p.messages().forEach(b::m_130083_);
        b.m_130130_(p.choices().size());
        // Each choice is followed directly by its enabled flag, so decode reads them in pairs.
        for (int i = 0; i < p.choices().size(); i++) {
            b.m_130083_(p.choices().get(i));
            b.writeBoolean(p.enabled().get(i));
        }
    }

    public static S2CDialoguePacket decode(FriendlyByteBuf b) {
        UUID id = b.m_130259_();
        int revision = b.m_130242_();
        boolean closed = b.readBoolean();
        String node = b.m_130277_();
        int pageRevision = b.m_130242_();
        int acknowledged = b.m_130242_();
        Component speaker = b.m_130238_();
        int messageCount = b.m_130242_();
        // An open dialogue must carry at least one message, while a closed one may carry none. A
        // count above the remaining readable bytes is rejected before the list is sized. For
        // example, a count of 1,000,000 with 40 bytes left fails here instead of allocating.
        if (messageCount < (closed ? 0 : 1) || messageCount > b.readableBytes()) {
            throw new IllegalArgumentException("Invalid dialogue message count: " + messageCount);
        }
        List<Component> messages = new ArrayList<>(messageCount);
        for (int i = 0; i < messageCount; i++) messages.add(b.m_130238_());
        int c = b.m_130242_();
        if (c < 0 || c > 6) throw new IllegalArgumentException("Invalid dialogue choice count: " + c);
        List<Component> choices = new ArrayList<>(c);
        List<Boolean> enabled = new ArrayList<>(c);
        for (int i = 0; i < c; i++) {
            choices.add(b.m_130238_());
            enabled.add(b.readBoolean());
        }
        // The constructor repeats the choice checks and makes the lists unmodifiable.
        return new S2CDialoguePacket(id, revision, closed, speaker, messages, choices, enabled, node,
                pageRevision, acknowledged);
    }

    public static void handle(S2CDialoguePacket p, Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context x = c.get();
        x.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DialogueScreen.receive(p)));
        x.setPacketHandled(true);
    }
}
