/*
 * A validated value type for a spherical area. The compact constructor rejects a null dimension,
 * non-finite or out-of-range coordinates and bad radii, so every instance keeps those bounds.
 * fromJson turns missing or mistyped fields into IllegalArgumentException, and toJson writes the
 * same five keys back. contains tests a point against the sphere.
 */
package net.evvavo.shels_quest_book.quest.definition;

import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * A sphere in one dimension: the kill_area of a kill objective and the area condition. Bounds
 * follow the visit_area objective: finite coordinates within ±30,000,000 and a radius above zero
 * and no larger than 30,000,000.
 */
public record QuestArea(String dimension, double x, double y, double z, double radius) {
    public QuestArea {
        Objects.requireNonNull(dimension);
        // Example: x = 30,000,000 passes and 30,000,000.5 fails; NaN and infinities fail through
        // isFinite.
        for (double value : new double[]{x, y, z}) {
            if (!Double.isFinite(value) || Math.abs(value) > 30_000_000D) {
                throw new IllegalArgumentException("区域坐标必须在 ±3000 万内");
            }
        }
        // A radius of 0 fails, so every area covers more than its centre point.
        if (!Double.isFinite(radius) || radius <= 0D || radius > 30_000_000D) {
            throw new IllegalArgumentException("区域半径必须大于零");
        }
    }

    /**
     * Reads dimension, x, y, z and radius; each must be present.
     */
    public static QuestArea fromJson(JsonObject json) {
        try {
            // A missing key makes get return null, and the call on it throws NullPointerException,
            // which is caught below.
            return new QuestArea(json.get("dimension").getAsString(), json.get("x").getAsDouble(),
                    json.get("y").getAsDouble(), json.get("z").getAsDouble(), json.get("radius").getAsDouble());
        } catch (NullPointerException | IllegalStateException | UnsupportedOperationException | NumberFormatException exception) {
            // Range errors from the constructor are already IllegalArgumentException, so they
            // leave with their own message, not this one.
            throw new IllegalArgumentException("区域配置无效", exception);
        }
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("dimension", dimension);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        json.addProperty("radius", radius);
        return json;
    }

    /**
     * Same dimension and within the sphere, compared as squared distance.
     */
    public boolean contains(String dimension, double x, double y, double z) {
        double dx = x - this.x, dy = y - this.y, dz = z - this.z;
        // Squaring avoids a square root, and the boundary counts as inside: with radius 5, a point
        // exactly 5 away is contained. The dimension must match exactly.
        return this.dimension.equals(dimension) && dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    public QuestLocation location(String label) {
        return QuestLocation.position(dimension, x, y, z, label);
    }
}
