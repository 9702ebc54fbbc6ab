/*
 * Asks the server to resend the quest journal. handle checks the sender and skips a request that
 * arrives within 10 of the last accepted time. That time is stored in the player's QuestProgress,
 * and an accepted request calls QuestManager.sync with true.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

public record C2SOpenJournalPacket() {
    /**
     * Key under which QuestProgress keeps the time of the last accepted request.
     */
    private static final String LAST_OPEN = "shels_quest_book:last_journal_request";

    public static void encode(C2SOpenJournalPacket packet, FriendlyByteBuf buffer) {
    }

    public static C2SOpenJournalPacket decode(FriendlyByteBuf buffer) {
        return new C2SOpenJournalPacket();
    }

    public static void handle(C2SOpenJournalPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The default of -20 lets a first request through: at now 0 the gap is 20, which is not
        // under 10. Unlike the encyclopedia packet, the stamp is stored through QuestProgress
        // rather than the player's persistent data.
        context.enqueueWork(() -> { ServerPlayer player = context.getSender();if (player == null || player.m_213877_() || !player.m_6084_()) return;long now = player.m_20194_().m_129783_().m_46467_();QuestProgress progress = QuestManager.get(player);long last = progress.value(LAST_OPEN, -20L);if (now >= last && now - last < 10L) return;progress.setValue(LAST_OPEN, now);QuestManager.sync(player, true); });
        context.setPacketHandled(true);
    }

}
