/*
 * Runs reward notices in batches: up to the given capacity are taken from a FIFO pending deque
 * into an active list only once the active list is empty. advance adds up elapsed milliseconds and
 * drops the whole batch when its full timeline ends. frame turns elapsed time into per-row
 * opacity, slide and lift, with entries and exits staggered by row index.
 */
package net.evvavo.shels_quest_book.client.quest.reward;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

/// 将奖励通知转换为逐条进入、停留、退出的动画时间线。
///
/// 同时显示的行数不超过给定容量，多出的项目留在队列中等待。
public class RewardNoticeQueue {
    private static final int ENTER = 360;
    private static final int STAGGER = 110;
    private static final int HOLD = 5000;
    private static final int EXIT = 280;
    private static final int EXIT_STAGGER = 45;

    public record Notice(QuestDefinition.Reward reward, boolean first) {
    }

    public record Row(Notice notice, float opacity, float slide, float lift) {
    }

    private final ArrayDeque<Notice> pending = new ArrayDeque<>();
    private final List<Notice> active = new ArrayList<>();
    /**
     * Milliseconds since the current batch started, reset whenever a batch is filled or dropped.
     */
    private double elapsed;

    private static float unit(double value) {
        return (float) Math.max(0.0D, Math.min(1.0D, value));
    }

    /// 标准 smoothstep。
    private static float smooth(float value) {
        return value * value * (3.0f - 2.0f * value);
    }

    public void add(List<QuestDefinition.Reward> rewards, boolean first) {
        // 按到达顺序排到队尾。
        rewards.forEach(reward -> pending.addLast(new Notice(reward, first)));
    }

    public int remaining() {
        return active.size() + pending.size();
    }

    /// 当前显示中的项目数。
    public int activeSize() {
        return active.size();
    }

    /// 当前显示项目的快照。
    public List<Notice> activeNotices() {
        return List.copyOf(active);
    }

    public void clear() {
        pending.clear();
        active.clear();
        elapsed = 0.0D;
    }

    /// 累积帧增量，整段动画结束后清空当前显示的项目。
    public void advance(double frameMillis) {
        if (active.isEmpty()) {
            return;
        }
        // Increments that are not finite or are negative add nothing, so elapsed never goes
        // backward.
        elapsed += Double.isFinite(frameMillis) ? Math.max(0.0D, frameMillis) : 0.0D;
        if (elapsed >= duration()) {
            active.clear();
            elapsed = 0.0D;
        }
    }

    private double exitStart() {
        // For 3 rows, exit starts at 360 + 2*110 + 5000 = 5580 ms and the full duration is 5580 +
        // 2*45 + 280 = 5950 ms.
        return ENTER + Math.max(0, active.size() - 1) * STAGGER + HOLD;
    }

    private double duration() {
        return exitStart() + Math.max(0, active.size() - 1) * EXIT_STAGGER + EXIT;
    }

    public List<Row> frame(int capacity) {
        int limit = Math.max(1, capacity);
        // 缩放变大或高度变矮可能让活动项超过新容量；不可见项放回队首而非直接丢弃，优先级和顺序保持稳定。
        if (active.size() > limit) {
            // Removing from the end and adding each item to the front keeps the original order.
            // With [a,b,c,d] and a limit of 2, pending starts with c,d.
            for (int index = active.size() - 1; index >= limit; index--) {
                pending.addFirst(active.remove(index));
            }
            // Capping elapsed at one second before the end means the shrunken batch still stays on
            // screen for at least another second.
            elapsed = Math.min(elapsed, duration() - 1000.0D);
        }
        if (active.isEmpty()) {
            while (!pending.isEmpty() && active.size() < limit) {
                active.add(pending.removeFirst());
            }
            elapsed = 0.0D;
        }
        List<Row> rows = new ArrayList<>();
        for (int index = 0; index < active.size(); index++) {
            // Row i begins 110*i ms after the batch starts. For example, at elapsed 180 row 0 has
            // opacity 0.5, a smoothed alpha of 0.5 and a slide of (0.5)^3 = 0.125.
            double age = elapsed - index * STAGGER;
            if (age < 0.0D) {
                continue;
            }
            float opacity = unit(age / ENTER);
            float exit = unit((elapsed - exitStart() - index * EXIT_STAGGER) / EXIT);
            float smoothExit = smooth(exit);
            rows.add(new Row(
                    active.get(index),
                    smooth(opacity) * (1.0f - smoothExit),
                    // 进入时从侧边滑入，退出时再向侧边滑开。
                    (float) Math.pow(1.0f - opacity, 3.0D) + smoothExit * 0.60f,
                    smoothExit * 3.0f
            ));
        }
        return List.copyOf(rows);
    }
}
