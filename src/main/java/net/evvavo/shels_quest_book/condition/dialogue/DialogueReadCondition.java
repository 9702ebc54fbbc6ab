/*
 * Defines a condition that passes when the player's dialogue reading history matches an expected
 * read state for a dialogue, a node and an optional message. fromJson builds it from configuration
 * and writeParameters writes it back. An empty message is omitted on write and restored as "" on
 * read, so the two stay symmetric. editorParameters exposes the same four fields to the authoring
 * editor, with DIALOGUE, NODE and MESSAGE pickers.
 */
package net.evvavo.shels_quest_book.condition.dialogue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.dialogue.progress.DialogueReadHistory;

public class DialogueReadCondition extends Condition {
    public static final String TYPE = "shels_quest_book:dialogue_read";

    private final String dialogue;
    private final String node;
    private final String message;
    /**
     * Expected outcome of the history lookup: true requires the entry to have been read, and false
     * requires it to be unread.
     */
    private final boolean value;

    public DialogueReadCondition(String dialogue, String node) {
        this(dialogue, node, "", true);
    }

    public DialogueReadCondition(String dialogue, String node, String message) {
        this(dialogue, node, message, true);
    }

    public DialogueReadCondition(String dialogue, String node, String message, boolean value) {
        // Built only so that the read entry's constructor checks the arguments.
        new DialogueReadHistory.Read(dialogue, node, message);
        this.dialogue = dialogue;
        this.node = node;
        this.message = message;
        this.value = value;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        // The lookup result is compared with value, so with value false an unread entry passes and
        // a read one fails.
        return context.progress().reading().hasRead(dialogue, node, message) == value;
    }

    @Override
    protected JsonObject writeParameters() {
        var json = new JsonObject();
        json.addProperty("dialogue", dialogue);
        json.addProperty("node", node);
        // An empty message is left out; fromJson turns a missing message back into "", so a round
        // trip keeps the same condition.
        if (!message.isEmpty()) json.addProperty("message", message);
        json.addProperty("value", value);
        return json;
    }

    public static DialogueReadCondition fromJson(ConditionConfig config) {
        config.fields("dialogue", "node", "message", "value");
        var source = config.data();
        String message = "";
        if (source.has("message")) {
            JsonElement element = source.get("message");
            // A present message must be a JSON string; a number, boolean, array or object is
            // rejected here rather than converted to text.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("message 必须为文本");
            }
            message = element.getAsString();
        }
        // value defaults to true when absent, the same default the two shorter constructors use.
        return new DialogueReadCondition(
                config.text("dialogue"), config.text("node"), message, config.bool("value", true));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("dialogue", "", AuthoringParameter.Editor.DIALOGUE),
                AuthoringContent.text("node", "", AuthoringParameter.Editor.NODE),
                AuthoringParameter.parameter("message", "")
                        .editor(AuthoringParameter.Editor.MESSAGE),
                AuthoringParameter.parameter("value", true));
    }
}
