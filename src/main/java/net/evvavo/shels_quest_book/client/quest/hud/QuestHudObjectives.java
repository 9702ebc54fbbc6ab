/*
 * Maps a fixed number of HUD rows to objective indices of the current quest stage and animates the
 * replacement of finished ones. rows is called each frame. It resets when the quest, stage or
 * objective id list changes, then fills empty slots with the best candidate. When replaceCompleted
 * is set, it schedules and finishes swaps of completed objectives for unfinished ones, and returns
 * each row's index with its opacity.
 */
package net.evvavo.shels_quest_book.client.quest.hud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

/** 稳定的 HUD 目标槽位；完成项短暂停留后淡出，再由下一个未完成目标平滑填补。 */
public class QuestHudObjectives {
    private static final long FADE = 200;

    public record Row(int index, float opacity) {
    }

    private String key = "";
    private List<String> ids = List.of();
    private final List<Slot> slots = new ArrayList<>();

    /**
     * index is the shown objective and next the incoming one or -1; swapAt is when the fade-out
     * starts, while arrived and arrivalFrom describe the fade-in.
     */
    private static class Slot {
        int index;
        int next = -1;
        long swapAt;
        long arrived = -FADE;
        float arrivalFrom = 1;

        Slot(int index) {
            this.index = index;
        }

        /**
         * Opacity is the fade-in value times the fade-out value: 100 ms into a fade-out with
         * arrival complete it is 0.5.
         */
        float opacity(long now) {
            float arrivalProgress = clamp((float) (now - arrived) / FADE);
            float arriving = arrivalFrom + (1 - arrivalFrom) * arrivalProgress;
            if (next < 0) {
                return arriving;
            }
            return arriving * (1 - clamp((float) (now - swapAt) / FADE));
        }

        /**
         * Cancelling starts a fresh fade-in from the present opacity, so a half-faded row climbs
         * back to 1 without a jump.
         */
        void cancel(long now) {
            float current = opacity(now);
            this.next = -1;
            this.arrived = now;
            this.arrivalFrom = current;
        }
    }

    public List<Row> rows(
            S2CQuestProgressPacket.Entry entry,
            int limit,
            long now,
            boolean replaceCompleted
    ) {
        List<QuestDefinition.Objective> objectives = entry.displayQuest().objectives();
        String nextKey = entry.quest().id() + "#" + entry.stageIndex();
        List<String> nextIds = objectives.stream().map(QuestDefinition.Objective::id).toList();
        if (!key.equals(nextKey) || !ids.equals(nextIds)) {
            reset();
            key = nextKey;
            ids = nextIds;
        }
        limit = Math.min(objectives.size(), Math.max(0, limit));
        while (slots.size() > limit) {
            slots.remove(slots.size() - 1);
        }
        // occupied holds every index that is shown or incoming, so no objective fills two slots.
        Set<Integer> occupied = new HashSet<>();
        for (Slot slot : slots) {
            occupied.add(slot.index);
            if (slot.next >= 0) {
                occupied.add(slot.next);
            }
        }
        while (slots.size() < limit) {
            int index = candidate(entry, occupied, false);
            if (index < 0) {
                break;
            }
            slots.add(new Slot(index));
            occupied.add(index);
        }
        // Without replacement every row is shown at full opacity and pending swaps are not
        // advanced.
        if (!replaceCompleted) {
            return slots.stream().map(slot -> new Row(slot.index, 1.0F)).toList();
        }

        for (Slot slot : slots) {
            // A swap is dropped if the shown objective became incomplete again or the incoming one
            // completed in the meantime.
            if (slot.next >= 0 && (!complete(entry, slot.index) || complete(entry, slot.next))) {
                occupied.remove(slot.next);
                slot.cancel(now);
            }
            if (slot.next >= 0 && now >= slot.swapAt + FADE) {
                occupied.remove(slot.index);
                slot.index = slot.next;
                slot.next = -1;
                // The new objective fades in from 0, starting exactly where the fade-out ended.
                slot.arrived = slot.swapAt + FADE;
                slot.arrivalFrom = 0;
            }
            if (slot.next < 0 && complete(entry, slot.index)) {
                int index = candidate(entry, occupied, true);
                if (index >= 0) {
                    slot.next = index;
                    // The completed row holds for 450 ms, fades out from 450 to 650 ms, and its
                    // replacement fades in from 650 to 850 ms.
                    slot.swapAt = now + 450;
                    occupied.add(index);
                }
            }
        }
        return slots.stream().map(slot -> new Row(slot.index, slot.opacity(now))).toList();
    }

    private static boolean complete(S2CQuestProgressPacket.Entry entry, int index) {
        QuestDefinition.Objective objective = entry.displayQuest().objectives().get(index);
        // A missing count is treated as 0, so an objective with a count of 0 is complete from the
        // start.
        return entry.counts().getOrDefault(objective.id(), 0) >= objective.count();
    }

    /**
     * Prefers the first unoccupied incomplete required objective, then the first incomplete
     * optional one, then, only when not waiting for completion, the first unoccupied one even if
     * complete; -1 when none fits.
     */
    private static int candidate(S2CQuestProgressPacket.Entry entry, Set<Integer> occupied, boolean waitCompletion) {
        List<QuestDefinition.Objective> objectives = entry.displayQuest().objectives();
        int firstAny = -1;
        int firstIncompleteOptional = -1;
        for (int index = 0; index < objectives.size(); index++) {
            if (occupied.contains(index)) {
                continue;
            }
            if (!complete(entry, index)) {
                if (!objectives.get(index).optional()) {
                    return index;
                }
                if (firstIncompleteOptional < 0) {
                    firstIncompleteOptional = index;
                }
            }
            if (firstAny < 0) {
                firstAny = index;
            }
        }
        if (firstIncompleteOptional >= 0) {
            return firstIncompleteOptional;
        }
        return waitCompletion ? -1 : firstAny;
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    public void reset() {
        slots.clear();
        key = "";
        ids = List.of();
    }
}
