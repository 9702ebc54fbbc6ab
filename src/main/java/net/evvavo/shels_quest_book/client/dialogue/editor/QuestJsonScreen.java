/*
 * Opens the shared JSON editor on a quest draft element under the localized "advanced" title and
 * passes the edited result to apply.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonElement;

import java.util.function.Consumer;

/** 任务草稿的高级 JSON 编辑入口。 */
class QuestJsonScreen extends AuthorJsonScreen {
    QuestJsonScreen(WandScreen parent, JsonElement data, Consumer<JsonElement> apply) {
        super(parent, QuestAuthorScreen.q("advanced").getString(), data, apply);
    }
}
