// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import java.util.List;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: contents, a style and sibling components that follow it. */
public interface Component extends Message, FormattedText {
    ComponentContents m_214077_();

    Style getStyle();

    List<Component> m_7360_();

    /** A copy whose contents, style and siblings can be changed without touching this one. */
    default MutableComponent m_6881_() {
        // Copies each sibling too; the game's copy puts the same sibling objects into a new list.
        MutableComponent copy = MutableComponent.create(m_214077_());
        copy.setStyle(getStyle());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }

    /** The text with its styles, as a font lays it out. */
    default FormattedCharSequence m_7532_() {
        return Language.m_128107_().m_5536_(this);
    }

    /** The text as read in the current language, without styles. */
    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = m_214077_().visit(consumer, style);
        if (result.isPresent()) return result;
        for (Component sibling : m_7360_()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    static MutableComponent m_237113_(String text) {
        return MutableComponent.create(new LiteralContents(text));
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    /** A translation that shows fallback (not the key) when the language lacks the key. */
    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent m_237119_() {
        // Uses literal empty contents here; the game's empty component holds a shared
        // empty-contents object, though both serialize as text "".
        return MutableComponent.create(new LiteralContents(""));
    }

    /** Components as JSON, in the game's text-component format. */
    class Serializer {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

        private Serializer() {
        }

        public static JsonElement m_130716_(Component component) {
            JsonObject json = new JsonObject();
            component.getStyle().serialize(json);
            ComponentContents contents = component.m_214077_();
            if (contents instanceof LiteralContents literal) {
                json.addProperty("text", literal.text());
            } else if (contents instanceof TranslatableContents translatable) {
                json.addProperty("translate", translatable.m_237508_());
                if (translatable.getFallback() != null) json.addProperty("fallback", translatable.getFallback());
                if (translatable.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.getArgs()) {
                        with.add(arg instanceof Component argument ? m_130716_(argument)
                                : new com.google.gson.JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            } else {
                // In this stub only literal and translatable contents have a JSON form; the game
                // also writes score, selector, keybind and nbt contents.
                throw new IllegalArgumentException("No JSON form for the contents " + contents);
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) extra.add(m_130716_(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        public static String m_130703_(Component component) {
            return GSON.toJson(m_130716_(component));
        }

        /** Reads a component; null for JSON null. Throws JsonParseException on other bad input. */
        public static MutableComponent m_130691_(JsonElement json) {
            if (json == null || json.isJsonNull()) return null;
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement element : json.getAsJsonArray()) {
                    MutableComponent part = m_130691_(element);
                    if (part == null) continue;
                    if (result == null) result = part;
                    else result.m_7220_(part);
                }
                if (result == null) throw new JsonParseException("A list of components holds none");
                return result;
            }
            if (!json.isJsonObject()) throw new JsonParseException("Not a text component: " + json);
            JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            if (object.has("text")) {
                result = m_237113_(object.get("text").getAsString());
            } else if (object.has("translate")) {
                String key = object.get("translate").getAsString();
                String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
                Object[] args = new Object[0];
                if (object.has("with")) {
                    JsonArray with = object.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = argument(with.get(i));
                }
                result = MutableComponent.create(new TranslatableContents(key, fallback, args));
            } else {
                // Score, selector, keybind and nbt components, which the game reads, are rejected
                // here as well.
                throw new JsonParseException("Not a text component: " + json);
            }
            if (object.has("extra")) {
                JsonArray extra = object.getAsJsonArray("extra");
                if (extra.isEmpty()) throw new JsonParseException("A list of components holds none");
                for (JsonElement element : extra) result.m_7220_(m_130691_(element));
            }
            result.setStyle(Style.deserialize(object));
            return result;
        }

        /** A plain literal argument (no style, no siblings) becomes its string again. */
        private static Object argument(JsonElement json) {
            MutableComponent component = m_130691_(json);
            if (component != null && component.m_214077_() instanceof LiteralContents literal
                    && component.getStyle().isEmpty() && component.m_7360_().isEmpty()) {
                return literal.text();
            }
            return component;
        }

        public static MutableComponent m_130701_(String json) {
            return m_130691_(JsonParser.parseString(json));
        }
    }
}
