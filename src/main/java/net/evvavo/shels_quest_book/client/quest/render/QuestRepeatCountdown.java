/*
 * Turns a repeatable quest's progress entry into a short status label or an HH:MM:SS countdown.
 * receive records the arrival timestamp of a progress packet and seeds the day-time from its first
 * entry, and clock can replace that day-time later. text reads both static fields on every call.
 * remaining measures elapsed time from the arrival timestamp for ordinary repeats, and for
 * GAME_DAY repeats from the stored day-time minus the entry's resetDayTime.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestRepeat;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

public class QuestRepeatCountdown {

    private static long receivedAt;
    private static long dayTime;

    private QuestRepeatCountdown() {
    }

    public static void receive(S2CQuestProgressPacket packet) {
        receivedAt = Util.m_137550_();
        // An empty packet still moves receivedAt forward but keeps the previous day-time.
        if (!packet.entries().isEmpty()) dayTime = packet.entries().get(0).resetDayTime();
    }

    public static void clock(long value) {
        dayTime = value;
    }

    public static Component text(S2CQuestProgressPacket.Entry entry) {
        if (entry == null || entry.quest().repeat() == QuestRepeat.ONCE) return Component.m_237119_();
        if (entry.status() == QuestProgress.Status.ACTIVE || entry.status() == QuestProgress.Status.READY) return Component.m_237119_();
        if (entry.firstCompleted()
                && (entry.status() == QuestProgress.Status.AVAILABLE || entry.status() == QuestProgress.Status.LOCKED)) {
            return label(entry.status() == QuestProgress.Status.LOCKED ? "locked" : "ready");
        }
        if (entry.quest().repeat() == QuestRepeat.ALWAYS && entry.firstCompleted()) return label("ready");
        // && binds tighter than ||, so the text is hidden when resetRemaining is negative, or when
        // the entry is neither COMPLETED nor ever completed.
        if (entry.resetRemaining() < 0 || entry.status() != QuestProgress.Status.COMPLETED && !entry.firstCompleted()) {
            return Component.m_237119_();
        }
        long remaining = remaining(entry, Math.max(0, Util.m_137550_() - receivedAt), dayTime);
        if (remaining == 0) return label("due");
        // Rounds up to whole seconds so a partial second still shows: 61500 ms gives 61 + 1 = 62
        // s, formatted as 00:01:02. Hours are not capped at 99.
        long seconds = remaining / 1000 + (remaining % 1000 == 0 ? 0 : 1);
        String time = String.format(java.util.Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
        return Component.m_237110_(
                "quest.shels_quest_book.repeat_countdown."
                        + (entry.quest().repeat() == QuestRepeat.GAME_DAY ? "game_remaining" : "remaining"),
                time);
    }

    public static long remaining(S2CQuestProgressPacket.Entry entry, long elapsedMillis, long currentDayTime) {
        long elapsed = entry.quest().repeat() == QuestRepeat.GAME_DAY
                ? (currentDayTime - entry.resetDayTime()) * 50
                : Math.max(0, elapsedMillis);
        // GAME_DAY example: resetRemaining 60000, resetDayTime 1000 and current day-time 1400 give
        // 400 × 50 = 20000 elapsed, leaving 40000. The result never drops below 0.
        return Math.max(0, entry.resetRemaining() - elapsed);
    }

    private static Component label(String key) {
        return Component.m_237115_("quest.shels_quest_book.repeat_countdown." + key);
    }
}
