/*
 * Holds the HUD colour palette, including a briefing group, with a DEFAULT and a with method that
 * lays named overrides over the palette. current returns the palette supplied by UiSkins.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import java.util.Map;

import net.evvavo.shels_quest_book.client.render.UiSkins;

public record QuestHudColors(int text, int secondary, int heading, int complete, int title,
        int accent, int completeAccent, Briefing briefing) {
    /**
     * These colours are plain RGB with no alpha byte; QuestNoticeToast ORs an alpha into the ones
     * it draws. The briefing header and frame default to null.
     */
    public static final QuestHudColors DEFAULT = new QuestHudColors(0x493321, 0x67492E, 0x89612F, 0x48683C,
            0xE7CF9F, 0xB08A3F, 0x557643, new Briefing(null, null, 0xFFFFFF, 0xFFFFFF,
                    0x9EB8C8, 0xFFD76A, 0xA9DB92, 0xE4B556, 0x78BD68));

    /**
     * header and frame are boxed so that they can stay null when no override supplies them.
     */
    public record Briefing(Integer header, Integer frame, int title, int text, int details, int ready,
                            int goalComplete, int progress, int progressComplete) {
        /**
         * Reads the "hud.briefing_" keys; any missing key keeps the current value.
         */
        private Briefing with(Map<String, Integer> c) {
            return new Briefing(c.getOrDefault("hud.briefing_header", header),
                    c.getOrDefault("hud.briefing_frame", frame),
                    c.getOrDefault("hud.briefing_title", title), c.getOrDefault("hud.briefing_text", text),
                    c.getOrDefault("hud.briefing_details", details), c.getOrDefault("hud.briefing_ready", ready),
                    c.getOrDefault("hud.briefing_goal_complete", goalComplete),
                    c.getOrDefault("hud.briefing_progress", progress),
                    c.getOrDefault("hud.briefing_progress_complete", progressComplete));
        }
    }

    /**
     * Unlike QuestBookColors.with, this forces no entry to be opaque: each override is stored
     * exactly as given, so "hud.accent" set to 0x3366AA stays 0x3366AA. The briefing group is
     * overlaid from the same map.
     */
    public QuestHudColors with(Map<String, Integer> c) {
        return new QuestHudColors(c.getOrDefault("hud.text", text), c.getOrDefault("hud.secondary", secondary),
                c.getOrDefault("hud.heading", heading), c.getOrDefault("hud.complete", complete),
                c.getOrDefault("hud.title", title), c.getOrDefault("hud.accent", accent),
                c.getOrDefault("hud.complete_accent", completeAccent), briefing.with(c));
    }

    public static QuestHudColors current() {
        return UiSkins.questHudColors();
    }
}
