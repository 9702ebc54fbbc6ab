/*
 * Drives the authoring book opened with the quest book wand end to end through the GameTest
 * harness. Each test starts a game, opens the book, then works it by clicking labelled buttons or
 * fixed coordinates, or by handing JSON requests straight to a screen and ticking so the reply
 * arrives. The helpers share the `book` field that open() sets, so open() must run before send,
 * toBook or refused. Results are checked in three ways: files under the game directory (drafts
 * versus published files), what DialogueApi and QuestApi report as loaded, and which notice title
 * appears in the drawn screen text.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.DialogueApi;
import net.evvavo.shels_quest_book.api.QuestApi;

/** The authoring book opened with the quest book wand, driven through the requests its screens send. */
class AuthoringTest extends GameTest {
    /**
     * Set by open() and compared by identity in toBook(); it is null until open() runs, so calling
     * send before that fails.
     */
    private DialogueAuthorScreen book;

    /** Opens the book with the wand and returns its screen as drawn. */
    private String open() {
        String out = run("hold shels_quest_book:quest_book_wand", "use", "screen");
        assertTrue(out.contains("DialogueAuthorScreen"), out);
        // The cast throws if the current screen is not a DialogueAuthorScreen, which stops the
        // test early instead of letting later sends go astray.
        book = (DialogueAuthorScreen) minecraft().f_91080_;
        return out;
    }

    private String send(String action, String body) {
        // Bypasses the buttons and their layout; the tick that follows lets the server's reply
        // arrive, and its drawn output is returned so callers can search it for a notice.
        book.send(action, JsonParser.parseString(body).getAsJsonObject());
        return run("tick");
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Opens the book at level 2 and creates the global pack "tales". */
    private Path tales() {
        start(2);
        open();
        send("create_pack", "{\"scope\": \"global\", \"name\": \"tales\"}");
        // Only builds the expected path for a global pack named "tales"; it does not check that
        // the directory exists.
        return gameDir.resolve("shelsquestbook/tales");
    }

    /** Back to the book: Escape closes the notice a reply opened over it. */
    private void toBook() {
        // When no notice is open nothing is pressed, so calling this twice in a row is harmless.
        if (minecraft().f_91080_ != book) run("key ESCAPE");
    }

    /** A request from the book's own page that the server refuses. */
    private boolean refused(String action, String body) {
        toBook();
        // Returns false both for an accepted request and for a refusal shown under any other
        // notice title.
        return send(action, body).contains("AuthorNoticeScreen \"操作未完成\"");
    }

    @Test
    void wandBookCreatesSavesValidatesAppliesAndExportsADialogue() throws IOException {
        // Made before start so the book lists the pack "tales" when it opens.
        Path pack = Files.createDirectories(gameDir.resolve("shelsquestbook/tales"));
        start(2);
        String out = newDialogue(run(clickOn(open(), "tales"), "screen"));
        assertEquals("tales:intro", book.id, out);
        run(clickOn(out, "Save"));
        assertTrue(Files.readString(pack.resolve(".sqb-editor/intro.json")).contains("Well met"));
        // Save writes only under .sqb-editor; the dialogues/ file appears only after Apply.
        assertFalse(Files.exists(pack.resolve("dialogues/intro.json")), "a save keeps a draft only");
        assertTrue(run(clickOn(out, "Validate")).contains("AuthorNoticeScreen \"定义检查通过\""));

        // The book's Apply, then the Apply of the confirmation over it.
        run("key ESCAPE", clickOn(out, "Apply"), "click 256 179");
        assertTrue(Files.exists(pack.resolve("dialogues/intro.json")));
        assertTrue(DialogueApi.ids().contains("tales:intro"), "the applied dialogue is loaded");

        // The two Backs climb from the dialogue editor to the page that offers Export pack.
        out = run(clickOn(out, "Back"), "screen");
        out = run(clickOn(out, "Back"), "screen");
        out = run(clickOn(out, "Export pack"), "screen");
        out = run(clickOn(out, "Export"), "wait 1000");
        // Export runs in the background, hence the wait of 1000 before listing .exports;
        // try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(gameDir.resolve("shelsquestbook/.exports"))) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().endsWith("tales.zip")), out);
        }
    }

    /**
     * A minimal definition: entry_node names the single node "start", which has one message and no
     * choices.
     */
    private static final String TALK = "{\"entry_node\": \"start\", \"nodes\": {\"start\": {\"messages\": [\"Hi\"]}}}";

    @Test
    void theBooksButtonsWorkAgainOnceItsRequestIsAnswered() {
        start(2);
        open();
        assertTrue(run(clickOn(run("screen"), "New pack")).contains("AuthorPackScreen"));
        // Apply on a fresh pack form creates the pack my_story; the second New pack below only
        // opens if the reply re-enabled the buttons the send disabled.
        String out = run(clickOn(run("screen"), "Apply"));
        assertTrue(Files.isDirectory(gameDir.resolve("shelsquestbook/my_story")), out);
        out = run(clickOn(run("screen"), "New pack"));
        assertTrue(out.contains("AuthorPackScreen"), "the reply re-enabled the buttons after the send disabled them: " + out);
    }

