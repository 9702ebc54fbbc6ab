/*
 * Quest target location of one of five kinds: a fixed position, a structure, biome or poi found by
 * searching the world, or an entity matched by UUID or by registry id. The canonical constructor
 * validates every field and, when the label is empty, fills in a generated one; the factories only
 * choose the type and a default radius. labelText turns generated labels into chat components,
 * matchesEntity tests a live entity, and fromJson/toJson round-trip the record with the resolved
 * label.
 */
package net.evvavo.shels_quest_book.quest.definition;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public record QuestLocation(String type, String dimension, String target,
        double x, double y, double z, int searchRadius, String label,
        String entityName) {
    /**
     * Shorthand for a location with no entity-name filter.
     */
    public QuestLocation(String type, String dimension, String target,
            double x, double y, double z, int searchRadius, String label) {
        this(type, dimension, target, x, y, z, searchRadius, label, "");
    }

    /**
     * The dimension must look like namespace:path; the label must be non-null, at most 256
     * characters, and either empty or non-blank; coordinates must be finite and within 30,000,000;
     * the radius must be 1–6400 for biome and poi and 1–16 otherwise; entityName must be non-null
     * and at most 256 characters.
     */
    public QuestLocation {
        if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || label == null || !label.isEmpty() && label.isBlank()
                || label.length() > 256
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000
                || Math.abs(y) > 30_000_000
                || searchRadius < 1 || searchRadius > (type.equals("biome") || type.equals("poi") ? 6400 : 16)
                || entityName == null || entityName.length() > 256) {
            throw new IllegalArgumentException("任务地点配置无效");
        }
        // Position ignores its target, and structure, biome and poi need an id, optionally
        // prefixed with '#'; an entity target containing ':' is an id, otherwise UUID.fromString
        // must parse it or it throws.
        switch (type) {
            case "position" -> {}
            case "structure", "biome", "poi" -> requireId(target);
            case "entity" -> {
                if (target.contains(":")) requireId(target);
                else UUID.fromString(target);
            }
            default -> throw new IllegalArgumentException("未知任务地点类型：" + type);
        }
        // The generated label is the coordinate text or a prefixed key, so structure
        // "minecraft:village" becomes "structure.minecraft.village"; entity locations must supply
        // their own label.
        if (label.isEmpty()) {
            label = switch (type) {
                case "position" -> coordinates(x, y, z);
                case "structure" -> "structure." + target.replace(':', '.');
                case "biome" -> "biome." + target.replace(':', '.');
                case "poi" -> "poi_type." + target.replace(':', '.');
                default -> throw new IllegalArgumentException("实体追踪地点必须指定说明标签");
            };
        }
        // Checked again because a long target can push the generated key past 256 characters.
        if (label.length() > 256) {
            throw new IllegalArgumentException("地点说明最多 256 字符，请指定更短的说明标签");
        }
    }

    public static QuestLocation position(String dimension, double x, double y, double z,
            String label) {
        return new QuestLocation("position", dimension, "", x, y, z, 8, label);
    }

    public static QuestLocation position(String dimension, double x, double y, double z) {
        return position(dimension, x, y, z, "");
    }

    public static QuestLocation structure(String dimension, String structure, String label) {
        return new QuestLocation("structure", dimension, structure, 0, 0, 0, 8, label);
    }

    public static QuestLocation structure(String dimension, String structure) {
        return structure(dimension, structure, "");
    }

    /**
     * Unlike position and structure, which fix the radius at 8, biome and poi take a
     * caller-supplied radius, checked against the 6400 limit.
     */
    public static QuestLocation biome(String dimension, String biome, int radius, String label) {
        return new QuestLocation("biome", dimension, biome, 0, 0, 0, radius, label);
    }

    public static QuestLocation poi(String dimension, String poi, int radius, String label) {
        return new QuestLocation("poi", dimension, poi, 0, 0, 0, radius, label);
    }

    public boolean searchesWorld() {
        return type.equals("structure") || type.equals("biome") || type.equals("poi");
    }

    /**
     * Used by fromJson when search_radius is absent: 2048 for biome, 128 for poi and 8 for every
     * other type.
     */
    public static int defaultSearchRadius(String type) {
        return type.equals("biome") ? 2048 : type.equals("poi") ? 128 : 8;
    }

    /** Converts an auto-generated quest-definition key into display text. */
    public static Component labelText(String label) {
        // Only the first '.' after the prefix is treated as the separator, so "structure.mod.a.b"
        // becomes "mod:a.b", which is passed with the label to m_264568_; any other label goes to
        // m_237115_ unchanged.
        String prefix = label.startsWith("structure.") ? "structure."
                : label.startsWith("biome.") ? "biome." : label.startsWith("poi_type.") ? "poi_type." : "";
        if (!prefix.isEmpty()) {
            int split = label.indexOf('.', prefix.length());
            if (split > 0) {
                return Component.m_264568_(label,
                        label.substring(prefix.length(), split) + ":"
                                + label.substring(split + 1));
            }
        }
        return Component.m_237115_(label);
    }

    /** Uses plain decimal form unless it is longer than 32 characters. */
    public static String coordinates(double x, double y, double z) {
        return "(" + coordinate(x) + ", " + coordinate(y) + ", " + coordinate(z) + ")";
    }

    /**
     * Trailing zeros are stripped, so 12.50 prints "12.5" and 100.0 prints "100"; if the plain
     * form exceeds 32 characters, as with 1e-40, the shorter scientific form is used.
     */
    private static String coordinate(double value) {
        BigDecimal number = BigDecimal.valueOf(value).stripTrailingZeros();
        String text = number.toPlainString();
        return text.length() > 32 ? number.toString() : text;
    }

    public static QuestLocation entity(String dimension, UUID uuid, String label) {
        return entity(dimension, uuid.toString(), label);
    }

    /** {@code uuidOrType} accepts a concrete UUID or an entity registry id. */
    public static QuestLocation entity(String dimension, String uuidOrType, String label) {
        return new QuestLocation("entity", dimension, uuidOrType, 0, 0, 0, 8, label);
    }

    /**
     * Allowed only on entity locations; the copy carries the name filter, and an empty name
     * removes it.
     */
    public QuestLocation named(String name) {
        if (!type.equals("entity")) throw new IllegalArgumentException("名称筛选仅用于实体地点");
        return new QuestLocation(type, dimension, target, x, y, z, searchRadius, label, name);
    }

    /**
     * The entity must pass m_6084_, and when entityName is set, the text of m_7755_ must equal it
     * exactly; an id target is then matched through RegistryTargets against the entity type's
     * registry key, and a UUID target against m_20148_.
     */
    public boolean matchesEntity(Entity entity) {
        if (!entity.m_6084_() || !entityName.isEmpty()
                && !entity.m_7755_().getString().equals(entityName)) {
            return false;
        }
        return target.contains(":")
                ? RegistryTargets.matches(ForgeRegistries.ENTITY_TYPES, target,
                        ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString())
                : entity.m_20148_().toString().equals(target);
    }

    public static QuestLocation entity(String dimension, EntityType<?> type, String label) {
        return entity(dimension, RegistryTargets.entity(type), label);
    }

    public static QuestLocation entity(String dimension, Supplier<? extends EntityType<?>> type, String label) {
        return entity(dimension, type.get(), label);
    }

    /**
     * Writes the resolved label, so a generated label is reloaded as an explicit one; entity_name
     * is written only when it is non-empty.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("dimension", dimension);
        json.addProperty("target", target);
        json.addProperty("label", label);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        json.addProperty("search_radius", searchRadius);
        if (!entityName.isEmpty()) json.addProperty("entity_name", entityName);
        return json;
    }

    /**
     * Missing keys default to type position, dimension minecraft:overworld, empty strings and zero
     * coordinates, and the radius falls back to the type's default; the constructor then runs the
     * same validation as for any other input.
     */
    public static QuestLocation fromJson(JsonObject json) {
        return new QuestLocation(string(json, "type", "position"),
                string(json, "dimension", "minecraft:overworld"),
                string(json, "target", ""), number(json, "x"), number(json, "y"),
                number(json, "z"),
                json.has("search_radius") ? json.get("search_radius").getAsInt()
                        : defaultSearchRadius(string(json, "type", "position")),
                string(json, "label", ""), string(json, "entity_name", ""));
    }

    private static void requireId(String id) {
        // The optional '#' accepts tag references as well as plain ids.
        if (!id.matches("#?[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("地点目标标识无效");
        }
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static double number(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsDouble() : 0;
    }
}
