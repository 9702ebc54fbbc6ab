/*
 * Describes one editable action or condition value for the author wand: a dotted JSON path, a
 * default, whether it is required, the editor kind, label and tooltip keys, a choice list and a
 * suggestions name. Instances are immutable, and each builder-style method returns a new record
 * through the validating canonical constructor. The factories start from an optional AUTO
 * parameter with empty keys. json() flattens a parameter into an object, and fromJson rebuilds it
 * from that same shape.
 */
package net.evvavo.shels_quest_book.api.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** One JSON-written action or condition value exposed by the author wand. */
public record AuthoringParameter(String path, JsonElement defaultValue, boolean required, Editor editor,
                                 String labelKey, String tooltipKey, List<Choice> choices,
                                 String suggestions) {
    public AuthoringParameter {
        // Each dot-separated segment must be one or more letters, digits, '_', ':' or '-', so
        // "pos.x" and "item:count" pass while "pos..x", ".x" or "" throw.
        if (path == null || !path.matches("[A-Za-z0-9_:-]+(\\.[A-Za-z0-9_:-]+)*")) {
            throw new IllegalArgumentException("Invalid parameter path: " + path);
        }
        // The value is copied on the way in and again in the accessor, so callers never share the
        // stored JsonElement, and changing a returned default cannot alter the parameter.
        defaultValue = Objects.requireNonNull(defaultValue).deepCopy();
        editor = Objects.requireNonNull(editor);
        labelKey = Objects.requireNonNull(labelKey);
        tooltipKey = Objects.requireNonNull(tooltipKey);
        // List.copyOf rejects a null list or null entries and freezes the choices against later
        // changes.
        choices = List.copyOf(choices);
        suggestions = Objects.requireNonNull(suggestions);
        // A CHOICE editor needs at least one option, so choices() called with no arguments throws
        // here.
        if (editor == Editor.CHOICE && choices.isEmpty()) {
            throw new IllegalArgumentException("Choice parameters need choices: " + path);
        }
    }

    /** Returns a mutable-safe copy of the field's template value. */
    public JsonElement defaultValue() { return defaultValue.deepCopy(); }

    /** Returns a copy marked as required. */
    public AuthoringParameter requiredValue() {
        // Only required changes to true; the other fields carry over, and the constructor copies
        // the default again.
        return new AuthoringParameter(path, defaultValue, true, editor, labelKey, tooltipKey,
                choices, suggestions);
    }

    public AuthoringParameter editor(Editor value) {
        return new AuthoringParameter(path, defaultValue, required, value, labelKey, tooltipKey,
                choices, suggestions);
    }

    public AuthoringParameter label(String value) {
        return new AuthoringParameter(path, defaultValue, required, editor, value, tooltipKey,
                choices, suggestions);
    }

    public AuthoringParameter tooltip(String value) {
        return new AuthoringParameter(path, defaultValue, required, editor, labelKey, value,
                choices, suggestions);
    }

    public AuthoringParameter choices(Choice... values) {
        // Setting choices also forces the editor to CHOICE; a later editor(...) call can switch it
        // away while keeping the list.
        return new AuthoringParameter(path, defaultValue, required, Editor.CHOICE, labelKey,
                tooltipKey, List.of(values), suggestions);
    }

    public AuthoringParameter suggestions(String provider) {
        return new AuthoringParameter(path, defaultValue, required, editor, labelKey, tooltipKey,
                choices, Objects.requireNonNull(provider));
    }

    public static AuthoringParameter parameter(String path, JsonElement value) {
        // Shared base for every factory: not required, AUTO editor, empty label, tooltip and
        // suggestions, and no choices.
        return new AuthoringParameter(path, value, false, Editor.AUTO, "", "", List.of(), "");
    }

    public static AuthoringParameter parameter(String path, String value) {
        return parameter(path, new JsonPrimitive(value));
    }

    public static AuthoringParameter parameter(String path, Number value) {
        return parameter(path, new JsonPrimitive(value));
    }

    public static AuthoringParameter parameter(String path, boolean value) {
        return parameter(path, new JsonPrimitive(value));
    }

    /** Editor used for the parameter value. */
    public enum Editor {
        AUTO, TEXT, NUMBER, BOOLEAN, TRANSLATION, CHOICE, ITEM, BLOCK, ENTITY,
        ITEM_TAG, DIMENSION, BIOME, STRUCTURE, ADVANCEMENT, QUEST, FLAG, DIALOGUE,
        STAGE, NODE, MESSAGE, STATISTIC_TYPE, STATISTIC_TARGET
    }

    /** One selectable value and its label translation key. */
    public record Choice(String value, String labelKey) {
        public Choice { Objects.requireNonNull(value); Objects.requireNonNull(labelKey); }
    }

    /**
     * The keys differ from the component names: defaultValue becomes "default", labelKey becomes
     * "label" and tooltipKey becomes "tooltip", and fromJson reads the same keys.
     */
    public JsonObject json() {
        JsonObject value = new JsonObject();
        value.addProperty("path", path);
        // defaultValue() returns a copy, so the output object owns its own element.
        value.add("default", defaultValue());
        value.addProperty("required", required);
        value.addProperty("editor", editor.name());
        value.addProperty("label", labelKey);
        value.addProperty("tooltip", tooltipKey);
        value.addProperty("suggestions", suggestions);
        JsonArray choiceList = new JsonArray();
        // Choices are written in list order, each as an object with "value" and "label".
        choices.forEach(choice -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("value", choice.value());
            entry.addProperty("label", choice.labelKey());
            choiceList.add(entry);
        });
        value.add("choices", choiceList);
        return value;
    }

    /** Reads a parameter written by {@link #json()}. */
    public static AuthoringParameter fromJson(JsonObject value) {
        // Every key is read without a fallback, so input missing any key, or naming an unknown
        // editor, throws instead of taking the factory defaults.
        ArrayList<Choice> choices = new ArrayList<>();
        for (JsonElement element : value.getAsJsonArray("choices")) {
            JsonObject choice = element.getAsJsonObject();
            choices.add(new Choice(choice.get("value").getAsString(), choice.get("label").getAsString()));
        }
        // The canonical constructor checks the path and the choice rule again and copies the
        // default, so hand-written JSON gets the same checks as builder output.
        return new AuthoringParameter(value.get("path").getAsString(), value.get("default"),
                value.get("required").getAsBoolean(),
                Editor.valueOf(value.get("editor").getAsString()),
                value.get("label").getAsString(), value.get("tooltip").getAsString(), choices,
                value.get("suggestions").getAsString());
    }
}
