/*
 * Edits a private copy of one quest record through a generic field editor and, on apply, passes a
 * further copy to the caller's callback. The constructor normalizes the record's type and picks
 * defaults that also decide which fields are required. It also passes a key set that differs by
 * kind. Objectives also get their own data object and a schema form from the book's objective
 * schemas. For objectives only, build adds a row of buttons for conditions, location, inventory
 * copy (item types only) and the optional flag. A failure from validation or from the callback is
 * kept in error and drawn above the footer.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.api.client.AuthoringForms;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

class QuestRecordScreen extends QuestEditorScreen {
    private final String kind;
    private final JsonObject data;
    private final JsonObject defaults;
    private final Consumer<JsonObject> apply;
    private final WandFieldEditor fields;
    private String error = "";

    QuestRecordScreen(WandScreen parent, String kind, JsonObject source, Consumer<JsonObject> apply) {
        super(parent, QuestAuthorScreen.q("edit_" + kind));
        this.kind = kind;
        // Deep copy so that edits stay off the source object until apply hands back a result.
        this.data = source.deepCopy();
        this.apply = apply;
        // Location records keep their type string as given; other kinds have it rewritten to the
        // id form returned by QuestDefinition.typeId.
        if (!kind.equals("location") && data.has("type"))
            data.addProperty("type", QuestDefinition.typeId(QuestAuthorScreen.s(data, "type")));
        // Objectives get an empty defaults object, so nothing is derived from their current
        // values; other kinds use a snapshot of the normalized data.
        this.defaults = kind.equals("objective") ? new JsonObject() : data.deepCopy();
        this.fields = new WandFieldEditor(this, data, defaults, () -> {},
                kind.equals("objective") ? Set.of("type", "conditions", "optional", "data.location", "data.kill_area")
                : kind.equals("location") ? Set.of() : Set.of("type", "conditions"));
        // The required set comes from defaults, so for objectives it is computed from an empty
        // object.
        fields.declared(WandFieldRules.required(defaults));
        if (kind.equals("objective")) {
            // The data object must exist before the form is attached, because the location and
            // inventory handlers read and write keys inside it.
            if (!data.has("data")) data.add("data", new JsonObject());
            fields.form(AuthoringForms.Kind.OBJECTIVE, QuestAuthorScreen.s(data, "type"), questAuthor().book.objectiveSchemas);
        }
    }

    @Override protected int panelWidth() { return 520; }
    /**
     * The height grows 34 per field from 162 and is clamped to 264..430: three fields give 264,
     * ten give 502 and are cut to 430.
     */
    @Override protected int panelHeight() { return Math.min(430, Math.max(264, 162 + fields.size() * 34)); }
    @Override protected void build() {
        fields.build(left + 13, top + 92, right - left - 26, bottom - top - 162);
        if (kind.equals("objective")) {
            boolean itemObjective = QuestObjectiveFields.supportsInventoryCopy(QuestAuthorScreen.s(data, "type"));
            // With a 520-wide panel, four buttons get (520-24-36)/4 = 115 each and three get
            // (520-24-24)/3 = 157, with 12 between them.
            int buttons = itemObjective ? 4 : 3, width = (right - left - 24 - (buttons - 1) * 12) / buttons;
            // A missing conditions entry is opened as the literal true.
            button(QuestAuthorScreen.q("conditions"), left + 12, top + 42, width, () -> f_96541_.m_91152_(new WandConditionScreen(
                    this, data.has("conditions") ? data.get("conditions") : new JsonPrimitive(true),
                    value -> data.add("conditions", value), 0)));
            describe(button(QuestAuthorScreen.q("objective_location"), left + 24 + width, top + 42, width, () -> {
                // If data is absent a fresh object is used, and the callback adds it back under
                // data so the location is not lost.
                JsonObject parameters = data.has("data") ? data.getAsJsonObject("data") : new JsonObject();
                f_96541_.m_91152_(new QuestLocationScreen(this,
                        parameters.has("location") ? parameters.getAsJsonObject("location") : null, location -> {
                            // A null result from the location screen clears the location instead
                            // of storing null.
                            if (location == null) parameters.remove("location");
                            else parameters.add("location", location);
                            data.add("data", parameters);
                        }));
            }), QuestAuthorScreen.q("help.objective_location"));
            if (itemObjective) {
                describe(button(QuestAuthorScreen.q("copy_inventory"), left + 12 + (width + 12) * 2, top + 42, width, () ->
                        f_96541_.m_91152_(new QuestInventoryScreen(this, stack -> {
                            // A successful copy clears any earlier error message.
                            QuestObjectiveFields.copyInventoryItem(data, stack); error = "";
                        }, QuestAuthorScreen.q("objective_inventory_hint"), QuestAuthorScreen.q("help.objective_copy_inventory")))),
                        QuestAuthorScreen.q("help.objective_copy_inventory"));
            }
            // The flag is read when the buttons are built, so the toggle rebuilds the widgets to
            // show the other label.
            boolean optional = QuestObjectiveFields.optional(data);
            describe(button(QuestAuthorScreen.q(optional ? "objective_optional" : "objective_primary"),
                    left + 12 + (width + 12) * (buttons - 1), top + 42, width, () -> {
                        if (optional) data.remove("optional");
                        else data.addProperty("optional", true);
                        m_232761_();
                    }), QuestAuthorScreen.q("help.objective_optional"));
        }
        primaryButton("apply", footerActionEnd() - 92, footerButtonY(), 92, () -> {
            try {
                fields.validate();
                // A copy is handed over so later edits on this screen cannot change the applied
                // value.
                apply.accept(data.deepCopy());
                m_7379_();
            } catch (RuntimeException exception) { error = exception.getMessage() == null ? "参数无效" : exception.getMessage(); }
        });
        footerBackButton();
    }

    @Override protected void content(GuiGraphics g) {
        area(g, kind.equals("location") ? QuestAuthorScreen.q("location").getString()
                : QuestArrayScreen.typeName(kind, QuestAuthorScreen.s(data, "type")).getString(), left + 12, top + 68,
                right - left - 24, bottom - top - 139);
        // The error line is drawn only when it is non-blank, clipped to the panel's inner width.
        if (!error.isBlank()) g.m_280614_(f_96547_, shorten(Component.m_237113_(error), right - left - 24),
                left + 12, bottom - 54, 0xE7C98B, false);
    }
}
