/*
 * Holds every editable dialogue NPC option as one validated record with a JSON form. The
 * constructor enforces the limits, json() writes snake_case keys, and parse() accepts partial JSON
 * by filling gaps from DEFAULT before building a record, so every path in passes the same checks.
 */
package net.evvavo.shels_quest_book.content.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record NpcSettings(String name, String skin, boolean slim, boolean invulnerable, boolean ai,
                          boolean roam, boolean gravity, boolean collision, boolean silent,
                          boolean showName, boolean glowing, double maxHealth) {
    public static final String DEFAULT_SKIN = "minecraft:textures/entity/player/wide/steve.png";
    /**
     * Mirrors the synched data defaults and the 20.0 attribute default in DialogueNpc.
     */
    public static final NpcSettings DEFAULT = new NpcSettings("", DEFAULT_SKIN, false, true,
            true, false, true, true, false, true, false, 20.0);

    public NpcSettings {
        if (name == null || name.length() > 128) throw new IllegalArgumentException("NPC name exceeds 128 characters");
        // The text after the first colon, or the whole string when there is none, must start with
        // textures/; e.g. minecraft:textures/entity/player/wide/steve.png passes, while
        // minecraft:models/a.png and anything containing .. fail.
        if (skin == null || skin.length() > 512 || ResourceLocation.m_135820_(skin) == null
                || !skin.substring(skin.indexOf(':') + 1).startsWith("textures/") || !skin.endsWith(".png")
                || skin.contains("..")) throw new IllegalArgumentException("Skin must be a resource texture PNG");
        if (!Double.isFinite(maxHealth) || maxHealth < 1.0 || maxHealth > 1024.0)
            throw new IllegalArgumentException("Max health must be 1–1024");
    }

    public JsonObject json() {
        JsonObject data = new JsonObject();
        data.addProperty("name", name);
        data.addProperty("skin", skin);
        data.addProperty("slim", slim);
        data.addProperty("invulnerable", invulnerable);
        data.addProperty("ai", ai);
        data.addProperty("roam", roam);
        data.addProperty("gravity", gravity);
        data.addProperty("collision", collision);
        data.addProperty("silent", silent);
        data.addProperty("show_name", showName);
        data.addProperty("glowing", glowing);
        data.addProperty("max_health", maxHealth);
        return data;
    }

    public static NpcSettings parse(String json) {
        // Length is capped before parsing; JSON that is not an object throws from getAsJsonObject.
        if (json.length() > 4096) throw new IllegalArgumentException("NPC settings too large");
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        // Unknown keys are rejected, but missing ones are allowed and filled from DEFAULT below,
        // so {"name":"Bob"} yields Bob with every other setting at its default.
        if (!Set.of("name", "skin", "slim", "invulnerable", "ai", "roam", "gravity", "collision", "silent",
                "show_name", "glowing", "max_health").containsAll(data.keySet()))
            throw new IllegalArgumentException("Unknown NPC setting");
        JsonObject defaults = DEFAULT.json();
        defaults.entrySet().forEach(entry -> {
            if (!data.has(entry.getKey())) data.add(entry.getKey(), entry.getValue());
        });
        // Each value, including filled defaults, must be a primitive of the right kind: strings
        // for name and skin, a number for max_health, booleans otherwise; a JSON null is not a
        // primitive and is rejected.
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) throw new IllegalArgumentException("Invalid NPC setting");
            JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
            boolean valid = Set.of("name", "skin").contains(entry.getKey()) ? value.isString()
                    : entry.getKey().equals("max_health") ? value.isNumber() : value.isBoolean();
            if (!valid) throw new IllegalArgumentException("Invalid NPC setting type");
        }
        // Range checks run in the constructor, so {"max_health":2000} passes the type check but
        // still throws; the failures here are unchecked exceptions, which DialogueNpc's load
        // catches as RuntimeException.
        return new NpcSettings(data.get("name").getAsString(), data.get("skin").getAsString(),
                data.get("slim").getAsBoolean(), data.get("invulnerable").getAsBoolean(),
                data.get("ai").getAsBoolean(), data.get("roam").getAsBoolean(),
                data.get("gravity").getAsBoolean(), data.get("collision").getAsBoolean(),
                data.get("silent").getAsBoolean(), data.get("show_name").getAsBoolean(),
                data.get("glowing").getAsBoolean(), data.get("max_health").getAsDouble());
    }
}
