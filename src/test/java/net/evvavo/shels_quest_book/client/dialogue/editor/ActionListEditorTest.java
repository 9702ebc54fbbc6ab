/*
 * Drives the authoring screens opened by the quest book wand with clicks, keys and typed text,
 * then checks the screen dumps and the draft file under .sqb-editor. clickOn finds each target by
 * its text in a dump, so most steps follow what is drawn. The fixed click constants instead depend
 * on the exact layout of the choice editor, the callback popup and the type picker.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;

/** The choice editor and the callback popup edit their action lists in place; the condition editor lists its children. */
class ActionListEditorTest extends GameTest {
    /** The Add action icon of the choice editor and of the callback popup, and the picker's search box. */
    private static final String ADD_TO_CHOICE = "click 351 117";
    /**
     * A separate constant because the callback popup places its Add icon at its own position.
     */
    private static final String ADD_TO_CALLBACK = "click 352 66";
    private static final String SEARCH = "click 150 60";

    @Test
    void choiceActionsAllowFlowAndCallbacksLeaveItOut() throws IOException {
        // One choice whose only action is close, so the set_flag added below becomes action 2.
        content("tales/dialogues/intro.json", "{\"entry_node\": \"start\", \"nodes\": {\"start\": {\"messages\": [\"Well met\"],"
                + " \"choices\": [{\"text\": \"Bye\", \"actions\": [{\"type\": \"close\"}]}]}}}");
        start(2);
        // The book, the global pack "tales", its dialogues, tales:intro and its choice.
        String screen = run("hold shels_quest_book:quest_book_wand", "use", "screen");
        screen = run(clickOn(screen, "tales"), "screen");
        screen = run(clickOn(screen, "Dialogues"), "screen");
        screen = run(clickOn(screen, "tales:intro"), "screen");
        screen = run(clickOn(screen, "1. Bye"), "screen");
        assertTrue(screen.contains("AuthorChoiceScreen"), screen);

        // Filtering the picker for goto lists the built-in goto type, and ESCAPE leaves the picker
        // without adding anything.
        String types = run(ADD_TO_CHOICE, SEARCH, "type goto", "screen", "key ESCAPE");
        assertTrue(types.contains("shels_quest_book:goto"), types);
        // Search, pick set_flag, fill its flag and apply: the action is appended to the choice.
        String out = run(ADD_TO_CHOICE, SEARCH, "type set_flag", "click 150 74", "click 200 123", "type met", "click 290 174", "screen");
        assertTrue(out.contains("2. Set flag"), out);
        // The choice is disabled, and the draft saved.
        run(clickOn(out, "选项：启用"), "key ESCAPE", clickOn(screen, "Save"));
        // Whitespace is removed so the check ignores the JSON formatting; the added action is
        // saved with its shels_quest_book namespace.
        String draft = Files.readString(gameDir.resolve("shelsquestbook/tales/.sqb-editor/intro.json")).replaceAll("\\s", "");
        assertTrue(draft.contains("\"actions\":[{\"type\":\"close\"},{\"type\":\"shels_quest_book:set_flag\",\"flag\":\"met\"}],"
                + "\"enabled\":false"), draft);

        // The dialogue's settings: the on_start callbacks offer no goto.
        screen = run(clickOn(screen, "Settings"), "screen");
        screen = run(clickOn(screen, "On start · 0 项"), "screen");
        assertTrue(screen.contains("AuthorActionsScreen"), screen);
        // The callback popup's picker, filtered the same way, lists no goto type.
        assertFalse(run(ADD_TO_CALLBACK, SEARCH, "type goto", "screen").contains("shels_quest_book:goto"));
    }

    @Test
    void aConditionChildWhoseTypeIsNotTextIsListedWithItsParameters() {
        content("tales/dialogues/intro.json", "{\"entry_node\": \"start\", \"nodes\": {\"start\": {\"messages\": [\"Hi\"],"
                + " \"choices\": [{\"text\": \"Bye\", \"actions\": [{\"type\": \"close\"}]}]}}}");
        start(2);
        String screen = run("hold shels_quest_book:quest_book_wand", "use", "screen");
        for (String text : new String[] {"tales", "Dialogues", "tales:intro", "1. Bye", "显示条件", "Edit JSON"}) {
            // Each click uses the dump of the screen the previous click opened.
            screen = run(clickOn(screen, text), "screen");
        }
        // The show_if condition typed as JSON, then edited by its parameters: the child with an object type is a row.
        screen = run(clickOn(screen, "true"), "key END", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
                "type {\"type\":\"all\",\"conditions\":[{\"type\":{},\"flag\":\"met\"}]}", "screen");
        screen = run(clickOn(screen, "按参数编辑"), "screen");
        // The row shows the child's other parameters as JSON; here that is only the flag.
        assertTrue(screen.contains("Type: All of") && screen.contains("{\"flag\":\"met\"}"), screen);
    }
}
