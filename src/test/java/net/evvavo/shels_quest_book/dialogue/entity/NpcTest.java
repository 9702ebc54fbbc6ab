/*
 * Checks dialogue rules on mobs and on the mod's own NPC, reached through the two wands and
 * sneak-use, with content t4:talk written before each test. Tests start at level 2 to edit or at
 * level 0 to check refusals. They drive the editors by clicks at fixed screen positions, read
 * results from the screen dump, then check the entity state directly. The restart tests quit and
 * start the same world again to prove that NPC settings, home and mob rules survive saving, and
 * that invalid saved data falls back to defaults.
 */
package net.evvavo.shels_quest_book.dialogue.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.client.dialogue.editor.EntityDialogueScreen;
import net.evvavo.shels_quest_book.content.entity.DialogueNpc;
import net.evvavo.shels_quest_book.content.entity.NpcSettings;

/** Dialogue rules on mobs (dialogue wand) and the mod's NPC (NPC wand or sneak-use). */
class NpcTest extends GameTest {
    /**
     * Runs before each test so every world can resolve t4:talk, which has a single start node and
     * no choices.
     */
    @BeforeEach
    void content() {
        content("t4/dialogues/talk.json", "{\"entry_node\": \"start\", \"nodes\": {\"start\": {\"messages\": [\"Hello\"]}}}");
    }

    @Test
    void dialogueWandBindsADialogueToAMob() {
        start(2);
        // The clicks lead the rules editor to a saved rule for t4:talk, which the "Saved." message
        // and the stored configuration confirm.
        String out = run("spawn minecraft:zombie", "hold shels_quest_book:dialogue_wand", "interact 0",
                "click 400 47", "click 280 222", "click 405 236", "screen");
        assertTrue(out.contains("Saved."), out);
        assertTrue(EntityDialogueInteraction.configuration(entities().get(0)).contains("t4:talk"));
        // Holding a plain item turns the same interaction into a normal use, which now opens the
        // bound dialogue.
        out = run("key ESCAPE", "hold minecraft:stone", "interact 0");
        assertTrue(out.contains("DialogueScreen"), out);
    }

    @Test
    void npcWandEditsTheNpcWhichKeepsItsSettingsAndHomeAcrossARestart() {
        start(2);
        // The field at 110,70 holds the name and the one at 310,70 the max health; ctrl+A then
        // BACKSPACE empties each before typing. After the click at 278,189 glowing is on, and
        // 392,233 saves.
        String out = run("spawn shels_quest_book:dialogue_npc", "spawn minecraft:zombie",
                "hold shels_quest_book:npc_wand", "interact 0",
                "click 110 70", "key ctrl+A", "key BACKSPACE", "type Bob",
                "click 310 70", "key ctrl+A", "key BACKSPACE", "type 40",
                "click 278 189", "click 392 233", "screen");
        DialogueNpc npc = (DialogueNpc) entities().get(0);
        assertTrue(out.contains("Saved."), out);
        assertEquals("Bob", npc.settings().name());
        assertEquals(40.0, npc.settings().maxHealth());
        assertTrue(npc.settings().glowing());

        var home = npc.home();
        // Moves the NPC 5 blocks along x from its home, so the next click has something to undo.
        npc.m_6034_(home.x() + 5, home.y(), home.z());
        // The button at 160,112 sends the NPC back, so its x equals home x again.
        out = run("click 160 112", "screen");
        assertTrue(out.contains("The NPC returned home."), out);
        assertEquals(home.x(), npc.m_20185_(), 0.001);

        // The NPC (away from home) and a mob with dialogue rules are saved when the game stops.
        npc.m_6034_(home.x() + 5, home.y(), home.z());
        // A mob with saved rules is included, so the restart also proves that mob rules persist.
        EntityDialogueInteraction.save(entities().get(1), EntityDialogueBindings.parse("[{\"dialogue\": \"t4:talk\"}]"));
        run("quit");
        start(2);
        DialogueNpc loaded = (DialogueNpc) entities().get(0);
        // Settings and home compare equal after the restart, even though the NPC was 5 blocks from
        // home when the world stopped.
        assertEquals(npc.settings(), loaded.settings());
        assertEquals(home, loaded.home());
        assertTrue(run("hold minecraft:stone", "interact 1").contains("DialogueScreen"));

        // Closing the dialogue, then pressing the editor's remove button and confirming, removes
        // the NPC.
        out = run("wait 500", "key ESCAPE", "wait 500", "hold shels_quest_book:npc_wand", "interact 0", "click 340 31", "click 222 158");
        assertTrue(loaded.m_213877_(), out);
        assertTrue(out.contains("The NPC was removed."), out);
    }

    @Test
    void belowLevelTwoTheWandsAndSneakUseOpenNoEditor() {
        start(0);
        run("spawn minecraft:zombie", "spawn shels_quest_book:dialogue_npc");
        // For both wands the refusal appears in the action bar and no screen opens.
        String denied = "[actionbar] You need operator permission to use this wand.";
        String out = run("hold shels_quest_book:dialogue_wand", "interact 0");
        assertTrue(out.contains(denied) && !out.contains("[screen]"), out);
        out = run("hold shels_quest_book:npc_wand", "interact 1");
        assertTrue(out.contains(denied) && !out.contains("[screen]"), out);
        // Sneak-use is then a plain use of the NPC: it neither opens nor refuses the editor.
        out = run("hold minecraft:stone", "sneak on", "interact 1");
        assertFalse(out.contains("[screen]") || out.contains("[actionbar]") || out.contains("[error]"), out);
    }