    /**
     * From a pack's page: its dialogues, the book's New and its name form's Apply, then the first
     * line's text typed into its box and the text screen's Apply.
     */
    private String newDialogue(String screen) {
        String out = run(clickOn(screen, "Dialogues"), "screen");
        out = run(clickOn(out, "New dialogue"), "screen");
        out = run(clickOn(out, "Apply"), "screen");
        // Clicks the empty line's label, then the text box, types the line and clicks the text
        // screen's Apply; these coordinates depend on the screen layout.
        return run(clickOn(out, "点击填写台词"), "click 120 94", "type Well met", "click 287 237", "screen");
    }

    @Test
    void validationErrorsAndStaleRevisionsWriteNothing() throws IOException {
        // An author's file with an unknown action type: the loader skips it, and the book opens it.
        String broken = "{\"entry_node\": \"start\", \"nodes\": {\"start\": {\"messages\": [\"Hi\"],"
                + " \"choices\": [{\"text\": \"Go\", \"actions\": [{\"type\": \"no_such_action\"}]}]}}}";
        // Written before start so the file is on disk when the game loads packs.
        content("tales/dialogues/broken.json", broken);
        Path pack = gameDir.resolve("shelsquestbook/tales");
        start(2);
        String out = run(clickOn(open(), "tales"), "screen");
        out = run(clickOn(out, "Dialogues"), "screen");
        out = run(clickOn(out, "tales:broken"), "screen");
        assertTrue(run(clickOn(out, "Validate")).contains("AuthorNoticeScreen \"定义检查未通过\""));
        // Escape closes the failed check's notice, then Apply and its confirmation are refused.
        assertTrue(run("key ESCAPE", clickOn(out, "Apply"), "click 256 179").contains("AuthorNoticeScreen \"操作未完成\""));
        // Compared byte for byte, so any rewrite or reformatting by the refused apply would fail
        // here.
        assertEquals(broken, Files.readString(pack.resolve("dialogues/broken.json")));
        assertFalse(DialogueApi.ids().contains("tales:broken"));

        // The book saves its draft, then another writer changes the file: the book's save over it is refused.
        run("key ESCAPE", clickOn(out, "Save"));
        Path draft = pack.resolve(".sqb-editor/broken.json");
        // The draft's own shape: the definition wrapped with an empty languages object, which
        // differs from the book's saved draft.
        String theirs = "{\"definition\": " + TALK + ", \"languages\": {}}";
        Files.writeString(draft, theirs);
        toBook();
        // The book still holds the revision from its own save, so saving over the changed file is
        // refused and their content stays.
        assertTrue(run(clickOn(out, "Save")).contains("AuthorNoticeScreen \"操作未完成\""), "a save over a changed file");
        assertEquals(theirs, Files.readString(draft));
    }

    @Test
    void worldPacksLoadFromTheWorldAndNamesAreChecked() throws IOException {
        start(2);
        open();
        String out = send("create_pack", "{\"scope\": \"world\", \"name\": \"sagas\"}");
        Path pack = gameDir.resolve("world/datapacks/sagas");
        assertTrue(Files.exists(pack.resolve("pack.mcmeta")), out);
        // Three refusals follow: a duplicate name, an unknown scope, and a name with a capital
        // letter and a space.
        assertTrue(refused("create_pack", "{\"scope\": \"world\", \"name\": \"sagas\"}"), "a second pack of that name");
        assertTrue(refused("create_pack", "{\"scope\": \"moon\", \"name\": \"luna\"}"), "an unknown scope");
        assertTrue(refused("create_pack", "{\"scope\": \"global\", \"name\": \"Big Tales\"}"), "a name out of [a-z0-9_.-]");
        // The refused "moon" request must create nothing under the world's datapacks.
        assertFalse(Files.exists(gameDir.resolve("world/datapacks/luna")));

        toBook();
        out = newDialogue(run(clickOn(run("screen"), "sagas"), "screen"));
        assertEquals("sagas:intro", book.id);
        out = run(clickOn(out, "Apply"), "click 256 179");
        // World packs nest dialogues under data/<pack>/dialogues, unlike global packs, which keep
        // them at the pack root.
        assertTrue(Files.exists(pack.resolve("data/sagas/dialogues/intro.json")), out);
        assertTrue(DialogueApi.ids().contains("sagas:intro"), "the new world pack is enabled by the apply");
    }

