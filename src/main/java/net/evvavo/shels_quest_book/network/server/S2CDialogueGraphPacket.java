/*
 * Sends a dialogue graph, or an error about it, from the server to the client graph screen. The
 * graph travels as Gson JSON capped at MAX_JSON characters on both sides. handle passes the
 * rebuilt packet to DialogueGraphScreen.receive on the client main thread.
 */
package net.evvavo.shels_quest_book.network.server;

import com.google.gson.Gson;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.dialogue.graph.DialogueGraphScreen;
import net.evvavo.shels_quest_book.dialogue.graph.DialogueGraph;

public record S2CDialogueGraphPacket(UUID view, int request, String dialogue, String error, DialogueGraph graph) {
    private static final Gson GSON=new Gson();
    public static final int MAX_JSON=200_000;
    /**
     * A null graph is sent as the empty string, and decode maps an empty string back to null, so a
     * missing graph round-trips.
     */
    public static String json(DialogueGraph g) {return g==null?"":GSON.toJson(g);}
    public static void encode(S2CDialogueGraphPacket p, FriendlyByteBuf b) {b.m_130077_(p.view());b.m_130130_(p.request());b.m_130070_(p.dialogue());b.m_130070_(p.error());b.m_130072_(json(p.graph()),MAX_JSON);}
    /**
     * Field order matches encode: view, request, dialogue, error, then the JSON.
     */
    public static S2CDialogueGraphPacket decode(FriendlyByteBuf b) {UUID view=b.m_130259_();int r=b.m_130242_();String d=b.m_130277_(),e=b.m_130277_();String j=b.m_130136_(MAX_JSON);return new S2CDialogueGraphPacket(view,r,d,e,j.isEmpty()?null:GSON.fromJson(j,DialogueGraph.class));}
    public static void handle(S2CDialogueGraphPacket p, java.util.function.Supplier<NetworkEvent.Context> c){NetworkEvent.Context context=c.get();context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->DialogueGraphScreen.receive(p)));context.setPacketHandled(true);}
}
