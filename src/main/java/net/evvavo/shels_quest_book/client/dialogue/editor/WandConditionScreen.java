/*
 * Edits one dialogue condition and hands the rebuilt JSON back through the apply callback. A
 * condition may be a boolean, an array, or an object with a "type". load() puts the screen in one
 * of three modes: raw JSON text (advanced), a schema-driven parameter form (parameterData with its
 * WandFieldEditor), or a structural editor for always/never/all/any/not whose nested conditions
 * sit in children. Nested conditions open further instances of this screen with depth + 1, and
 * each one's callback writes its result back into children. json() turns the active mode back into
 * JSON, and the footer buttons switch modes or validate and apply that JSON.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.api.client.AuthoringForms;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueBindings;

class WandConditionScreen extends AuthorEditorScreen {
    /**
     * Local type names that description() summarises by known keys; it prints any other type's
     * parameters as raw JSON.
     */
    static final List<String> TYPES = List.of("always", "never", "all", "any", "not", "flag", "quest_status", "quest_stage", "dialogue_read", "can_accept", "can_confirm", "accepted_quest");
    private final Consumer<JsonElement> apply;
    /**
     * Nesting level of this editor; children get depth + 1, and nothing nests further once depth
     * reaches 31.
     */
    private final int depth;
    private String type = "always";
    private String error = "", raw = "true"; private boolean advanced;
    private JsonObject parameterData; private WandFieldEditor parameters; private final List<JsonElement> children = new ArrayList<>();
    private int selected = -1; private WandList list; private double scroll;

    WandConditionScreen(WandScreen parent, JsonElement source, Consumer<JsonElement> apply, int depth) {
        super(parent, label("conditions"));
        this.apply = apply; this.depth = depth; load(source);
    }

    /**
     * Every mode is reset first, so a reload from the JSON toggle leaves no stale form or children
     * behind. Any RuntimeException falls back to raw text holding the source, for example a
     * missing "type", a JsonNull, or an "all" without a "conditions" array.
     */
    private void load(JsonElement source) {
        advanced = false; parameterData = null; parameters = null; children.clear(); raw = source.toString();
        try {
            if (source.isJsonPrimitive() && source.getAsJsonPrimitive().isBoolean()) { type = source.getAsBoolean() ? "always" : "never"; return; }
            // A bare array is read as "all", and json() later writes it back in object form
            // {"type":"all","conditions":[...]}.
            if (source.isJsonArray()) { type = "all"; source.getAsJsonArray().forEach(item -> children.add(item.deepCopy())); return; }
            JsonObject data = source.getAsJsonObject();
            type = WandConditionPickerScreen.local(data.get("type").getAsString());
            if (!List.of("always", "never", "all", "any", "not").contains(type)) { fields(data); return; }
            if (type.equals("all") || type.equals("any")) data.getAsJsonArray("conditions").forEach(item -> children.add(item.deepCopy()));
            if (type.equals("not")) children.add(data.get("condition").deepCopy());
        } catch (RuntimeException exception) { advanced = true; }
    }
    /**
     * Works on a deep copy, so the caller's JSON stays untouched until apply. The defaults come
     * from the schema for the full type id, and for quest_status a status of "active" is added;
     * WandFieldRules turns the default keys into declared fields.
     */
    private void fields(JsonObject source) {
        parameterData = source.deepCopy();
        JsonObject defaults = AuthoringSchemas.seed(DialogueAuthorScreen.string(source, "type"), context().conditionSchemas());
        if (type.equals("quest_status")) defaults.addProperty("status", "active");
        parameters = new WandFieldEditor(this, parameterData, defaults, () -> {})
                .declared(WandFieldRules.required(defaults))
                .form(AuthoringForms.Kind.CONDITION,
                DialogueAuthorScreen.string(source, "type"), context().conditionSchemas());
    }

    /**
     * Returns fallback unless the key holds a JSON string, so a numeric or object "type" reads as
     * the fallback.
     */
    private static String string(JsonObject data, String key, String fallback) {
        JsonElement item = data.get(key); return item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString() ? item.getAsString() : fallback;
    }
    private boolean composite() { return type.equals("all") || type.equals("any"); }
    /**
     * Checks run in the same order as in load: raw text first, then the validated parameter form
     * (its exception reaches the caller), then booleans, then structural objects. Structural
     * objects carry the local name, so "any" with two children gives
     * {"type":"any","conditions":[c1,c2]}, and a "not" with no child wraps true.
     */
    private JsonElement json() {
        if (advanced) return JsonParser.parseString(raw);
        if (parameterData != null) { parameters.validate(); return parameterData.deepCopy(); }
        if (type.equals("always") || type.equals("never")) return new JsonPrimitive(type.equals("always"));
        JsonObject data = new JsonObject(); data.addProperty("type", type);
        if (composite()) { JsonArray array = new JsonArray(); children.forEach(child -> array.add(child.deepCopy())); data.add("conditions", array); }
        else if (type.equals("not")) data.add("condition", children.isEmpty() ? new JsonPrimitive(true) : children.get(0).deepCopy());
        return data;
    }

    @Override protected int panelWidth() { return 420; }
    @Override protected int panelHeight() {
        // Form height grows with the field count and is clamped to 230..400. With a row step of
        // 30, three fields give 158 + 90 = 248, while nine fields give 428, which is cut to 400.
        if (advanced) return 200; if (parameterData != null) return Math.max(230, Math.min(400, 158 + parameters.size() * (controlHeight() + 10)));
        if (composite()) return 370;
        return switch (type) { case "quest_status", "quest_stage" -> 208; case "dialogue_read" -> 264; case "flag", "not" -> 196; default -> 170; };
    }
    @Override protected void build() {
        int x = left + 12, end = right - 12;
        if (advanced) input(x, top + 75, end - x, raw, "json", value -> raw = value);
        else {
            // A type picked here replaces this screen with a fresh editor that keeps the same
            // parent, apply and depth, so edits made on this screen are dropped for the new type.
            button(label("condition_type", WandConditionPickerScreen.name(parameterData == null
                    ? "shels_quest_book:" + type : DialogueAuthorScreen.string(parameterData, "type"))), x, top + 39, end - x,
                    () -> f_96541_.m_91152_(new WandConditionPickerScreen(this, value -> f_96541_.m_91152_(new WandConditionScreen(parent, value, apply, depth)))));
            if (parameterData != null) parameters.build(left + 13, top + 93, right - left - 26, bottom - top - 158);
            else if (composite()) {
                // Keeps the scroll offset across rebuilds. After an add, list is set to null so
                // that the MAX_VALUE scroll set there survives this line.
                if (list != null) scroll = list.scroll();
                list = list(x + 1, top + 93, end - x - 2, bottom - top - 158, label("conditions"), true);
                List<WandList.Row> rows = new ArrayList<>();
                for (int i = 0; i < children.size(); i++) {
                    int index = i; JsonElement child = children.get(i);
                    // The remove action saves the scroll offset before the rebuild replaces the
                    // list widget.
                    rows.add(new WandList.Row(summary(child), description(child), selected == i, () -> { selected = index; editChild(index); }, help(child),
                            () -> { scroll = list.scroll(); children.remove(index); selected = -1; m_232761_(); }));
                }
                list.rows(rows, scroll);
                // The child editor opens with this screen as its parent. Its apply appends the new
                // condition, selects it and scrolls to the bottom; the icon is disabled at 64
                // children or at depth 31.
                icon("add_condition", GuiIcons.ADD, end - 24, top + 71,
                        () -> f_96541_.m_91152_(new WandConditionPickerScreen(this, value -> f_96541_.m_91152_(new WandConditionScreen(this, value, next -> {
                            children.add(next); selected = children.size() - 1; scroll = Double.MAX_VALUE; list = null;
                        }, depth + 1)))))
                        .f_93623_ = children.size() < 64 && depth < 31;
            } else if (type.equals("not")) button("edit_child", x, top + 75, 180, () -> editChild(0)).f_93623_ = depth < 31;
        }
        footerBackButton();
        // In raw mode this reparses the text and reloads it, so text that is still unrecognised
        // stays raw. In form mode it serialises json() into raw, and a validation failure keeps
        // the mode and shows the message.
        button(advanced ? Component.m_237113_("按参数编辑") : label("edit_condition_json"), x, footerButtonY(), 124, () -> {
            try { if (advanced) load(JsonParser.parseString(raw)); else { raw = json().toString(); advanced = true; } error = ""; m_232761_(); }
            catch (RuntimeException exception) { error = exception.getMessage() == null ? label("invalid_json").getString() : exception.getMessage(); }
        });
        primaryButton("apply", footerActionEnd() - 84, footerButtonY(), 84, () -> {
            try {
                JsonElement next = json();
                // The text "null" parses to JsonNull; the thrown exception has no message, so the
                // invalid_json label is shown instead.
                if (next.isJsonNull()) throw new IllegalArgumentException();
                EntityDialogueBindings.validateShape(next);
                apply.accept(next.deepCopy());
                f_96541_.m_91152_(parent);
            }
            catch (RuntimeException exception) { error = exception.getMessage() == null ? label("invalid_json").getString() : exception.getMessage(); }
        });
    }
    /**
     * An index past the end, such as a "not" with no child yet, starts from true and appends the
     * result instead of replacing an entry.
     */
    private void editChild(int index) {
        if (depth >= 31) return;
        f_96541_.m_91152_(new WandConditionScreen(this, index < children.size() ? children.get(index) : new JsonPrimitive(true), next -> {
            if (index < children.size()) children.set(index, next); else children.add(next);
        }, depth + 1));
    }
    static Component summary(JsonElement condition) {
        if (condition.isJsonPrimitive() && condition.getAsJsonPrimitive().isBoolean()) return label(condition.getAsBoolean() ? "condition_always" : "condition_never");
        if (condition.isJsonArray()) return label("condition_all");
        if (condition.isJsonObject() && condition.getAsJsonObject().has("type")) {
            String id = string(condition.getAsJsonObject(), "type", "");
            return WandConditionPickerScreen.name(id);
        }
        return label("advanced");
    }
    /**
     * Composites show a count and "not" shows the summary of its inner condition. Otherwise the id
     * is the first of flag, quest or dialogue, and the detail is status, then stage, then node,
     * with a boolean value appended. For example,
     * {"type":"quest_status","quest":"q1","status":"active"} gives "q1 / " followed by the text of
     * status_active.
     */
    static Component description(JsonElement condition) {
        if (condition.isJsonArray()) return label("condition_count", condition.getAsJsonArray().size());
        if (!condition.isJsonObject()) return Component.m_237119_();
        JsonObject data = condition.getAsJsonObject();
        if (data.has("type") && (!data.get("type").isJsonPrimitive() || !TYPES.contains(WandConditionPickerScreen.local(data.get("type").getAsString())))) {
            JsonObject parameters = data.deepCopy(); parameters.remove("type"); return Component.m_237113_(parameters.toString());
        }
        if (data.has("conditions") && data.get("conditions").isJsonArray())
            return label("condition_count", data.getAsJsonArray("conditions").size());
        if (data.has("condition")) return summary(data.get("condition"));
        String id = string(data, "flag", string(data, "quest", string(data, "dialogue", "")));
        // A non-string status uses its JSON text with the quotes removed; if it is primitive, it
        // is then localised through status_<value>.
        String detail = data.has("status") ? data.get("status").toString().replace("\"", "") : data.has("stage") ? string(data, "stage", "") : string(data, "node", "");
        if (data.has("status") && data.get("status").isJsonPrimitive()) detail = label("status_" + detail).getString();
        if (data.has("value") && data.get("value").isJsonPrimitive() && data.getAsJsonPrimitive("value").isBoolean())
            detail += (detail.isBlank() ? "" : " / ") + label(data.get("value").getAsBoolean() ? "expect_yes" : "expect_no").getString();
        return Component.m_237113_(id + (detail.isBlank() ? "" : " / " + detail));
    }
    /**
     * Builds the picker help key from local names for booleans and arrays and from the stored type
     * string for objects, then joins summary, description and help on three lines.
     */
    static Component help(JsonElement condition) {
        String type = condition.isJsonArray() ? "all" : condition.isJsonPrimitive() && condition.getAsJsonPrimitive().isBoolean()
                ? condition.getAsBoolean() ? "always" : "never" : condition.isJsonObject() ? string(condition.getAsJsonObject(), "type", "") : "";
        return summary(condition).m_6881_().m_130946_("\n").m_7220_(description(condition)).m_130946_("\n").m_7220_(WandConditionPickerScreen.help(type));
    }
    @Override protected void content(GuiGraphics graphics) {
        int x = left + 12;
        if (advanced) graphics.m_280614_(f_96547_, shorten(label("json_help"), right - x - 12), x, top + 44, MUTED, false);
        else if (parameterData != null || composite()) borderedArea(graphics, parameterData != null ? "条件参数" : label("conditions").getString(), left + 12, top + 69, right - left - 24, bottom - top - 133);
        else if (type.equals("not") && !children.isEmpty()) graphics.m_280614_(f_96547_, shorten(summary(children.get(0)).m_6881_().m_130946_(" / ").m_7220_(description(children.get(0))), right - x - 12), x, top + 105, MUTED, false);
        // The error stays visible until the JSON toggle succeeds or a new error replaces it.
        if (!error.isEmpty()) graphics.m_280614_(f_96547_, shorten(Component.m_237113_(error), right - left - 24), x, bottom - 53, GOLD, false);
    }
}
