/*
 * Queues completion notices for objectives the HUD rows do not show, and times them. receive
 * compares two progress entries of the same quest stage and enqueues the newly finished hidden
 * objectives as one batch; active and frame advance the queue by time and give the renderer the
 * current batch with a notice opacity and a details opacity. All state is dropped when the tracked
 * stage changes or stops being eligible.
 */
package net.evvavo.shels_quest_book.client.quest.hud;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

/** 逐批展示 HUD 中未显示的目标的完成通知；队列已满时新完成的目标并入最后一批。 */
public class QuestHudHiddenGoals {

    public record Frame(List<QuestDefinition.Objective> objectives, float noticeOpacity, float detailsOpacity) {
    }

    private static final long FADE = 200L;
    private static final long HOLD = 2600L;
    /**
     * Each batch occupies END ms: its notice fades in between 200 and 400 ms, holds, then fades
     * out over the last 200 ms.
     */
    private static final long END = 3200L;

    private final ArrayDeque<List<QuestDefinition.Objective>> pending = new ArrayDeque<>();
    private String context = "";
    /**
     * Start time of the batch at the head of the queue.
     */
    private long started;
    /**
     * End time of the last finished batch; starting at -FADE keeps active false from time zero on.
     */
    private long returned = -FADE;

    /**
     * Identifies a quest stage as quest id, stage index and stage id joined by '#'; a null entry
     * gives "".
     */
    private static String key(S2CQuestProgressPacket.Entry entry) {
        return entry == null ? "" : entry.quest().id() + "#" + entry.stageIndex()
                + "#" + (entry.stage() == null ? "" : entry.stage().id());
    }

    public void synchronize(S2CQuestProgressPacket.Entry entry) {
        String current = key(entry);
        if (!context.equals(current) || !QuestHudState.eligible(entry)) {
            reset();
            context = current;
        }
    }

    public void receive(
            S2CQuestProgressPacket.Entry previous,
            S2CQuestProgressPacket.Entry current,
            List<String> visible,
            long now
    ) {
        synchronize(current);
        // Only a previous ACTIVE entry and an eligible current entry of the same stage are
        // compared; otherwise nothing is queued.
        if (previous == null || current == null || previous.status() != QuestProgress.Status.ACTIVE
                || !QuestHudState.eligible(current) || !key(previous).equals(key(current))) {
            return;
        }

        List<QuestDefinition.Objective> completed = new ArrayList<>();
        List<QuestDefinition.Objective> before = previous.displayQuest().objectives();
        for (QuestDefinition.Objective objective : current.displayQuest().objectives()) {
            if (visible.contains(objective.id())) {
                continue;
            }
            QuestDefinition.Objective old = before.stream().filter(item -> item.id().equals(objective.id())).findFirst().orElse(null);
            // Objectives absent from the previous entry, or whose required count changed, are
            // skipped because their progress cannot be compared.
            if (old == null || old.count() != objective.count()) {
                continue;
            }
            int previousProgress = previous.counts().getOrDefault(old.id(), 0);
            int currentProgress = current.counts().getOrDefault(objective.id(), 0);
            // Only the crossing counts: with a count of 5, progress 4 then 5 qualifies, 5 then 6
            // does not.
            if (previousProgress < old.count() && currentProgress >= objective.count()) {
                completed.add(objective);
            }
        }
        advance(now);
        if (completed.isEmpty()) {
            return;
        }
        // An empty queue starts the new batch now; otherwise it waits behind the earlier ones.
        if (pending.isEmpty()) {
            started = now;
        }
        // 最多保留 8 批待展示通知
        if (pending.size() >= 8) {
            // With 8 batches pending, the newest is merged into the incoming one, so the queue
            // never grows past 8.
            List<QuestDefinition.Objective> older = pending.removeLast();
            completed.addAll(older);
        }
        pending.addLast(List.copyOf(completed));
    }

    private void advance(long now) {
        while (!pending.isEmpty() && now >= started + END) {
            pending.removeFirst();
            returned = started + END;
            // The next batch starts 3000 ms after the previous one, so it is already at elapsed
            // 200 when the old one ends: its notice starts fading in right away and details stay
            // hidden.
            started += END - FADE;
        }
    }

    public boolean active(S2CQuestProgressPacket.Entry entry, long now) {
        advance(now);
        return context.equals(key(entry)) && (!pending.isEmpty() || now < returned + FADE);
    }

    public Frame frame(S2CQuestProgressPacket.Entry entry, long now) {
        advance(now);
        // An entry from another stage gets no notice and fully visible details.
        if (!context.equals(key(entry))) {
            return new Frame(List.of(), 0, 1);
        }
        if (pending.isEmpty()) {
            // Once the queue is empty, details fade back in over FADE ms counted from returned.
            return new Frame(List.of(), 0, clamp((float) (now - returned) / FADE));
        }
        long elapsed = Math.max(0, now - started);
        // At elapsed 300 the fade-in gives 0.5 and the fade-out clamp(2900 / 200) = 1, so the
        // notice is 0.5, while details are 1 − clamp(1.5) = 0.
        float notice = Math.min(clamp((float) (elapsed - FADE) / FADE), clamp((float) (END - elapsed) / FADE));
        return new Frame(pending.getFirst(), notice, 1 - clamp((float) elapsed / FADE));
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    public void reset() {
        pending.clear();
        context = "";
        started = 0;
        returned = -FADE;
    }
}