    @Test
    void renameIsPreviewedThenConfirmed() throws IOException {
        content("tales/dialogues/intro.json", TALK);
        Path pack = gameDir.resolve("shelsquestbook/tales");
        start(2);
        String screen = run(clickOn(open(), "tales"), "screen");
        assertTrue(run(clickOn(screen, "Pack tools")).contains("AuthorPackToolsScreen"));
        send("pack_rename_preview", "{\"pack\": \"global/tales\", \"kind\": \"dialogue\", \"target\": \"tales:intro\","
                + " \"scope\": \"\", \"new_id\": \"tales:welcome\"}");
        // The preview reply arrives asynchronously, so the test waits before reading the listed
        // new path.
        String out = run("wait 300", "screen");
        assertTrue(out.contains("dialogues/welcome.json"), out);
        assertTrue(Files.exists(pack.resolve("dialogues/intro.json")), "a preview changes nothing");
        // Clicks the preview's confirm and then the confirmation dialog at fixed coordinates, then
        // waits for the rename to finish.
        out = run("click 330 236", "click 260 203", "wait 500");
        assertTrue(Files.exists(pack.resolve("dialogues/welcome.json")), out);
        assertFalse(Files.exists(pack.resolve("dialogues/intro.json")));
        assertTrue(DialogueApi.ids().contains("tales:welcome"));
    }

    @Test
    void questEditorAppliesAQuestOnlyWithKnownPrerequisites() throws IOException {
        Path pack = tales();
        String out = send("quest_list", "{\"pack\": \"global/tales\"}");
        var quests = (QuestAuthorScreen) minecraft().f_91080_;
        quests.send("new", json("{\"pack\": \"global/tales\", \"name\": \"errand\", \"title\": \"Errand\"}"));
        run("tick");
        assertEquals("tales:errand", quests.id, out);

        // A live reference into the screen's project, so edits to it change what source() returns
        // below.
        var prerequisites = quests.project.definition().getAsJsonArray("prerequisites");
        prerequisites.add("tales:missing");
        JsonObject apply = json("{\"pack\": \"global/tales\", \"id\": \"tales:errand\"}");
        // Carries the revision the screen holds, so the apply is not refused as stale.
        apply.addProperty("revision", quests.revision);
        // deepCopy gives an independent snapshot of the source at this moment, so the unknown
        // prerequisite is what gets sent.
        apply.add("project", quests.project.source().deepCopy());
        quests.send("apply", apply);
        assertTrue(run("tick").contains("AuthorNoticeScreen \"Failed\""));
        Path published = pack.resolve("quests/errand.json");
        assertFalse(Files.exists(published));

        run("key ESCAPE");
        prerequisites.remove(0);
        // Replaces the earlier snapshot in the same request object with one taken after the
        // unknown prerequisite was removed.
        apply.add("project", quests.project.source().deepCopy());
        quests.send("apply", apply);
        assertTrue(run("tick").contains("AuthorNoticeScreen \"Applied\""));
        assertTrue(Files.exists(published));
        assertNotNull(QuestApi.definition("tales:errand"), "the applied quest is loaded");

        // A copy filed under the quest's own path keeps its title under the renamed key.
        JsonObject copy = json("{\"pack\": \"global/tales\", \"name\": \"errand/copy\"}");
        copy.add("project", quests.project.source().deepCopy());
        quests.send("copy", copy);
        run("tick");
        assertEquals("tales:errand/copy", quests.id);
        // The title is looked up through textKey for the copy's new id, so a copy that kept the
        // old key would not find "Errand".
        assertEquals("Errand", quests.project.language("zh_cn").get(quests.project.textKey("title")).getAsString());
    }

    @Test
    void aNewShopCategoryGoesOnToItsTitle() {
        tales();
        send("shop_list", "{\"pack\": \"global/tales\"}");
        var shops = (ShopAuthorScreen) minecraft().f_91080_;
        shops.book.send("shop_new", json("{\"pack\": \"global/tales\", \"name\": \"market\", \"title\": \"Market\"}"));
        String out = run("tick", "screen");
        out = run(clickOn(out, "Settings"), "screen");
        // The categories' add icon, the new category's id typed into the form, and its Apply.
        out = run(clickOn(out, "Categories"), "click 370 60", "click 210 121", "type fruit", "click 256 166");
        // Applying the new category opens the text screen for its title rather than returning to
        // the settings.
        assertTrue(out.contains("AuthorTextScreen"), out);
    }

    @Test
    void aConfirmationWrittenInAnotherCaseReadsAsTheLoaderReadsIt() throws IOException {
        Path pack = tales();
        // "Dialogue" is capitalised on purpose; the screens must read it the same way the loader
        // does.
        Files.writeString(pack.resolve("quests/ask.json"), """
                {"text_prefix": "quest.tales.ask", "confirmation": "Dialogue",
                 "objectives": [{"id": "z", "type": "kill", "target": "minecraft:zombie"}]}""");
        String out = send("quest_list", "{\"pack\": \"global/tales\"}") + run("screen");
        out = run(clickOn(out, "Graph"), "screen");
        out = run(clickOn(out, "quest.tales.ask.title"), clickOn(out, "Show details"), "wait 500", "screen");
        assertTrue(out.contains("Completion: By dialogue"), out);
        out = run(clickOn(out, "Edit"), "tick", "screen");
        // The edit screen shows the same completion mode, but truncated with an ellipsis.
        assertTrue(out.contains("Completion: By dialog…"), out);
        out = run(clickOn(out, "Set turn-in location"));
        // The turn-in location button only opens its screen when the quest counts as completed by
        // dialogue.
        assertTrue(out.contains("QuestLocationScreen"), "a quest completed by dialogue has a turn-in location\n" + out);
    }
}
