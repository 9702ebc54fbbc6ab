/*
 * Checks where content is loaded from and how bad content is handled. content writes files into
 * the global shelsquestbook folder, and worldPack writes into the world's datapack wp; after
 * start, the registries must hold ids from both. A reload started from the authoring book must
 * pick up edited and deleted files and refresh the HUD. Malformed files must each log one error
 * and be skipped. Quests with missing or cyclic prerequisites must be dropped, while quests that
 * share a prerequisite are kept.
 */
package net.evvavo.shels_quest_book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;
import net.evvavo.shels_quest_book.encyclopedia.registry.EncyclopediaRegistry;
import net.evvavo.shels_quest_book.quest.registry.QuestCategories;
import net.evvavo.shels_quest_book.quest.registry.QuestRegistry;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;
import net.minecraft.resources.ResourceLocation;

class ContentLoadTest extends GameTest {
    /**
     * %s fills text_prefix, and the HUD shows that prefix followed by .title.
     */
    private static final String QUEST = "{\"text_prefix\":\"%s\",\"category\":\"gl:cat\",\"target_entity\":\"minecraft:zombie\"}";
    /**
     * The smallest valid dialogue: one entry node with one message.
     */
    private static final String DIALOGUE = "{\"entry_node\":\"start\",\"nodes\":{\"start\":{\"messages\":[\"hi\"]}}}";
    /**
     * A shop with no products is still valid.
     */
    private static final String SHOP = "{\"title\":\"Shop\",\"products\":[]}";

    @Test
    void globalAndWorldPacksLoadAndAReloadReplacesAndResyncs() throws IOException {
        // The id comes from the folder and file name: gl/quests/a.json loads as gl:a.
        content("gl/quests/a.json", QUEST.formatted("quest.gl.a"));
        content("gl/quest_categories/cat.json", "{\"name\":\"cat.gl\",\"primary_category\":\"side\"}");
        content("gl/dialogues/d.json", DIALOGUE);
        content("gl/shops/s.json", SHOP);
        content("gl/encyclopedia/categories/c.json", "{\"title\":\"Cat\"}");
        content("gl/encyclopedia/entries/e.json",
                "{\"category\":\"gl:c\",\"title\":\"E\",\"pages\":[{\"blocks\":[{\"type\":\"text\",\"text\":\"x\"}]}]}");
        // pack.mcmeta is what makes the folder load as a datapack.
        worldPack("pack.mcmeta", "{\"pack\":{\"pack_format\":15,\"description\":\"w\"}}");
        worldPack("data/wp/quests/w.json", QUEST.formatted("quest.wp.w"));
        worldPack("data/wp/dialogues/w.json", DIALOGUE);
        worldPack("data/wp/shops/w.json", SHOP);

        start(2);
        // The started game must list the mod's resources, the global folder and the world pack.
        assertTrue(game.startOutput().contains("packs: mod_resources, sqb_global, file/wp"), game.startOutput());
        assertNotNull(QuestRegistry.get("gl:a"));
        assertNotNull(QuestRegistry.get("wp:w"));
        assertNotNull(QuestCategories.find(ResourceLocation.parse("gl:cat")));
        assertNotNull(DialogueRegistry.get("gl:d"));
        assertNotNull(DialogueRegistry.get("wp:w"));
        assertNotNull(ShopRegistry.get("gl:s"));
        assertNotNull(ShopRegistry.get("wp:w"));
        // Encyclopedia categories are checked by scanning the list of categories.
        assertTrue(EncyclopediaRegistry.categories().stream().anyMatch(c -> c.id().toString().equals("gl:c")));
        assertNotNull(EncyclopediaRegistry.get(ResourceLocation.parse("gl:e")));

        // A file changed and one removed by hand; the authoring book's Apply of a dialogue reloads the
        // packs, which replaces the content and resyncs the player's HUD.
        assertTrue(QuestApi.accept(player(), "gl:a"));
        // The HUD line uses the accepted quest's text_prefix.
        assertTrue(run("tick").contains("[hud] quest.gl.a.title"));
        // Overwrites gl:a with a new prefix; nothing reloads yet.
        content("gl/quests/a.json", QUEST.formatted("quest.gl.renamed"));
        // Deleted on disk, so only a reload can remove gl:s.
        Files.delete(gameDir.resolve("shelsquestbook/gl/shops/s.json"));
        // The wand opens the authoring book; each step clicks one label and prints the next
        // screen, down to dialogue gl:d.
        String screen = run("hold shels_quest_book:quest_book_wand", "use", "screen");
        screen = run(clickOn(screen, "gl"), "screen");
        screen = run(clickOn(screen, "Dialogues"), "screen");
        screen = run(clickOn(screen, "gl:d"), "screen");
        // Apply, then the Apply of its confirmation.
        String out = run(clickOn(screen, "Apply"), "click 256 179");
        // The new prefix is shown and no line with the old one remains, so the HUD was resynced.
        assertTrue(out.contains("[hud] quest.gl.renamed.title") && !out.contains("quest.gl.a."), out);
        // The deleted file's shop is gone after the reload.
        assertNull(ShopRegistry.get("gl:s"));
        // The applied dialogue is still loaded.
        assertNotNull(DialogueRegistry.get("gl:d"));
    }

