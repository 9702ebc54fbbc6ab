/*
 * Edits one quest stage in place, with no private copy, and calls questAuthor().changed() after
 * each direct change. Title and description cards show the stored text and, when it is a key found
 * in the project's language for the current locale or in I18n, the resolved text as a reference.
 * Further buttons open a validated ID form, the objectives list, the stage location and the start
 * and completion callback lists. There is also a toggle for notify_on_advance.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

class QuestStageScreen extends QuestEditorScreen {
    private final JsonObject stage;

    QuestStageScreen(WandScreen parent, JsonObject stage) {
        super(parent, QuestAuthorScreen.q("edit_stage")); this.stage = stage;
    }

    @Override protected int panelWidth() { return 560; }
    @Override protected int panelHeight() { return 390; }
    @Override protected void build() {
        int cardWidth = (right - left - 36) / 2;
        for (int index = 0; index < 2; index++) {
            String field = index == 0 ? "title" : "description";
            String current = QuestAuthorScreen.s(stage, field);
            JsonObject language = questAuthor().project.language(questAuthor().locale);
            boolean translated = language.has(current) || I18n.m_118936_(current);
            // The reference prefers the project's language entry, then the I18n translation, and
            // otherwise shows the raw stored text.
            String reference = language.has(current) ? QuestAuthorScreen.s(language, current) : translated ? I18n.m_118938_(current) : current;
            // The key argument is filled only when the stored value resolves as a translation key;
            // plain text passes an empty string.
            QuestTextCard.add(this, QuestAuthorScreen.q("stage_" + field), translated ? current : "", reference,
                    left + 12 + index * (cardWidth + 12), top + 42, cardWidth, 130, () -> text(field));
        }
        button(QuestAuthorScreen.q("stage_id"), left + 12, top + 230, 156, () -> f_96541_.m_91152_(new AuthorFormScreen(this,
                QuestAuthorScreen.q("stage_id").getString(), List.of(new AuthorFormScreen.Field("ID", QuestAuthorScreen.s(stage, "id"))),
                "a-z / 0-9 / _ / -", values -> {
                    String id = values.get(0).strip();
                    // After stripping, the ID must be one or more lowercase letters, digits,
                    // underscores, dots, slashes or hyphens; otherwise the form receives an
                    // exception and the stage keeps its old ID.
                    if (!id.matches("[a-z0-9_./-]+")) throw new IllegalArgumentException("ID 无效");
                    stage.addProperty("id", id); questAuthor().changed();
                })));
        button(QuestAuthorScreen.q("objectives"), left + 12, top + 188, 156, () -> f_96541_.m_91152_(new QuestArrayScreen(this, stage, "objectives", "objective")));
        describe(button(QuestAuthorScreen.q("stage_location"), left + 180, top + 188, 200, () -> QuestAuthorScreen.editLocation(this, stage)),
                QuestAuthorScreen.q("help.tracking_scope"));
        // A missing notify_on_advance counts as on; only a stored false shows the off label.
        button(QuestAuthorScreen.q(stage.has("notify_on_advance") && !stage.get("notify_on_advance").getAsBoolean()
                ? "notify_off" : "notify_on"), left + 180, top + 230, 200, () -> {
            // Flips the effective value: missing or true becomes false, and false becomes true.
            stage.addProperty("notify_on_advance", stage.has("notify_on_advance") && !stage.get("notify_on_advance").getAsBoolean());
            questAuthor().changed(); m_232761_();
        });
        for (int index = 0; index < 2; index++) {
            String event = index == 0 ? "on_start" : "on_complete";
            // Each button's label carries the number of actions under that event, 0 when callbacks
            // or the event is absent.
            int count = stage.has("callbacks") && stage.getAsJsonObject("callbacks").has(event)
                    ? stage.getAsJsonObject("callbacks").getAsJsonArray(event).size() : 0;
            describe(button(QuestAuthorScreen.q(event, count), left + 12 + index * 240, top + 278, 224, () -> {
                // The callbacks object is created only when a list is opened, so stages without
                // callbacks keep no empty entry until then.
                if (!stage.has("callbacks")) stage.add("callbacks", new JsonObject());
                f_96541_.m_91152_(new AuthorActionsScreen(this,
                        QuestAuthorScreen.array(stage.getAsJsonObject("callbacks"), event), false, event));
            }), QuestAuthorScreen.q("help." + event));
        }
        footerBackButton();
    }

    private void text(String field) {
        f_96541_.m_91152_(new AuthorTextScreen(this, QuestAuthorScreen.q("stage_" + field).getString(),
                QuestAuthorScreen.s(stage, field), value -> { stage.addProperty(field, value); questAuthor().changed(); }));
    }
}
