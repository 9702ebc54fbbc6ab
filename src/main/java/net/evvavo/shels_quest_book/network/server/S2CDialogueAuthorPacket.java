/*
 * Delivers a dialogue authoring reply from the server to the client editor: a token, a request
 * number, a short kind label and a text body. These are handed to DialogueAuthorScreen.receive on
 * the client main thread.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.dialogue.editor.DialogueAuthorScreen;

public record S2CDialogueAuthorPacket(UUID token, int request, String kind, String body) {
    public static void encode(S2CDialogueAuthorPacket p, FriendlyByteBuf b) {b.m_130077_(p.token);b.m_130130_(p.request);b.m_130072_(p.kind,32);b.m_130072_(p.body,1_000_000);}
    /**
     * Reads fields in the order encode writes them, with the same 32 and 1,000,000 limits on kind
     * and body.
     */
    public static S2CDialogueAuthorPacket decode(FriendlyByteBuf b) {return new S2CDialogueAuthorPacket(b.m_130259_(),b.m_130242_(),b.m_130136_(32),b.m_130136_(1_000_000));}
    public static void handle(S2CDialogueAuthorPacket p, Supplier<NetworkEvent.Context> context) {NetworkEvent.Context c=context.get();c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,() -> () -> DialogueAuthorScreen.receive(p)));c.setPacketHandled(true);}
}
