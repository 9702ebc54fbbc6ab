/*
 * Counts the refresh cycles a shop has completed, measured either as fixed intervals from an
 * anchor time or as daily boundaries at a configured local time. refresh advances the cycle from
 * the stored anchor and last seen time, and remainingMillis reports the time left to the next
 * boundary. A new config signature, or a new zone in daily mode, restarts the anchor but keeps the
 * cycle count.
 */
package net.evvavo.shels_quest_book.shop.stock;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import net.minecraft.nbt.CompoundTag;
import net.evvavo.shels_quest_book.shop.definition.ShopRefresh;

public class ShopRefreshState {
    /**
     * Records which config and zone the anchor belongs to.
     */
    private String signature = "";
    private long anchor;
    private long lastTime;
    private long cycle;

    public long cycle() {
        return cycle;
    }

    public void refresh(ShopRefresh config, long now, ZoneId zone) {
        now = Math.max(0L, now);
        var next = config.signature() + (config.mode() == ShopRefresh.Mode.DAILY ? ":" + zone : "");
        if (!signature.equals(next)) {
            signature = next;
            anchor = now;
            lastTime = now;
        }
        // lastTime never goes backwards: an earlier now is raised to it, so a clock moving back
        // cannot undo cycles.
        now = Math.max(now, lastTime);
        lastTime = now;
        if (!config.enabled()) return;
        long count;
        if (config.mode() == ShopRefresh.Mode.DAILY) {
            // count is the number of boundaries crossed, e.g. an anchor whose completed date is
            // Monday and a now whose completed date is Wednesday gives 2.
            var before = completedDate(config, anchor, zone).toEpochDay();
            count = completedDate(config, now, zone).toEpochDay() - before;
            if (count > 0L) {
                anchor = completedDate(config, now, zone).atTime(config.dailyTime()).atZone(zone)
                    .toInstant().toEpochMilli();
            }
        } else {
            // For example, interval 100, anchor 0 and now 250 give count 2 and anchor 200, so the
            // 50 left over counts toward the next cycle.
            count = (now - anchor) / config.interval();
            if (count > 0L) anchor += count * config.interval();
        }
        if (count > 0L) cycle = cycle > Long.MAX_VALUE - count ? Long.MAX_VALUE : cycle + count;
    }

    /**
     * Returns the date of the latest daily boundary at or before now: with dailyTime 06:00, 03:00
     * on a day maps to the previous day and 07:00 maps to the same day.
     */
    private static LocalDate completedDate(ShopRefresh config, long now, ZoneId zone) {
        ZonedDateTime local = Instant.ofEpochMilli(now).atZone(zone);
        var date = local.toLocalDate();
        return local.toInstant().isBefore(date.atTime(config.dailyTime()).atZone(zone).toInstant())
            ? date.minusDays(1L) : date;
    }

    public long remainingMillis(ShopRefresh config, long now, ZoneId zone) {
        // Refreshing first means the answer uses the current anchor and lastTime; -1 signals that
        // refreshing is disabled.
        refresh(config, now, zone);
        if (!config.enabled()) return -1L;
        if (config.mode() == ShopRefresh.Mode.DAILY) {
            var next = completedDate(config, lastTime, zone).plusDays(1L).atTime(config.dailyTime())
                .atZone(zone).toInstant().toEpochMilli();
            return Math.max(0L, next - lastTime);
        }
        // Continuing the interval example, 100 - (250 - 200) leaves 50, and in GAME_TIME mode it
        // is multiplied by 50 to give milliseconds.
        var remaining = Math.max(0L, config.interval() - (lastTime - anchor));
        return config.clock() == ShopRefresh.Clock.GAME_TIME ? remaining * 50L : remaining;
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.m_128359_("signature", signature);
        tag.m_128356_("anchor", anchor);
        tag.m_128356_("last_time", lastTime);
        tag.m_128356_("cycle", cycle);
        return tag;
    }

    public static ShopRefreshState load(CompoundTag tag) {
        var state = new ShopRefreshState();
        state.signature = tag.m_128461_("signature");
        state.lastTime = Math.max(0L, tag.m_128454_("last_time"));
        // Clamping keeps a loaded anchor from lying after lastTime.
        state.anchor = Math.min(state.lastTime, Math.max(0L, tag.m_128454_("anchor")));
        state.cycle = Math.max(0L, tag.m_128454_("cycle"));
        return state;
    }
}
