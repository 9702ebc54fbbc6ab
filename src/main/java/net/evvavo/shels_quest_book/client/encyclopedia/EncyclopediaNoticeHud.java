/*
 * Queues encyclopedia entries and shows the first one as a timed HUD notice that fades in, holds
 * for ten seconds with a shrinking timer bar, fades out and then moves on to the next entry.
 * render advances a shared elapsed clock from frame-to-frame wall time; dismissCurrent, retain and
 * reset restart that clock whenever the head entry changes. layout turns a configured
 * QuestHudPosition into a clamped, scaled rectangle, and draw paints the notice there; the
 * settings preview and drag handling reuse the same layout with a sample title.
 */
package net.evvavo.shels_quest_book.client.encyclopedia;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHudLayout;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHudPosition;
import net.evvavo.shels_quest_book.client.quest.input.QuestKeyBindings;
import net.evvavo.shels_quest_book.client.quest.render.QuestHudColors;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;
import net.evvavo.shels_quest_book.config.client.ClientConfig;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;

public class EncyclopediaNoticeHud {
    public static final int DISPLAY_MILLIS = 10_000;
    public static final QuestHudPosition DEFAULT = new QuestHudPosition(
            QuestHudPosition.Horizontal.CENTER, QuestHudPosition.Vertical.BOTTOM, 0, -63, 1);
    private static final int FADE_IN = 180, FADE_OUT = 220, HEIGHT = 36, TEXT_LEFT = 24, TEXT_RIGHT = 8;
    private static final int HINT_GAP = 6, EDGE = 2;
    private static final Deque<EncyclopediaEntry> QUEUE = new ArrayDeque<>();
    /**
     * elapsed is milliseconds shown for the head entry; lastFrame is the previous render's
     * nanoTime, with 0 meaning there is no previous frame, so the next frame adds no time.
     */
    private static double elapsed;
    private static long lastFrame;

    private EncyclopediaNoticeHud() {}

    public static void add(EncyclopediaEntry entry) {
        if (!ClientConfig.SHOW_ENCYCLOPEDIA_NOTICES.get()) return;
        // Entries are deduplicated by id, so unlocking an entry that is already queued does not
        // show it twice.
        if (QUEUE.stream().noneMatch(e -> e.id().equals(entry.id()))) QUEUE.addLast(entry);
    }

    public static ResourceLocation currentEntry() {
        return QUEUE.isEmpty() ? null : QUEUE.peekFirst().id();
    }

    public static void dismissCurrent() {
        if (!QUEUE.isEmpty()) QUEUE.removeFirst();
        elapsed = 0;
        lastFrame = 0L;
    }

    public static void retain(Set<ResourceLocation> ids) {
        var first = QUEUE.peekFirst();
        QUEUE.removeIf(e -> !ids.contains(e.id()));
        // The clock restarts only if the head entry was removed; filtering entries further back
        // keeps the current notice's progress.
        if (first != QUEUE.peekFirst()) {
            elapsed = 0;
            lastFrame = 0L;
        }
    }

    public static void reset() {
        QUEUE.clear();
        elapsed = 0;
        lastFrame = 0L;
    }

    private static int color(int rgb, float alpha) {
        // Puts alpha, scaled to 0–255, into the top byte; rgb must leave its top byte empty for
        // the result to be correct.
        return Math.round(alpha * 255) << 24 | rgb;
    }