    @Test
    void sneakUseOpensTheNpcEditorAndItsRulesButtonTheRulesEditor() {
        start(2);
        // At level 2, sneak-use opens the NPC editor without any wand; its button at 70,112 leads
        // on to the rules editor.
        String out = run("spawn shels_quest_book:dialogue_npc", "sneak on", "interact 0");
        assertTrue(out.contains("NpcConfigScreen"), out);
        out = run("click 70 112");
        assertTrue(out.contains("EntityDialogueScreen"), out);
    }

    @Test
    void rulesEditorInspectsAndRefusesSavesOverAnotherChange() {
        start(2);
        run("spawn minecraft:zombie", "hold shels_quest_book:dialogue_wand", "interact 0");
        var editor = (EntityDialogueScreen) minecraft().f_91080_;
        // Both requests go out before the tick, so the tick delivers both replies into the
        // editor's cache, keyed by action and id.
        editor.inspect(EntityDialogueEditor.Action.INSPECT_DIALOGUE, "t4:talk");
        editor.inspect(EntityDialogueEditor.Action.INSPECT_DIALOGUE, "t4:none");
        run("tick");
        assertEquals("start", editor.cachedInspection(EntityDialogueEditor.Action.INSPECT_DIALOGUE, "t4:talk").get("entry").getAsString());
        // An id with no dialogue is cached with an "error" field instead of an entry.
        assertTrue(editor.cachedInspection(EntityDialogueEditor.Action.INSPECT_DIALOGUE, "t4:none").has("error"));

        var zombie = entities().get(0);
        // Changing the zombie's rules on the server after the editor loaded them turns the save
        // below into a conflict, and the server keeps "Theirs".
        EntityDialogueInteraction.save(zombie, EntityDialogueBindings.parse("[{\"dialogue\": \"t4:talk\", \"name\": \"Theirs\"}]"));
        String out = run("click 400 47", "click 280 222", "click 405 236", "screen");
        assertTrue(out.contains("Someone else changed this first."), out);
        assertTrue(EntityDialogueInteraction.configuration(zombie).contains("Theirs"));
        // The button at 330,236 reloads the stored rules, after which the editor has no unsaved
        // changes.
        out = run("click 330 236", "screen");
        assertTrue(out.contains("Theirs") && out.contains("All changes saved."), "a refresh loads their rules: " + out);
    }

    @Test
    void npcEditorRefusesInvalidAndConflictingSettings() {
        start(2);
        // A max health of 0 is refused, and the NPC keeps its default of 20.
        String out = run("spawn shels_quest_book:dialogue_npc", "hold shels_quest_book:npc_wand", "interact 0",
                "click 310 70", "key ctrl+A", "key BACKSPACE", "type 0", "click 392 233", "screen");
        DialogueNpc npc = (DialogueNpc) entities().get(0);
        assertTrue(out.contains("The NPC settings are invalid."), out);
        assertEquals(20.0, npc.settings().maxHealth());

        // Applying new settings on the server after the editor opened makes the next save a
        // conflict, even though the max health typed there is valid.
        npc.apply(NpcSettings.parse("{\"name\": \"Other\"}"));
        out = run("click 310 70", "key ctrl+A", "key BACKSPACE", "type 30", "click 392 233", "screen");
        assertTrue(out.contains("Someone else changed this first."), out);
        assertEquals("Other", npc.settings().name());
    }

    @Test
    void npcSavedDataFallsBackWhenInvalid() throws IOException {
        start(2);
        run("spawn shels_quest_book:dialogue_npc", "quit");
        // The file read here stores saved entities under Levels, then the dimension, then
        // Entities; the first one is the NPC spawned above.
        Path file = gameDir.resolve("world/level.dat");
        CompoundTag root;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            root = NbtIo.read(in);
        }
        CompoundTag saved = (CompoundTag) root.m_128469_("Levels").m_128469_("minecraft:overworld")
                .m_128437_("Entities", 10).get(0);
        // Max health 0 is invalid, so the whole settings string is expected to fall back to
        // NpcSettings.DEFAULT.
        saved.m_128359_("SqbNpc", "{\"max_health\": 0}");
        // A home with only a dimension has no coordinates. Combined with the saved x of 9, it
        // shows the NPC's position on joining is taken as its new home.
        CompoundTag home = new CompoundTag();
        home.m_128359_("dimension", "minecraft:overworld");
        saved.m_128365_("SqbNpcHome", home);
        saved.m_128469_("Pos").m_128347_("x", 9.0);
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            NbtIo.write(root, out);
        }
        start(2);
        DialogueNpc npc = (DialogueNpc) entities().get(0);
        assertEquals(NpcSettings.DEFAULT, npc.settings());
        assertEquals(9.0, npc.home().x(), "a home without coordinates is dropped, and the NPC's place on joining the level becomes its home");
    }
}
