package net.evvavo.shels_quest_book.client.dialogue.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.AbstractWidget;
import net.evvavo.shels_quest_book.GameTest;

/** Job 12: the choice editor and the callback popup edit their action lists in place. */
class ActionListEditorTest extends GameTest {
    private DialogueAuthorScreen book;

    private void press(String message) {
        for (var child : minecraft().f_91080_.m_6702_()) {
            if (child instanceof AbstractWidget widget && widget.m_6035_().getString().equals(message)) {
                widget.m_5716_(0, 0);
                run("tick");
                return;
            }
        }
        throw new AssertionError("no widget " + message);
    }

    @Test
    void choiceActionsAllowFlowAndCallbacksLeaveItOut() {
        start(2);
        run("hold shels_quest_book:quest_book_wand", "use");
        book = (DialogueAuthorScreen) minecraft().f_91080_;
        book.send("create_pack", JsonParser.parseString("{\"scope\": \"global\", \"name\": \"tales\"}").getAsJsonObject());
        run("tick");
        book.send("new", JsonParser.parseString("{\"pack\": \"global/tales\", \"name\": \"intro\"}").getAsJsonObject());
        run("tick");
        book.project.replaceDefinition(JsonParser.parseString("{\"entry_node\": \"start\", \"nodes\": {\"start\":"
                + " {\"messages\": [\"Well met\"], \"choices\": [{\"text\": \"Bye\", \"actions\": [{\"type\": \"close\"}]}]}}}")
                .getAsJsonObject());
        book.node = "start";
        JsonObject choice = book.project.nodes().getAsJsonObject("start").getAsJsonArray("choices").get(0).getAsJsonObject();

        minecraft().m_91152_(new AuthorChoiceScreen(book, choice));
        press("Add action");
        String types = run("click 150 60", "type goto", "screen", "key ESCAPE");
        assertTrue(types.contains("shels_quest_book:goto"), types);
        // Search, pick set_flag, fill its flag and apply: the action is appended to the choice.
        press("Add action");
        String out = run("click 150 60", "type set_flag", "click 150 74", "click 200 123", "type met", "click 290 174", "screen");
        assertTrue(out.contains("2. Set flag"), out);
        assertEquals("[{\"type\":\"close\"},{\"type\":\"shels_quest_book:set_flag\",\"flag\":\"met\"}]",
                choice.getAsJsonArray("actions").toString());
        press("选项：启用");
        assertFalse(choice.get("enabled").getAsBoolean());
        assertTrue(AuthorActionsScreen.terminal(choice.getAsJsonArray("actions").get(0)));
        assertFalse(AuthorActionsScreen.terminal(choice.getAsJsonArray("actions").get(1)));

        JsonArray callbacks = new JsonArray();
        minecraft().m_91152_(new AuthorActionsScreen(book, callbacks, false, "on_start"));
        press("Add action");
        assertFalse(run("click 150 60", "type goto", "screen").contains("shels_quest_book:goto"));
    }
}