    @Test
    void badFilesAreLoggedAndSkipped() {
        // Each file is broken in one way; this quest has only a text_prefix.
        content("gl/quests/bad.json", "{\"text_prefix\":\"quest.gl.bad\"}");
        // A category whose primary_category is an array.
        content("gl/quest_categories/bad.json", "{\"primary_category\":[]}");
        // nodes is a number instead of an object.
        content("gl/dialogues/bad.json", "{\"nodes\":7}");
        // products is an object instead of an array.
        content("gl/shops/bad.json", "{\"products\":{}}");
        content("gl/encyclopedia/categories/bad.json", "{\"title\":[]}");
        // pages is a string instead of an array.
        content("gl/encyclopedia/entries/bad.json", "{\"pages\":\"no\"}");
        // Captures only what reaches System.err while the game starts.
        String log = errorsDuring(() -> start(2));
        assertNull(QuestRegistry.get("gl:bad"));
        assertNull(QuestCategories.find(ResourceLocation.parse("gl:bad")));
        assertNull(DialogueRegistry.get("gl:bad"));
        assertNull(ShopRegistry.get("gl:bad"));
        assertNull(EncyclopediaRegistry.get(ResourceLocation.parse("gl:bad")));
        // One logged error per bad file (quest, category, dialogue, shop, encyclopedia category and entry).
        assertEquals(6, log.lines().filter(line -> line.contains(" ERROR ") && line.contains("bad")).count(), log);
    }

    @Test
    void questsWithMissingOrCyclicPrerequisitesAreDroppedAndSharedOnesAreKept() {
        // c has no prerequisites; p and q both need c, and diamond needs both, so c is shared
        // along two paths.
        quest("c", "");
        quest("p", "\"gl:c\"");
        quest("q", "\"gl:c\"");
        quest("diamond", "\"gl:p\",\"gl:q\"");
        // x and y require each other, forming a cycle.
        quest("x", "\"gl:y\"");
        quest("y", "\"gl:x\"");
        // Depends on a quest in the cycle, so it must be dropped along with it.
        quest("after_cycle", "\"gl:x\"");
        // Names a quest that does not exist.
        quest("orphan", "\"gl:missing\"");
        start(2);
        for (String kept : new String[] {"c", "p", "q", "diamond"}) assertNotNull(QuestRegistry.get("gl:" + kept), kept);
        // Dropping carries down the chain: after_cycle goes because x does.
        for (String dropped : new String[] {"x", "y", "after_cycle", "orphan"}) assertNull(QuestRegistry.get("gl:" + dropped), dropped);
    }

    private void quest(String name, String prerequisites) {
        // Only the prerequisites differ; every quest shares text_prefix q and a zombie target.
        content("gl/quests/" + name + ".json", "{\"text_prefix\":\"q\",\"target_entity\":\"minecraft:zombie\","
                + "\"prerequisites\":[" + prerequisites + "]}");
    }

    private void worldPack(String path, String text) throws IOException {
        // Paths are relative to the root of world pack wp, so data/wp/... places files in
        // namespace wp.
        Path file = gameDir.resolve("world/datapacks/wp").resolve(path);
        // Parent folders are created so nested paths like data/wp/quests work.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** What the mod's logger writes to System.err while the action runs. */
    private static String errorsDuring(Runnable action) {
        PrintStream previous = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Auto-flush and UTF-8, so the buffer holds every line written and decodes the same way
        // below.
        System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing start does not leave System.err redirected for
            // later tests.
            System.setErr(previous);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
