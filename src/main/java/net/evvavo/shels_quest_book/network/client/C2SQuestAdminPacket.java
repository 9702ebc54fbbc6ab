/*
 * Carries a quest admin action for a target player and quest id, plus a value string. handle
 * forwards every field to QuestAdmin.request on the work queue when there is a sender.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.quest.command.QuestAdmin;

public record C2SQuestAdminPacket(UUID view, int request, UUID target, String questId, QuestAdmin.Action action, String value) {
    /**
     * Shorter form for actions without a value; it fills value with an empty string.
     */
    public C2SQuestAdminPacket(UUID view, int request, UUID target, String questId, QuestAdmin.Action action) { this(view, request, target, questId, action, ""); }
    /**
     * The order view, request, target, questId, action, value is what decode reads back. view and
     * target are both UUIDs, so swapping their positions would not fail but would silently mix
     * them up.
     */
    public static void encode(C2SQuestAdminPacket packet, FriendlyByteBuf buffer) { buffer.m_130077_(packet.view); buffer.m_130130_(packet.request); buffer.m_130077_(packet.target); buffer.m_130070_(packet.questId); buffer.m_130068_(packet.action); buffer.m_130070_(packet.value); }
    public static C2SQuestAdminPacket decode(FriendlyByteBuf buffer) { return new C2SQuestAdminPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130259_(), buffer.m_130277_(), buffer.m_130066_(QuestAdmin.Action.class), buffer.m_130136_(8192)); }
    public static void handle(C2SQuestAdminPacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> { ServerPlayer sender = context.getSender(); if (sender != null) QuestAdmin.request(sender, packet.view, packet.request, packet.target, packet.questId, packet.action, packet.value); }); context.setPacketHandled(true); }
}
