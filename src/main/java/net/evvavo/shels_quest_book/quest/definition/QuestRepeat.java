/*
 * Defines when a completed quest may be assigned again and reads the repeat and cooldown_seconds
 * fields from JSON. It also converts cooldowns between seconds and an HH:MM:SS form, and supplies
 * the real-date and game-day counters that DAILY and GAME_DAY compare against.
 */
package net.evvavo.shels_quest_book.quest.definition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Clock;
import java.time.LocalDate;
import java.util.Locale;

/** 任务完成和分配后再次接取的规则。 */
public enum QuestRepeat {
    /** 成功完成后永久不可重新分配。 */
    ONCE,
    /** 完成后立即允许重新分配。 */
    ALWAYS,
    /** 完成后，只有当前日期晚于完成日期才允许重新分配。 */
    DAILY,
    /** 完成后，达到服务器游戏日时间字段（约 20 分钟）才允许重新分配。 */
    GAME_DAY,
    /** 完成后，经过自定义冷却秒数才允许重新分配。 */
    COOLDOWN;

    public static final int DEFAULT_COOLDOWN_SECONDS = 60 * 60;
    /**
     * This is 315,360,000 seconds, the 3650-day limit quoted in the error messages, and it fits in
     * an int.
     */
    public static final int MAX_COOLDOWN_SECONDS = 3650 * 24 * 60 * 60;
    public static final long GAME_DAY_TICKS = 24_000L;

    public static QuestRepeat fromJson(JsonObject data) {
        if (!data.has("repeat"))
            return ONCE;
        if (!data.get("repeat").isJsonPrimitive() || !data.getAsJsonPrimitive("repeat").isString())
            throw new IllegalArgumentException(
                    "repeat 必须为 once、always、daily、game_day 或 cooldown");
        try {
            // Locale.ROOT keeps case mapping independent of the default locale, so "game_day"
            // reliably becomes GAME_DAY.
            return valueOf(data.get("repeat").getAsString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException(
                    "repeat 必须为 once、always、daily、game_day 或 cooldown");
        }
    }

    public static int cooldownFromJson(JsonObject data) {
        if (!data.has("cooldown_seconds"))
            return DEFAULT_COOLDOWN_SECONDS;
        try {
            var element = data.get("cooldown_seconds");
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber())
                throw new IllegalArgumentException();
            return requireCooldown(
                    element.getAsBigDecimal().intValueExact());
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            throw new IllegalArgumentException("cooldown_seconds 必须为 1～315360000 的整数秒");
        }
    }

    public static int requireCooldown(int seconds) {
        if (seconds < 1 || seconds > MAX_COOLDOWN_SECONDS)
            throw new IllegalArgumentException("冷却时间必须为 1～315360000 秒");
        return seconds;
    }

    public static String duration(int seconds) {
        // Hours are not capped at 24, so 90061 seconds gives "25:01:01".
        return String.format(
                Locale.ROOT,
                "%02d:%02d:%02d",
                seconds / 3600,
                (seconds / 60) % 60,
                seconds % 60);
    }

    public static int duration(String hours, String minutes, String seconds) {
        try {
            // A NumberFormatException from a non-number is an IllegalArgumentException, so it is
            // caught below together with the range errors.
            long hour = Long.parseLong(hours.strip());
            long minute = Long.parseLong(minutes.strip());
            long second = Long.parseLong(seconds.strip());
            if (hour < 0
                    || hour > 24L * 3650
                    || minute < 0
                    || minute > 59
                    || second < 0
                    || second > 59)
                throw new IllegalArgumentException();
            // For example, "1", "30", "0" gives 5400. The 87600-hour cap alone still allows totals
            // past the maximum, so requireCooldown does the final check, and all zeros is rejected
            // as under one second.
            return requireCooldown(
                    Math.toIntExact(hour * 3600L + minute * 60L + second));
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            throw new IllegalArgumentException("小时必须非负，分和秒为 0～59；总时长为 1 秒～3650 天");
        }
    }

    /** 给定时钟所在时区日期的 epoch-day；它只随现实日期变化，不随世界“睡过天”变化。 */
    public static long day(Clock clock) {
        // Dates before 1970-01-01 clamp to 0.
        return Math.max(0L, LocalDate.now(clock).toEpochDay());
    }

    /** ServerLevel.getDayTime() 的大约 20 分钟游戏日编号。 */
    public static long gameDay(long dayTime) {
        // Negative times clamp to 0, and 50,000 ticks is game day 2.
        return Math.max(0L, dayTime) / GAME_DAY_TICKS;
    }
}
