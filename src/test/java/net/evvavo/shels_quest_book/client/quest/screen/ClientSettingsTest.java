/*
 * Opens the quest journal's settings page with a command and a click, changes settings, the HUD
 * layout and the skin through clicks, then reads the client TOML file back as text. value() pulls
 * one key out of a named section, so the assertions depend on the file keeping tab-indented key =
 * value lines under [section] headers.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.QuestApi;

/** The journal's settings page, HUD layout editor and skin picker write the client config. */
class ClientSettingsTest extends GameTest {
    private String config() throws IOException {
        return Files.readString(gameDir.resolve("config/shels_quest_book-client.toml"));
    }

    /** The value of key in [section] of the config file. */
    private String value(String section, String key) throws IOException {
        String text = config();
        // Cutting from the section header means a key of the same name in an earlier section is
        // never picked. A missing section makes indexOf return -1, and substring then throws.
        text = text.substring(text.indexOf("[" + section + "]"));
        // The offset skips the tab, the key and the three characters of " = ". For Skin, a match
        // at index i puts the value at i + 4 + 4 = i + 8.
        text = text.substring(text.indexOf("\t" + key + " = ") + key.length() + 4);
        // The value runs to the end of the line, quotes included, which is why string settings are
        // compared as "\"LEFT\"".
        return text.substring(0, text.indexOf('\n'));
    }

    private String settings() {
        String out = run("/shelsquest journal", "click 184 15");
        // Fails the test unless the click really opened the settings page.
        assertTrue(out.contains("QuestSettingsScreen"), out);
        return out;
    }

    @Test
    void settingsAndSkinAreSavedToTheClientConfig() throws IOException {
        // A resource pack in the global folder's .resourcepacks holds a skin (textures/skin/quest/<id>/).
        content(".resourcepacks/skins/pack.mcmeta", "{\"pack\": {\"pack_format\": 15, \"description\": \"skins\"}}");
        content(".resourcepacks/skins/assets/t4/textures/skin/quest/night/book.png", "");
        start(0);
        settings();
        // Each click is saved straight away: one turns the HUD off and the other raises the
        // objective limit to 8, as the assertions read.
        run("click 100 127", "click 230 178");
        assertEquals("false", value("QuestTracking", "ShowQuestHud"));
        assertEquals("8", value("QuestTracking", "MaxVisibleObjectives"));

        String out = run("click 90 228", "click 80 80", "click 390 242");
        assertTrue(out.contains("QuestSkinScreen"), out);
        assertEquals("\"t4:night\"", value("QuestJournal", "Skin"));
    }

    @Test
    void theFileIsReadAtStartAndTheSettingsTakeEffectOnTheHud() throws IOException {
        content("t4/quests/trip.json", "{\"text_prefix\": \"quest.t4.trip\", \"objectives\": ["
                + "{\"id\": \"a\", \"type\": \"kill\", \"target\": \"minecraft:zombie\", \"count\": 2},"
                + "{\"id\": \"b\", \"type\": \"kill\", \"target\": \"minecraft:husk\", \"count\": 2},"
                + "{\"id\": \"c\", \"type\": \"break_block\", \"target\": \"minecraft:stone\", \"count\": 2}]}");
        Files.createDirectories(gameDir.resolve("config"));
        // A config holding a single key, written before start, so it is read when the game starts
        // and every other key keeps its default.
        Files.writeString(gameDir.resolve("config/shels_quest_book-client.toml"), "[QuestTracking]\n\tMaxVisibleObjectives = 1\n");
        start(0);
        QuestApi.accept(player(), "t4:trip");
        String out = run("tick");
        // With a limit of 1, only the first objective (the zombie) is drawn, and the husk is
        // hidden.
        assertTrue(out.contains("Defeat entity.minecraft.zombie") && !out.contains("husk"), out);

        settings();
        out = run("click 230 178");
        // The raised limit shows the husk and the stone objectives as well.
        assertTrue(out.contains("husk") && out.contains("Break block.minecraft.stone"), out);
        out = run("click 100 127");
        // With the HUD off, the HUD layer draws nothing.
        assertTrue(out.contains("[hud] (empty)"), out);
    }

    @Test
    void layoutEditorDiscardsCancelledDraftsAndResets() throws IOException {
        start(0);
        settings();
        String before = config();
        String out = run("click 260 154", "click 140 248", "click 300 260");
        assertTrue(out.contains("QuestHudLayoutScreen"), out);
        // Opening the layout editor and cancelling leaves the file exactly as it was.
        assertEquals(before, config(), "cancel writes nothing");

        // The reward panel is picked on the preview; its alignment wraps from RIGHT to LEFT.
        run("click 260 154", "click 386 138", "click 140 248", "click 330 260");
        assertEquals("\"LEFT\"", value("RewardNotifications", "HorizontalAlignment"));
        assertEquals("\"LEFT\"", value("QuestTracking", "HorizontalAlignment"));

        // Reset restores the selected panel's defaults only.
        run("click 260 154", "click 140 248", "click 140 248", "click 262 260", "click 330 260");
        assertEquals("\"LEFT\"", value("QuestTracking", "HorizontalAlignment"));
        assertEquals("\"LEFT\"", value("RewardNotifications", "HorizontalAlignment"));
    }
}