    public static void render(GuiGraphics graphics, int width, int height) {
        var minecraft = Minecraft.m_91087_();
        long now = System.nanoTime();
        if (!ClientConfig.SHOW_ENCYCLOPEDIA_NOTICES.get()) { reset(); return; }
        // While any of these client checks fails the notice is not drawn and lastFrame is cleared,
        // which pauses the clock rather than letting the hidden time count.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_
                || minecraft.f_91080_ != null || minecraft.m_91104_()) { lastFrame = 0L; return; }
        if (QUEUE.isEmpty()) { lastFrame = 0L; return; }
        // Each frame adds at most 100 ms, so a long stall does not skip most of a notice.
        if (lastFrame != 0L) elapsed += Math.min(100, (now - lastFrame) / 1_000_000.0);
        lastFrame = now;
        int total = DISPLAY_MILLIS + FADE_IN + FADE_OUT;
        // After dismissal elapsed is 0, so the next entry starts fully transparent in this same
        // frame.
        if (elapsed >= total) { dismissCurrent(); if (QUEUE.isEmpty()) return; }
        // Fade is the lesser of the fade-in ramp (elapsed / 180) and the fade-out ramp, then eased
        // by smoothstep. Example: elapsed 45 gives 0.25, eased to 0.0625 × 2.5 ≈ 0.156.
        float alpha = (float) Math.min(1, Math.min(elapsed / FADE_IN, (total - elapsed) / FADE_OUT));
        alpha = alpha * alpha * (3 - 2 * alpha);
        var title = QUEUE.peekFirst().titleComponent();
        draw(graphics, layout(width, height, ClientConfig.encyclopediaPosition(), title),
                title, alpha, elapsed);
    }

    public static QuestHudLayout previewLayout(int width, int height, QuestHudPosition position) {
        return layout(width, height, position, EncyclopediaScreen.label("preview_entry"));
    }

    public static void renderPreview(GuiGraphics graphics, int width, int height,
            QuestHudPosition position, long time) {
        // The preview loops over the fade-in and the display time at full opacity and never fades
        // out.
        int total = DISPLAY_MILLIS + FADE_IN;
        draw(graphics, previewLayout(width, height, position), EncyclopediaScreen.label("preview_entry"),
                1, Math.floorMod(time, total));
    }

    public static QuestHudPosition movedTo(QuestHudPosition position, double x, double y,
            int width, int height) {
        // Computes where the notice would sit with zero offsets, then stores the clamped drag
        // position relative to that anchor. Example: a bottom-centered 240×36 notice on a 320×240
        // screen anchors at 40,204, so dropping it at 100,50 yields offsets 60,−154.
        var anchor = previewLayout(width, height, position.withOffsets(0, 0));
        double ox = Math.max(0, Math.min(width - anchor.screenWidth(), x)) - anchor.x();
        double oy = Math.max(0, Math.min(height - anchor.screenHeight(), y)) - anchor.y();
        return position.withOffsets(ox, oy);
    }

    private static Component shortcutHint() {
        KeyMapping key = QuestKeyBindings.ENCYCLOPEDIA;
        // The hint is empty when this key mapping check passes, and layout then reserves no gap
        // for it.
        return key.m_90862_() ? Component.m_237119_()
                : EncyclopediaScreen.label("open_hint", key.m_90863_());
    }

    private static QuestHudLayout layout(int width, int height, QuestHudPosition position,
            Component title) {
        Font font = Minecraft.m_91087_().f_91062_;
        int hintWidth = font.m_92852_(shortcutHint());
        int header = font.m_92852_(EncyclopediaScreen.label("unlocked"))
                + (hintWidth > 0 ? HINT_GAP + hintWidth : 0);
        // The wanted width covers the longer of the title and the header line, plus the text
        // margins, all in unscaled units.
        int desired = Math.max(font.m_92852_(title), header) + TEXT_LEFT + TEXT_RIGHT;
        // That width is clamped to 168–240 and then capped by the screen width less 24 at the
        // configured scale, but never below 64. Example: a 320-wide screen at scale 1 with a
        // desired 300 gives 240.
        int wide = Math.min(Math.max(168, Math.min(240, desired)),
                Math.max(64, (int) ((width - 24) / position.scale())));
        // Scale is lowered below the configured value when the panel would not otherwise fit the
        // screen in either direction.
        float scale = Math.min(position.scale(), Math.min((float) width / wide, height / (float) HEIGHT));
        int screenWidth = (int) Math.ceil(wide * scale), screenHeight = (int) Math.ceil(HEIGHT * scale);
        double anchorX = switch (position.horizontal()) {
            case LEFT -> 0;
            case CENTER -> (width - screenWidth) / 2.0;
            case RIGHT -> width - screenWidth;
        };
        double anchorY = switch (position.vertical()) {
            case TOP -> 0;
            case CENTER -> (height - screenHeight) / 2.0;
            case BOTTOM -> height - screenHeight;
        };
        // The offset is applied to the anchor, and the result is clamped so the notice stays fully
        // on screen.
        int x = (int) Math.round(Math.max(0, Math.min(width - screenWidth, anchorX + position.offsetX())));
        int y = (int) Math.round(Math.max(0, Math.min(height - screenHeight, anchorY + position.offsetY())));
        return new QuestHudLayout(x, y, wide, 0, HEIGHT, false, scale);
    }

    private static void draw(GuiGraphics graphics, QuestHudLayout layout, Component title,
            float alpha, double time) {
        Font font = Minecraft.m_91087_().f_91062_;
        QuestHudColors colors = QuestHudColors.current();
        MutableComponent heading = EncyclopediaScreen.label("unlocked");
        var hint = shortcutHint();
        int hintWidth = font.m_92852_(hint);
        int width = layout.width();
        int textWidth = width - TEXT_LEFT - TEXT_RIGHT;
        int tint = color(0xFFFFFF, alpha);
        int timerHeight = PlayerUiMaterials.ENCYCLOPEDIA_NOTICE_TIMER.height();

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(layout.x(), layout.y(), 0);
        graphics.m_280168_().m_85841_(layout.scale(), layout.scale(), 1F);
        // Slides the panel down by up to 5 units as it fades.
        graphics.m_280168_().m_252880_(0, (1F - alpha) * 5F, 0);
        PlayerUiMaterials.ENCYCLOPEDIA_NOTICE_BACKGROUND.slice(graphics, 0, 0, width, HEIGHT,
                TEXT_LEFT, EDGE, EDGE, EDGE + timerHeight, tint);
        if (textWidth > 0) try (var clip = ClipRegion.open(graphics,
                new UiRect(TEXT_LEFT, 5, textWidth, HEIGHT - 11))) {
            // The hint gets whatever the heading leaves, but never less than the smaller of half
            // the text area and its full width; the heading then takes the remaining width.
            int hintSlot = Math.max(Math.min(textWidth / 2, hintWidth), textWidth
                    - font.m_92852_(heading) - HINT_GAP);
            String visibleHint = fit(hint.getString(), Math.min(hintWidth, hintSlot));
            int headingSlot = textWidth - (visibleHint.isEmpty() ? 0
                    : font.m_92895_(visibleHint) + HINT_GAP);
            String visibleHeading = fit(heading.getString(), headingSlot);
            FadingText.draw(graphics, font, visibleHeading, TEXT_LEFT, 6, color(colors.heading(), alpha), false);
            FadingText.draw(graphics, font, visibleHint,
                    TEXT_LEFT + font.m_92895_(visibleHeading) + HINT_GAP, 6, color(colors.secondary(), alpha), false);
            double overflow = Math.max(0, font.m_92852_(title) - textWidth);
            // Titles wider than the text area scroll after the fade-in plus 470 ms, with an offset
            // of overflow × (1 − cos(t / 1000)) / 2 that eases back and forth between 0 and the
            // full overflow.
            double offset = overflow * (1 - Math.cos(Math.max(0, time - FADE_IN - 470)
                    / 1000.0)) / 2;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85837_(TEXT_LEFT - offset, 20, 0);
            FadingText.draw(graphics, font, title, 0, 0, color(colors.text(), alpha), false);
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
        }
        int timerWidth = width - 4;
        // The timer bar spans the panel minus both edges and shrinks linearly from full width to
        // none over DISPLAY_MILLIS after the fade-in.
        int visible = (int) Math.ceil(timerWidth * Math.max(0,
                1 - Math.max(0, time - FADE_IN) / DISPLAY_MILLIS));
        if (visible > 0) PlayerUiMaterials.ENCYCLOPEDIA_NOTICE_TIMER.draw(graphics, EDGE,
                HEIGHT - EDGE - timerHeight, visible, timerHeight, tint);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    }

    /**
     * Returns the text unchanged if it fits; otherwise it is cut and given an ellipsis, or returns
     * empty when not even the ellipsis fits.
     */
    private static String fit(String text, int width) {
        Font font = Minecraft.m_91087_().f_91062_;
        if (font.m_92895_(text) <= width) return text;
        if (width < font.m_92895_("…")) return "";
        return font.m_92834_(text, width - font.m_92895_("…")) + "…";
    }
}
