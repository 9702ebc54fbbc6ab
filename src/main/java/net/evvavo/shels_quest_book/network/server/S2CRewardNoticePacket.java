/*
 * Tells the client which rewards were granted, and whether they were the first-time set, so the
 * reward HUD can show them. The layout reuses the quest progress packet's reward writer and
 * reader.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.quest.reward.RewardHud;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

/** 奖励提示，交由客户端奖励 HUD 展示。 */
public record S2CRewardNoticePacket(boolean first, List<QuestDefinition.Reward> rewards) {
    /**
     * Caps the list at 64, matching the limit readRewards applies when decoding.
     */
    public S2CRewardNoticePacket { rewards = List.copyOf(rewards); if (rewards.size() > 64) throw new IllegalArgumentException("奖励提示过多"); }
    public static void encode(S2CRewardNoticePacket p, FriendlyByteBuf b){ b.writeBoolean(p.first()); S2CQuestProgressPacket.writeRewards(b,p.rewards()); }
    /**
     * The first flag is read before the reward list, in the order encode wrote them.
     */
    public static S2CRewardNoticePacket decode(FriendlyByteBuf b){ return new S2CRewardNoticePacket(b.readBoolean(), S2CQuestProgressPacket.readRewards(b)); }
    public static void handle(S2CRewardNoticePacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c=s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RewardHud.receive(p))); c.setPacketHandled(true); }
}
