/*
 * Describes when a shop restocks: after a fixed interval on a real or game clock, or once a day at
 * a minute-precise time. It converts from and to JSON, gives the period in the clock's unit, and
 * reduces the settings to one signature string.
 */
package net.evvavo.shels_quest_book.shop.definition;

import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Objects;

public record ShopRefresh(boolean enabled, ShopRefresh.Mode mode, long intervalSeconds, ShopRefresh.Clock clock,
        LocalTime dailyTime) {
    public enum Mode { INTERVAL, DAILY }
    public enum Clock { REAL_TIME, GAME_TIME }

    public ShopRefresh {
        Objects.requireNonNull(mode);
        Objects.requireNonNull(clock);
        Objects.requireNonNull(dailyTime);
        if (intervalSeconds < 1 || intervalSeconds > 315_360_000L) {
            throw new IllegalArgumentException("商店刷新间隔超出范围");
        }
        // Seconds and nanos are dropped, so dailyTime.toString() in json yields the HH:mm form
        // that fromJson accepts.
        dailyTime = dailyTime.withSecond(0).withNano(0);
    }

    /**
     * The result is milliseconds for REAL_TIME and ticks at 20 per second for GAME_TIME, so 3600
     * seconds gives 3,600,000 or 72,000; long arithmetic keeps the largest allowed interval from
     * overflowing.
     */
    public long interval() { return intervalSeconds * (clock == Clock.REAL_TIME ? 1000 : 20); }

    public String signature() {
        // Only the fields the mode uses appear, e.g. "true:DAILY:06:30" or
        // "true:INTERVAL:3600:REAL_TIME", so changing an unused field leaves the signature
        // unchanged.
        return enabled + ":" + mode + ":" + (mode == Mode.DAILY
                ? dailyTime : intervalSeconds + ":" + clock);
    }

    public static ShopRefresh disabled() {
        return new ShopRefresh(false, Mode.INTERVAL, 3_600L, Clock.REAL_TIME, LocalTime.MIDNIGHT);
    }

    public static ShopRefresh fromJson(JsonObject json) {
        final LocalTime dailyTime;
        try {
            String raw = ShopJson.text(json, "daily_time", "00:00");
            // The pattern fixes the HH:mm shape, but a value like 25:00 still passes it and then
            // fails LocalTime.parse; both failures become one IllegalArgumentException.
            if (!raw.matches("[0-2][0-9]:[0-5][0-9]")) throw new DateTimeParseException(
                    "Expected HH:mm", raw, 0);
            dailyTime = LocalTime.parse(raw);
        } catch (DateTimeParseException error) {
            throw new IllegalArgumentException("每日补货时间需要使用 HH:mm 格式", error);
        }
        return new ShopRefresh(ShopJson.bool(json, "enabled", false),
                ShopJson.enumeration(json, "mode", Mode.INTERVAL),
                ShopJson.number(json, "interval_seconds", 3_600L, 1L, 315_360_000L),
                ShopJson.enumeration(json, "clock", Clock.REAL_TIME), dailyTime);
    }

    public JsonObject json() {
        JsonObject result = new JsonObject();
        result.addProperty("enabled", enabled);
        // A disabled refresh writes only the flag, and reading it back applies the same defaults
        // that disabled() uses.
        if (enabled) {
            result.addProperty("mode", mode.name().toLowerCase(Locale.ROOT));
            if (mode == Mode.DAILY) {
                result.addProperty("daily_time", dailyTime.toString());
            } else {
                result.addProperty("interval_seconds", intervalSeconds);
                result.addProperty("clock", clock.name().toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }
}
