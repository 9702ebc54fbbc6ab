/*
 * Supplies the editors with condition types and schemas, quest, dialogue and flag lists, and
 * display names. It also holds inspection results keyed by action and selection, which can be
 * cached, fetched, invalidated, expired or tracked by revision.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueEditor;

interface WandEditorContext {
    List<String> conditionTypes();
    JsonObject conditionSchemas();
    List<String> quests(); List<String> dialogues(); Set<String> knownFlags();
    Component defaultName(); Component dialogueName(String path);
    JsonObject cachedInspection(EntityDialogueEditor.Action action, String selection);
    JsonObject inspect(EntityDialogueEditor.Action action, String selection);
    void invalidateInspection(EntityDialogueEditor.Action action, String selection);
    int inspectionRevision(); void expireInspections();
}
