/*
 * Positive delay in one of four time units, turned into an absolute Deadline on that unit's
 * timeline. Unit.now reads the current value: the game day from dayTime, the real day from the
 * clock, wall-clock milliseconds, or game ticks, where the last two are clamped at zero.
 * Deadline.reached compares that reading with the stored value.
 */
package net.evvavo.shels_quest_book.quest.definition;

import java.time.Clock;
import java.util.Locale;
import java.util.Objects;

public record QuestDelay(Unit unit, int amount) {
    /** Completes at an absolute value on the selected timeline. */
    public record Deadline(Unit unit, long at) {
        /**
         * Requires a unit and a non-negative target value.
         */
        public Deadline {
            Objects.requireNonNull(unit);
            if (at < 0) throw new IllegalArgumentException("无效的任务接取时间");
        }
        public boolean reached(Clock clock, long dayTime, long gameTime) {
            return unit.now(clock, dayTime, gameTime) >= at;
        }
    }

    public QuestDelay {
        Objects.requireNonNull(unit);
        if (amount <= 0) throw new IllegalArgumentException("延时数量必须为正整数");
    }

    /**
     * Seconds are scaled to milliseconds to match the REAL_SECONDS timeline, so now=5000 with
     * amount 3 gives a deadline of 8000; the min() makes the sum stop at Long.MAX_VALUE instead of
     * wrapping.
     */
    public Deadline deadline(Clock clock, long dayTime, long gameTime) {
        long now = unit.now(clock, dayTime, gameTime);
        long amount = unit == Unit.REAL_SECONDS ? this.amount * 1000L : this.amount;
        return new Deadline(unit, Math.min(now, Long.MAX_VALUE - amount) + amount);
    }

    /**
     * Ids are the lower-case constant names, such as "game_ticks"; fromId upper-cases its input,
     * and an unknown id makes valueOf throw IllegalArgumentException.
     */
    public enum Unit {
        GAME_DAYS,
        REAL_DAYS,
        REAL_SECONDS,
        GAME_TICKS;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Unit fromId(String id) {
            return valueOf(id.toUpperCase(Locale.ROOT));
        }

        private long now(Clock clock, long dayTime, long gameTime) {
            return switch (this) {
                case GAME_DAYS -> QuestRepeat.gameDay(dayTime);
                case REAL_DAYS -> QuestRepeat.day(clock);
                case REAL_SECONDS -> Math.max(0L, clock.millis());
                case GAME_TICKS -> Math.max(0L, gameTime);
            };
        }
    }
}
