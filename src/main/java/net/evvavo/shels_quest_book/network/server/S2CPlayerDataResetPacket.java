/*
 * Carries no payload: encode writes nothing and decode returns a fresh instance, so the arrival of
 * the packet is itself the signal. On arrival, handle resets the client's quest, reward, tracking,
 * toast and dialogue state on the client thread.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.dialogue.hud.DialogueHud;
import net.evvavo.shels_quest_book.client.dialogue.screen.DialogueScreen;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHud;
import net.evvavo.shels_quest_book.client.quest.notification.QuestNoticeToast;
import net.evvavo.shels_quest_book.client.quest.reward.RewardHud;
import net.evvavo.shels_quest_book.client.quest.screen.QuestScreen;
import net.evvavo.shels_quest_book.client.quest.tracking.QuestTrackingClient;

/** 要求客户端重置任务、奖励、追踪、通知和对话的本地状态。 */
public record S2CPlayerDataResetPacket() {
    public static void encode(S2CPlayerDataResetPacket packet, FriendlyByteBuf buffer) { }
    public static S2CPlayerDataResetPacket decode(FriendlyByteBuf buffer) { return new S2CPlayerDataResetPacket(); }
    public static void handle(S2CPlayerDataResetPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context value = context.get();
        // The work runs on the main thread and only on the client dist, so these client classes
        // are only reached on a client.
        value.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            QuestHud.reset(); RewardHud.reset(); QuestTrackingClient.reset(); QuestNoticeToast.reset();
            // QuestScreen gets no reset call here. It is handed a progress packet with flag false
            // and an empty entry list instead.
            DialogueHud.reset(); DialogueScreen.reset(); QuestScreen.receive(new S2CQuestProgressPacket(false, List.of()));
        }));
        value.setPacketHandled(true);
    }
}
