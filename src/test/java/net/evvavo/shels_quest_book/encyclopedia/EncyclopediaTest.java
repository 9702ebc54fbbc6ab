/*
 * Tests encyclopedia entries from content files through the H key, the commands and the
 * unlock_encyclopedia action. The shared entries() set-up writes category lore, an intro entry
 * that starts unlocked and a two-page secret entry that starts locked. Tests read unlock state
 * through EncyclopediaManager and what the player sees through the screen dump and HUD lines. The
 * last test feeds in malformed entries and checks they never become known ids, using command
 * completion as the list of loaded entries.
 */
package net.evvavo.shels_quest_book.encyclopedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.encyclopedia.registry.EncyclopediaRegistry;
import net.evvavo.shels_quest_book.encyclopedia.runtime.EncyclopediaManager;
import net.minecraft.resources.ResourceLocation;

public class EncyclopediaTest extends GameTest {
    /**
     * Kept as parsed locations because EncyclopediaManager and the registry are queried by
     * ResourceLocation.
     */
    private static final ResourceLocation INTRO = ResourceLocation.parse("t3:intro");
    private static final ResourceLocation SECRET = ResourceLocation.parse("t3:secret");

    /**
     * Every test calls this before start, so the world loads these files.
     */
    private void entries() {
        content("t3/encyclopedia/categories/lore.json", "{\"title\": \"Lore\", \"order\": 1}");
        content("t3/encyclopedia/entries/intro.json", """
                {"category": "t3:lore", "title": "Intro Page", "initially_unlocked": true,
                 "pages": [{"blocks": [{"type": "text", "text": "Welcome words."}]}]}
                """);
        content("t3/encyclopedia/entries/secret.json", """
                {"category": "t3:lore", "title": "Secret Page", "order": 2,
                 "pages": [{"blocks": [{"type": "text", "text": "Hidden words."}]}, {"blocks": [{"type": "text", "text": "More."}]}]}
                """);
    }

    @Test
    void unlockedEntriesAreNoticedOpenWithKeyHAndAreReadWhenViewed() {
        entries();
        start(2);
        // Only the intro shows, because secret is neither initially unlocked nor unlocked yet.
        String book = run("key H", "wait 500", "screen");
        assertTrue(book.contains("EncyclopediaScreen") && book.contains("Intro Page"), book);
        assertFalse(book.contains("Secret Page"), book);
        run("key ESCAPE", "wait 500");

        // Unlocking announces the entry's title on the HUD and leaves the entry unread.
        String unlock = run("/shelsquest encyclopedia unlock Dev t3:secret", "wait 200");
        assertTrue(unlock.contains("Unlocked 1 encyclopedia entries.") && unlock.contains("[hud] Secret Page"), unlock);
        var secret = EncyclopediaRegistry.get(SECRET);
        assertTrue(EncyclopediaManager.get(player()).unread(secret));

        // While an entry is unread, H opens straight to it, on the first of its two pages.
        String noticed = run("key H", "wait 500", "screen");
        assertTrue(noticed.contains("Hidden words.") && noticed.contains("Page 1 / 2"), "H opens the noticed entry: " + noticed);
        // The check follows a tick, after which the entry counts as read.
        run("tick");
        assertFalse(EncyclopediaManager.get(player()).unread(secret), "viewing it marks it read");
    }

    @Test
    void commandsOpenLockUnlockAndResetForOperatorsOnly() {
        entries();
        start(0);
        // Opening the book needs no operator level, but unlock at level 0 changes nothing.
        assertTrue(run("/shelsquest encyclopedia", "wait 100").contains("EncyclopediaScreen"));
        run("key ESCAPE", "wait 500");
        run("/shelsquest encyclopedia unlock Dev t3:secret");
        assertFalse(EncyclopediaManager.unlocked(player(), SECRET), "unlocking needs level 2");

        start(2);
        // An unknown id is reported back by name.
        String missing = run("/shelsquest encyclopedia unlock Dev t3:missing");
        assertTrue(missing.contains("t3:missing"), missing);
        // Worked count: only intro is unlocked at this point, so lock all reports 1; unlock all
        // then reports 2, intro and secret.
        assertTrue(run("/shelsquest encyclopedia lock Dev all").contains("Locked 1 encyclopedia entries."), "only the intro was unlocked");
        assertFalse(EncyclopediaManager.unlocked(player(), INTRO), "an initially unlocked entry can be locked");
        assertTrue(run("/shelsquest encyclopedia unlock Dev all").contains("Unlocked 2 encyclopedia entries."));
        assertTrue(EncyclopediaManager.unlocked(player(), SECRET));
        // Reset reports how many players it reset and restores the initial state: intro unlocked
        // again, secret locked.
        assertTrue(run("/shelsquest encyclopedia reset Dev").contains("Reset the encyclopedia of 1 players."));
        assertTrue(EncyclopediaManager.unlocked(player(), INTRO));
        assertFalse(EncyclopediaManager.unlocked(player(), SECRET));

        // open takes a target player and an entry id and shows that entry's text.
        String opened = run("/shelsquest encyclopedia open Dev t3:intro", "wait 500", "screen");
        assertTrue(opened.contains("Welcome words."), opened);
        assertTrue(run("/shelsquest encyclopedia open Dev t3:missing").contains("t3:missing"));
    }

