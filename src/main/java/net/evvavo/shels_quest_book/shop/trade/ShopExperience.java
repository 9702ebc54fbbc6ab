/*
 * Models a player's experience as a level, a fractional progress toward the next level and a
 * stored total, and converts between that form and a single point count. Point thresholds per
 * level come from a piecewise quadratic, with BigInteger used where long arithmetic could
 * overflow. change applies a level or point delta and returns a new value, throwing
 * ShopTradeFailure for negative or out-of-range results.
 */
package net.evvavo.shels_quest_book.shop.trade;

import java.math.BigInteger;

public record ShopExperience(int level, float progress, int total) {

    public ShopExperience {
        // Progress must lie in [0, 1), so a value derived from points can never sit exactly on the
        // next level.
        if (level < 0 || !Float.isFinite(progress) || progress < 0 || progress >= 1 || total < 0) {
            throw new ShopTradeFailure(ShopTradeFailure.Reason.INVALID);
        }
    }

    /**
     * Returns the points needed to reach a level, capped at Long.MAX_VALUE.
     */
    public static long atLevel(int level) {
        return atLevelExact(level).min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    private static BigInteger atLevelExact(int level) {
        // For example, level 16 gives 256 + 96 = 352 and level 17 gives (1445 - 1377 + 720) / 2 =
        // 394.
        if (level <= 16) return BigInteger.valueOf((long) level * level + 6L * level);
        if (level <= 31) return BigInteger.valueOf((5L * level * level - 81L * level + 720L) / 2);
        // Up to one billion, 9 * level * level stays below Long.MAX_VALUE; above that the same
        // formula runs in BigInteger.
        if (level <= 1_000_000_000) return BigInteger.valueOf((9L * level * level - 325L * level + 4440L) / 2);
        var lvl = BigInteger.valueOf(level);
        return lvl.multiply(lvl).multiply(BigInteger.valueOf(9))
                .subtract(lvl.multiply(BigInteger.valueOf(325))).add(BigInteger.valueOf(4440)).divide(BigInteger.TWO);
    }

    /**
     * Cost of the level after the given one, matching the threshold formula: level 31 costs 9 * 31
     * - 158 = 121, and 1507 + 121 = 1628 is the level-32 threshold.
     */
    private static long nextLevelCost(int level) {
        return level >= 30 ? 9L * level - 158L : level >= 15 ? 5L * level - 38L : 2L * level + 7L;
    }

    private BigInteger exactPoints() {
        // Points are the level threshold plus the rounded share of the next level's cost, so
        // progress 0.5 at level 0 adds round(3.5) = 4.
        return atLevelExact(level).add(BigInteger.valueOf(Math.round((double) nextLevelCost(level) * progress)));
    }

    public long points() {
        return exactPoints().min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    public ShopExperience change(long delta, boolean levels) {
        if (levels) {
            long next;
            try {
                // Level mode keeps progress as it is and moves only the level, so the total grows
                // or shrinks by the difference between the two thresholds.
                next = Math.addExact(level, delta);
            } catch (ArithmeticException exception) {
                throw new ShopTradeFailure(delta < 0 ? ShopTradeFailure.Reason.BALANCE : ShopTradeFailure.Reason.OVERFLOW);
            }
            if (next < 0) throw new ShopTradeFailure(ShopTradeFailure.Reason.BALANCE);
            if (next > Integer.MAX_VALUE) throw new ShopTradeFailure(ShopTradeFailure.Reason.OVERFLOW);
            var effective = atLevelExact((int) next).subtract(atLevelExact(level));
            return new ShopExperience((int) next, progress, storedTotal(effective));
        }
        var points = exactPoints().add(BigInteger.valueOf(delta));
        if (points.signum() < 0) throw new ShopTradeFailure(ShopTradeFailure.Reason.BALANCE);
        // The cap is the first point count above level Integer.MAX_VALUE, so the search below
        // always finds a level that fits in an int.
        if (points.compareTo(atLevelExact(Integer.MAX_VALUE).add(BigInteger.valueOf(nextLevelCost(Integer.MAX_VALUE)))) >= 0) {
            throw new ShopTradeFailure(ShopTradeFailure.Reason.OVERFLOW);
        }
        // Binary search for the highest level whose threshold does not exceed the points.
        int result = 0, high = Integer.MAX_VALUE;
        while (result < high) {
            // Rounding the midpoint up lets the loop move forward when result is high - 1; the
            // long cast avoids overflow near Integer.MAX_VALUE.
            int candidate = result + (int) (((long) high - result + 1) / 2);
            if (atLevelExact(candidate).compareTo(points) <= 0) {
                result = candidate;
            } else {
                high = candidate - 1;
            }
        }
        // For example, 400 points land on level 17 (threshold 394) with progress 6 / 47, about
        // 0.128.
        var progressValue = (float) ((double) points.subtract(atLevelExact(result)).longValueExact() / nextLevelCost(result));
        // Float rounding can push progress to 1.0, which the constructor rejects, so it is clamped
        // just below 1; in point mode the total moves by the raw delta.
        return new ShopExperience(result, Math.min(Math.nextDown(1F), progressValue), storedTotal(BigInteger.valueOf(delta)));
    }

    /**
     * Clamps total plus delta into [0, Integer.MAX_VALUE] instead of failing.
     */
    private int storedTotal(BigInteger delta) {
        return BigInteger.valueOf(total).add(delta).max(BigInteger.ZERO)
                .min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
    }
}
