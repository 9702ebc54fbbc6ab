/*
 * Immutable quest category with a name, a sort order, an optional icon, four 24-bit RGB colours
 * and a primary category. The compact constructor enforces every invariant, and the shorter
 * constructors fill in defaults, deriving the primary category from the id. The with-methods
 * return validated copies, and fromJson/toJson round-trip through JSON, with colours written as
 * #RRGGBB strings.
 */
package net.evvavo.shels_quest_book.quest.definition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record QuestCategory(ResourceLocation id, String name, int order,
        QuestCategoryIcon icon, int background, int hudBackground,
        int ornament, int border, QuestPrimaryCategory primaryCategory) {
    /**
     * Fallback colours used by the short constructors and by fromJson when a colour key is absent.
     */
    public static final int DEFAULT_BACKGROUND = 0x75628F;
    public static final int DEFAULT_HUD_BACKGROUND = 0x58466F;
    public static final int DEFAULT_ORNAMENT = 0xEADFF6;
    public static final int DEFAULT_BORDER = 0xB9A3D2;

    /**
     * Rejects a null id or primaryCategory, a reserved id whose primary category differs from the
     * one derived from that id, a name that is blank or longer than 512 characters, and any colour
     * that does not fit in 24 bits.
     */
    public QuestCategory {
        Objects.requireNonNull(id);
        Objects.requireNonNull(primaryCategory);
        if (QuestPrimaryCategory.reserved(id) && primaryCategory != QuestPrimaryCategory.fromCategoryId(id)) {
            throw new IllegalArgumentException("不能修改保留任务分类的主类：" + id);
        }
        if (name == null || name.isBlank() || name.length() > 512) {
            throw new IllegalArgumentException("任务分类名称翻译键无效");
        }
        // Combining the four colours with OR and shifting right by 24 tests them all at once;
        // 0x1000000 leaves 1 and is rejected, and a negative int is rejected through its sign bit.
        if (((background | hudBackground | ornament | border) >>> 24) != 0) {
            throw new IllegalArgumentException("任务分类颜色必须为 RGB");
        }
    }

    /**
     * The primary category is derived from the id, so reserved ids always pass the check.
     */
    public QuestCategory(ResourceLocation id, String name, int order,
            QuestCategoryIcon icon, int background, int hudBackground,
            int ornament, int border) {
        this(id, name, order, icon, background, hudBackground, ornament, border,
                QuestPrimaryCategory.fromCategoryId(id));
    }

    public QuestCategory(ResourceLocation id, String name, int order) {
        this(id, name, order, null, DEFAULT_BACKGROUND, DEFAULT_HUD_BACKGROUND,
                DEFAULT_ORNAMENT, DEFAULT_BORDER);
    }

    /**
     * A null item id gives a category with no icon, not an exception.
     */
    public QuestCategory(ResourceLocation id, String name, int order, ResourceLocation icon) {
        this(id, name, order, icon == null ? null : QuestCategoryIcon.item(icon),
                DEFAULT_BACKGROUND, DEFAULT_HUD_BACKGROUND,
                DEFAULT_ORNAMENT, DEFAULT_BORDER);
    }

    /**
     * Replaces any item icon; the texture must meet QuestCategoryIcon's textures/ and .png rule.
     */
    public QuestCategory withTextureIcon(ResourceLocation texture) {
        return new QuestCategory(id, name, order,
                QuestCategoryIcon.texture(texture), background, hudBackground,
                ornament, border, primaryCategory);
    }

    /**
     * For a reserved id, any category other than the one derived from that id makes the
     * constructor throw.
     */
    public QuestCategory withPrimaryCategory(QuestPrimaryCategory category) {
        return new QuestCategory(id, name, order, icon, background, hudBackground,
                ornament, border, category);
    }

    /**
     * A missing "colors" object yields all default colours, and a missing or null "icon" yields no
     * icon.
     */
    public static QuestCategory fromJson(ResourceLocation id, JsonObject json) {
        JsonObject colors = json.has("colors") ? json.getAsJsonObject("colors") : new JsonObject();
        QuestCategoryIcon icon = json.has("icon") && !json.get("icon").isJsonNull()
                ? QuestCategoryIcon.fromJson(json.get("icon")) : null;
        int order;
        try {
            // intValueExact accepts 3 or 3.0 but rejects 3.5 or 2147483648 with
            // ArithmeticException; non-numeric text raises NumberFormatException, and both are
            // rethrown as IllegalArgumentException.
            order = json.has("order") ? json.get("order").getAsBigDecimal().intValueExact() : 0;
        } catch (ArithmeticException | NumberFormatException invalid) {
            throw new IllegalArgumentException("类别权重必须是有效整数", invalid);
        }
        QuestPrimaryCategory primary = QuestPrimaryCategory.fromCategoryId(id);
        // An explicit primary_category must be a JSON string and overrides the one derived from
        // the id.
        if (json.has("primary_category")) {
            JsonElement value = json.get("primary_category");
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("primary_category 必须为字符串");
            }
            primary = QuestPrimaryCategory.parse(value.getAsString());
        }
        return new QuestCategory(id, json.get("name").getAsString(), order, icon,
                color(colors, "background", DEFAULT_BACKGROUND),
                color(colors, "hud_background", DEFAULT_HUD_BACKGROUND),
                color(colors, "ornament", DEFAULT_ORNAMENT),
                color(colors, "border", DEFAULT_BORDER), primary);
    }

    /**
     * Returns the fallback when the key is absent; otherwise the value must be "#" followed by six
     * hex digits, so "#0a0B0c" parses to 0x0A0B0C.
     */
    private static int color(JsonObject colors, String field, int fallback) {
        if (!colors.has(field)) return fallback;
        String value = colors.get(field).getAsString();
        if (!value.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("类型颜色必须为 #RRGGBB：" + field);
        }
        return Integer.parseInt(value.substring(1), 16);
    }

    /**
     * Always writes primary_category and all four colours in upper-case six-digit hex, so fromJson
     * rebuilds the same values; the icon key appears only when an icon is set.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("order", order);
        json.addProperty("primary_category", primaryCategory.id());
        if (icon != null) json.add("icon", icon.toJson());
        JsonObject colors = new JsonObject();
        colors.addProperty("background", "#%06X".formatted(background));
        colors.addProperty("hud_background", "#%06X".formatted(hudBackground));
        colors.addProperty("ornament", "#%06X".formatted(ornament));
        colors.addProperty("border", "#%06X".formatted(border));
        json.add("colors", colors);
        return json;
    }
}
