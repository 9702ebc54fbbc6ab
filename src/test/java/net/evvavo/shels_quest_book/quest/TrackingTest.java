/*
 * Checks quest tracking through the game's printed HUD: which quest the journal tracks, which
 * markers the HUD shows, and the distance it prints under each. run is overridden to parse the HUD
 * blocks in the output and keep the markers of the last one, which marker then reads. tracked
 * reads the tracked quest id from the player's progress. objectives writes the client config
 * before start, so the HUD shows more objectives and with them their markers.
 */
package net.evvavo.shels_quest_book.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.GameTest;
import net.evvavo.shels_quest_book.api.QuestApi;

public class TrackingTest extends GameTest {
    /** The markers of the HUD as the lines last printed it: label to distance. */
    private final Map<String, String> markers = new HashMap<>();

    /**
     * Runs the lines and keeps the markers of the last HUD block they printed. A frame prints its
     * whole HUD when it changed: first the markers (a label, then "N m"), then the quest panel. So a
     * block starts after other output, at "(empty)", or at a marker that follows panel lines.
     */
    @Override
    protected String run(String... lines) {
        String out = super.run(lines);
        List<String> all = out.lines().toList();
        // Records whether any HUD block began in this output; without one the markers from an
        // earlier run are kept.
        boolean printed = false;
        // True when the previous HUD entry was a panel line rather than a marker, so that a marker
        // following it opens a new frame.
        boolean panel = false;
        Map<String, String> block = new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            if (!all.get(i).startsWith("[hud] ")) continue;
            // Drops the six-character "[hud] " prefix.
            String text = all.get(i).substring(6);
            // The following HUD line, or "" at the end or before other output; a label whose next
            // line reads like "50 m" is a marker.
            String next = i + 1 < all.size() && all.get(i + 1).startsWith("[hud] ") ? all.get(i + 1).substring(6) : "";
            boolean marker = next.matches("\\d+ m");
            // A block opens at the first line, after non-HUD output, at "(empty)", or at a marker
            // after panel lines; "the.well", "50 m", "Quest", "the.well", "48 m" thus opens two
            // blocks, and only {the.well: 48 m} survives.
            if (i == 0 || !all.get(i - 1).startsWith("[hud] ") || text.equals("(empty)") || marker && panel) {
                block.clear();
                printed = true;
            }
            panel = !marker;
            if (marker) {
                block.put(text, next);
                // Skips the distance line so it is not taken for a panel line.
                i++;
            }
        }
        // Only output that printed a HUD replaces the kept markers.
        if (printed) {
            markers.clear();
            markers.putAll(block);
        }
        return out;
    }

    /** The distance the HUD shows under that marker label, or "" without one. */
    private String marker(String label) {
        return markers.getOrDefault(label, "");
    }

    /** Writes the client config that the start reads: the HUD shows that many objectives. */
    private void objectives(int limit) throws IOException {
        // A fresh game directory may lack the config folder; createDirectories does nothing when
        // it already exists.
        Files.createDirectories(gameDir.resolve("config"));
        // A TOML section with one key; it has to be written before start, which reads it.
        Files.writeString(gameDir.resolve("config/shels_quest_book-client.toml"),
                "[QuestTracking]\n\tMaxVisibleObjectives = " + limit + "\n");
    }

    private String tracked() {
        // An empty string rather than null means nothing is tracked, as the stop test asserts.
        return QuestApi.progress(player()).trackedQuest();
    }

    @Test
    void questTrackedFromTheJournalShowsItsMarkersAndComesBackAfterRelog() {
        // The expected 50 m for the well fits a player at 0.5 64 0.5: 30 and 40 blocks off on x
        // and z give exactly 50.
        content("t/quests/a.json", """
                {"text_prefix": "quest.t.a", "order": 1,
                 "objectives": [{"id": "z", "type": "kill", "target": "minecraft:zombie"}]}""");
        content("t/quests/b.json", """
                {"text_prefix": "quest.t.b", "order": 2, "objectives": [
                  {"id": "well", "type": "visit_area", "target": "minecraft:overworld", "label": "the.well",
                   "data": {"x": 30.5, "y": 64, "z": 40.5, "radius": 3}}]}""");
        start(0);
        QuestApi.accept(player(), "t:a");
        QuestApi.accept(player(), "t:b");
        // The clicks use fixed screen coordinates, so they depend on the journal's layout; moving
        // its buttons breaks these tests.
        run("tick", "/shelsquest journal", "wait 300", "click 71 126");
        assertEquals("t:a", tracked());

        String out = run("click 245 240", "wait 300");
        assertEquals("t:b", tracked());
        assertEquals("50 m", marker("the.well"), out);

        // The tracked quest and its marker survive a relog, since tracking is stored in the
        // player's progress.
        out = run("key ESCAPE", "relog", "tick 10", "wait 300");
        assertEquals("t:b", tracked());
        assertEquals("50 m", marker("the.well"), out);
    }

    @Test
    void markersFollowUnfinishedObjectivesAndStagesUntilTrackingStops() {
        // Stage out has two marked objectives, the well from its visit area and the lair from an
        // explicit location; stage home gives one location for the whole stage.
        content("t/quests/trip.json", """
                {"text_prefix": "quest.t.trip", "stages": [
                  {"id": "out", "title": "stage.out", "objectives": [
                    {"id": "well", "type": "visit_area", "target": "minecraft:overworld", "label": "the.well",
                     "data": {"x": 30.5, "y": 64, "z": 40.5, "radius": 3}},
                    {"id": "lair", "type": "kill", "target": "minecraft:zombie", "data": {"location":
                     {"type": "position", "dimension": "minecraft:overworld", "x": 0.5, "y": 64, "z": -60.5, "label": "the.lair"}}}]},
                  {"id": "home", "title": "stage.home",
                   "location": {"type": "position", "dimension": "minecraft:overworld", "x": 0.5, "y": 64, "z": 10.5, "label": "the.gate"},
                   "objectives": [{"id": "back", "type": "kill", "target": "minecraft:zombie"}]}]}""");
        start(0);
        QuestApi.accept(player(), "t:trip");
        // The well lies 30 by 40 blocks off (50 m) and the lair 61 blocks along z (61 m).
        String out = run("tick 5", "wait 300");
        assertEquals("50 m", marker("the.well"), out);
        assertEquals("61 m", marker("the.lair"), out);

        // A reached objective loses its marker; the next stage brings its own location.
        out = run("move 30.5 64 40.5", "tick 20", "wait 300");
        // From 30.5 64 40.5 the lair is 30 and 101 blocks off, about 105.4, shown as 105 m.
        assertEquals("", marker("the.well"), out);
        assertEquals("105 m", marker("the.lair"), out);
        // The kill finishes out; from the well the gate is 30 and 30 blocks off, about 42.4, shown
        // as 42 m.
        out = run("spawn minecraft:zombie", "kill 0", "tick 100", "wait 300");
        assertEquals("", marker("the.lair"), out);
        assertEquals("42 m", marker("the.gate"), out);

        // Stop from the journal: no markers, nothing remembered.
        out = run("/shelsquest journal", "wait 300", "click 235 240", "key ESCAPE", "tick 5", "wait 300");
        // Stopping clears the tracked id to "" and the next HUD block has no gate marker.
        assertEquals("", tracked());
        assertEquals("", marker("the.gate"), out);
    }

    @Test
    void aHudShowingFourObjectivesStillShowsItsMarkers() throws IOException {
        StringBuilder objectives = new StringBuilder();
        // Spot i sits at x = 8i - 20 and z 40, so spots 1 to 4 lie at x -12.5, -4.5, 4.5 and 12.5;
        // spot.3 is 4 and 40 blocks from 0.5 64 0.5, about 40.2, shown as 40 m.
        for (int i = 1; i <= 4; i++) {
            objectives.append(i > 1 ? "," : "").append("""
                    {"id": "o%d", "type": "kill", "target": "minecraft:zombie", "data": {"location": {"type": "position",
                     "dimension": "minecraft:overworld", "x": %d.5, "y": 64, "z": %d.5, "label": "spot.%d"}}}"""
                    .formatted(i, i * 8 - 20, 40, i));
        }
        content("t/quests/four.json", "{\"text_prefix\": \"quest.t.four\", \"objectives\": [" + objectives + "]}");
        // With the limit at 4 all four objectives are shown, spot.3 among them.
        objectives(4);
        start(0);
        QuestApi.accept(player(), "t:four");
        String out = run("tick 20", "wait 300");
        assertEquals("40 m", marker("spot.3"), out);
    }

    @Test
    void structureBiomeAndPoiSearchesFindWhatWasPlaced() throws IOException {
        content("t/quests/v.json", """
                {"text_prefix": "quest.t.v", "objectives": [
                  {"id": "z", "type": "kill", "target": "minecraft:zombie", "data": {"location": {"type": "structure",
                   "dimension": "minecraft:overworld", "target": "minecraft:village_plains", "label": "the.village"}}},
                  {"id": "s", "type": "kill", "target": "minecraft:zombie", "data": {"location": {"type": "poi",
                   "dimension": "minecraft:overworld", "target": "minecraft:home", "label": "the.bed"}}},
                  {"id": "d", "type": "kill", "target": "minecraft:zombie", "data": {"location": {"type": "biome",
                   "dimension": "minecraft:overworld", "target": "minecraft:desert", "label": "the.desert"}}}]}""");
        // The HUD tracks two objectives unless set to more.
        objectives(3);
        start(0);
        // Places a plains village, a bed at 40.5 64 0.5 and a desert biome, then returns to 0.5 64
        // 0.5; the village and desert markers read 571 m and 128 m, not the distances to the
        // points moved to.
        run("move 0.5 64 600.5", "structure minecraft:village_plains", "move 40.5 64 0.5", "place minecraft:red_bed",
                "move -120.5 64 0.5 minecraft:overworld minecraft:desert", "move 0.5 64 0.5");
        QuestApi.accept(player(), "t:v");
        // The long tick 500 leaves room for the searches before the HUD is read.
        String out = run("tick 500", "wait 300");
        assertEquals("571 m", marker("the.village"), out);
        assertEquals("40 m", marker("the.bed"), out);
        assertEquals("128 m", marker("the.desert"), out);
    }

    @Test
    void aStrongholdMarkerFindsItsStartOnTheConcentricRings() {
        content("t/quests/s.json", """
                {"text_prefix": "quest.t.s", "objectives": [{"id": "z", "type": "kill", "target": "minecraft:zombie",
                  "data": {"location": {"type": "structure", "dimension": "minecraft:overworld",
                   "target": "minecraft:stronghold", "label": "the.stronghold"}}}]}""");
        start(0);
        // The stronghold is placed from 0.5 64 300.5, but its marker reads 288 m, the start found
        // on the rings rather than the placement point.
        run("move 0.5 64 300.5", "structure minecraft:stronghold", "move 0.5 64 0.5");
        QuestApi.accept(player(), "t:s");
        String out = run("tick 500", "wait 300");
        assertEquals("288 m", marker("the.stronghold"), out);
    }

    @Test
    void anEntityMarkerFollowsTheNearestLivingMatch() {
        content("t/quests/hunt.json", """
                {"text_prefix": "quest.t.hunt", "objectives": [{"id": "z", "type": "kill", "target": "minecraft:zombie",
                  "data": {"location": {"type": "entity", "dimension": "minecraft:overworld",
                   "target": "minecraft:zombie", "label": "the.zombie"}}}]}""");
        start(0);
        QuestApi.accept(player(), "t:hunt");
        // Zombies spawn 30 and 20 blocks along z; from 0.5 64 0.5 the nearer one gives 20 m.
        String out = run("move 0.5 64 30.5", "spawn minecraft:zombie", "move 0.5 64 20.5", "spawn minecraft:zombie",
                "move 0.5 64 0.5", "tick 20", "wait 300");
        assertEquals("20 m", marker("the.zombie"), out);
    }
}