    @Test
    void theUnlockActionUnlocksKnownEntriesOnce() {
        entries();
        start(0);
        // Parsed once and run twice: the first run unlocks and announces secret, and the second,
        // with no player, reports failure.
        var action = DialogueActionTypes.parse(JsonParser.parseString("{\"type\": \"unlock_encyclopedia\", \"entry\": \"t3:secret\"}"));
        assertTrue(DialogueActionTypes.execute(action, new ActionContext(player(), null, "", null)).succeeded());
        assertTrue(EncyclopediaManager.unlocked(player(), SECRET));
        assertTrue(run("wait 100").contains("[hud] Secret Page"));
        assertFalse(DialogueActionTypes.execute(action, new ActionContext(null, null, "", null)).succeeded());

        var unknown = DialogueActionTypes.parse(JsonParser.parseString("{\"type\": \"unlock_encyclopedia\", \"entry\": \"t3:none\"}"));
        // An unknown entry is parsed and run without throwing, and nothing gets unlocked.
        DialogueActionTypes.execute(unknown, new ActionContext(player(), null, "", null));
        assertFalse(EncyclopediaManager.unlocked(player(), ResourceLocation.parse("t3:none")));
        // unlock returns how many entries were newly unlocked; both are already unlocked, so it
        // returns 0.
        assertEquals(0, EncyclopediaManager.unlock(player(), List.of(SECRET, INTRO)), "nothing new to unlock");
    }

    @Test
    void malformedEntriesAreSkippedAndABlockTypeInAnyCaseReachesTheClient() {
        String text = "{\"type\": \"text\", \"text\": \"x\"}";
        // Rejected in order: no pages, a page with no blocks, a blank title, the type video, an
        // image path outside textures/, the type gif, and a path containing "..".
        List<String> bad = List.of(
                "{\"title\": \"t\", \"pages\": []}",
                "{\"title\": \"t\", \"pages\": [{\"blocks\": []}]}",
                "{\"title\": \" \", \"pages\": [{\"blocks\": [" + text + "]}]}",
                "{\"title\": \"t\", \"pages\": [{\"blocks\": [{\"type\": \"video\", \"resource\": \"t3:textures/a.png\"}]}]}",
                "{\"title\": \"t\", \"pages\": [{\"blocks\": [{\"type\": \"image\", \"resource\": \"t3:a.png\"}]}]}",
                "{\"title\": \"t\", \"pages\": [{\"blocks\": [{\"type\": \"gif\", \"resource\": \"t3:textures/a.png\"}]}]}",
                "{\"title\": \"t\", \"pages\": [{\"blocks\": [{\"type\": \"image\", \"resource\": \"t3:textures/../a.png\"}]}]}");
        for (int i = 0; i < bad.size(); i++) content("t3/encyclopedia/entries/bad" + i + ".json", bad.get(i));
        // The uppercase type "IMAGE" is accepted, so block types match in any case.
        content("t3/encyclopedia/entries/good.json", "{\"title\": \"Good Page\", \"pages\": [{\"blocks\": ["
                + "{\"type\": \"IMAGE\", \"resource\": \"t3:textures/a.png\"}, {\"type\": \"text\", \"text\": \"Shown words.\"}]}]}");
        start(2);
        // Tab completion lists the loaded entry ids, so a rejected file never appears there.
        String ids = run("complete /shelsquest encyclopedia unlock Dev t3:");
        assertTrue(ids.contains("t3:good"), ids);
        for (int i = 0; i < bad.size(); i++) assertFalse(ids.contains("t3:bad" + i), bad.get(i));
        // The entry goes to the client as the JSON it writes, read back there.
        String opened = run("/shelsquest encyclopedia unlock Dev t3:good", "/shelsquest encyclopedia open Dev t3:good", "wait 500", "screen");
        assertTrue(opened.contains("Shown words."), opened);
    }
}
