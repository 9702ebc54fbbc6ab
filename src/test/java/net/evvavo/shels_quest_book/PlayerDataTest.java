/*
 * Checks that per-player data survives the server replacing the player object. play builds a known
 * state: an active quest with one kill, a flag, a value, 25 coins and a locked encyclopedia entry.
 * A relog or a death then creates a new ServerPlayer, and assertPlayed checks the same state on
 * it. The last test resets the data from the admin screen and checks that the quest data is back
 * at its start.
 */
package net.evvavo.shels_quest_book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.capability.currency.CurrencyManager;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHud;
import net.evvavo.shels_quest_book.encyclopedia.runtime.EncyclopediaManager;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

class PlayerDataTest extends GameTest {
    /**
     * The entry that play locks and assertPlayed expects to still be locked.
     */
    private static final ResourceLocation GUILD = ResourceLocation.parse("demo:guild");

    /** Accepts demo:zombie_hunt with one kill, a flag, a value, 25 coins and demo:guild locked. */
    private void play() {
        // The demo content must be written before start loads it, so example comes first.
        example();
        start(2);
        assertTrue(QuestApi.accept(player(), "demo:zombie_hunt"));
        QuestApi.progress(player()).setFlag("demo:met", true);
        QuestApi.progress(player()).setValue("demo:count", 7);
        // Index 0 is the spawned zombie, since entities() lists no players, and killing it counts
        // toward the hunt's first objective.
        run("spawn minecraft:zombie", "kill 0", "/shelsquest currency Dev set 25",
                "/shelsquest encyclopedia lock Dev demo:guild");
    }

    private static void assertPlayed(ServerPlayer player) {
        QuestDefinition hunt = QuestApi.definition("demo:zombie_hunt");
        QuestProgress progress = QuestApi.progress(player);
        assertEquals(QuestProgress.Status.ACTIVE, progress.status(hunt));
        // The objective is read by position, so the hunt's first objective must be the one the
        // zombie kill counts toward.
        assertEquals(1, progress.progress(hunt, hunt.objectives().get(0)));
        assertTrue(progress.flag("demo:met"));
        assertEquals(7, progress.value("demo:count", 0));
        assertEquals(25, CurrencyManager.get(player).getCurrency());
        assertFalse(EncyclopediaManager.unlocked(player, GUILD));
    }

    @Test
    void playerDataIsSavedAndLoadedAcrossRelogAndSyncedOnLogin() {
        play();
        ServerPlayer before = player();
        String out = run("relog");
        // Compares object identity, because the point is equal data on a new player object.
        assertTrue(player() != before, out);
        assertPlayed(player());
        // The new client player gets the balance and the quest list (cleared on logout) on login.
        assertEquals(25, CurrencyManager.get(minecraft().f_91074_).getCurrency());
        // get returns null when "zombies" is not a key, and unboxing it for the comparison then
        // throws NullPointerException rather than simply failing.
        assertTrue(QuestHud.entries().stream().anyMatch(entry -> entry.quest().id().equals("demo:zombie_hunt")
                && entry.status() == QuestProgress.Status.ACTIVE && entry.counts().get("zombies") == 1));
    }

    @Test
    void respawnCopiesThePlayerDataAndSyncsIt() {
        play();
        ServerPlayer original = player();
        String out = run("die");
        ServerPlayer respawned = player();
        // The launcher's respawn line ties the new player object to the death rather than to a
        // relog.
        assertTrue(respawned != original && out.contains("[launcher] Dev respawned"), out);
        assertPlayed(respawned);
        // The respawn sync gives the new client player its balance.
        assertEquals(25, CurrencyManager.get(minecraft().f_91074_).getCurrency());
    }

    @Test
    void theAdminResetClearsTheQuestData() {
        play();
        // Admin panel: "Reset player", then confirm.
        run("/shelsquest admin", "wait 300", "click 385 26", "wait 300");
        String out = run("click 150 118", "wait 300", "screen");
        assertTrue(out.contains("The player's data was reset."), out);

        QuestDefinition hunt = QuestApi.definition("demo:zombie_hunt");
        QuestProgress progress = QuestApi.progress(player());
        // The reset returns the quest to AVAILABLE and its kill count to 0, rather than keeping
        // the accepted state.
        assertEquals(QuestProgress.Status.AVAILABLE, progress.status(hunt));
        assertEquals(0, progress.progress(hunt, hunt.objectives().get(0)));
        assertFalse(progress.flag("demo:met"));
        // Only the quest data is checked here; the balance and the encyclopedia lock are not
        // asserted after the reset.
        assertTrue(progress.values().isEmpty());
    }
}
