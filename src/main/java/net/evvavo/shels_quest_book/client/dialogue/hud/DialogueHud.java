/*
 * Shows one dialogue line at a time as a panel near the bottom of the screen, with the speaker
 * name and up to three wrapped lines of text. receive shows a line at once, fading out a different
 * speaker first through the replacement slot, while receiveQueued adds to a bounded queue played
 * after the current line. All state is static. update advances it from System.nanoTime samples
 * through fade-in, reading time and fade-out, and the tick handler, the overlay events and render
 * each call it before reading state. opacity derives the panel alpha from that state. The same
 * layout helpers are used to hide the vanilla item-name overlay and, when configured, raise chat
 * above the panel.
 */
package net.evvavo.shels_quest_book.client.dialogue.hud;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.config.client.ClientConfig;

@Mod.EventBusSubscriber(modid = "shels_quest_book", value = Dist.CLIENT)
public class DialogueHud {
    /**
     * Length of each fade-in, fade-out and speaker cross-fade.
     */
    private static final long FADE_NANOS = 400_000_000L;
    /**
     * Reading time is 1500 ms plus 60 ms per code point, clamped to 2500..8000 ms.
     */
    private static final long BASE_READING_MILLIS = 1_500L;
    private static final long MILLIS_PER_CHARACTER = 60L;
    private static final long MIN_READING_MILLIS = 2_500L;
    private static final long MAX_READING_MILLIS = 8_000L;
    /**
     * Upper bound on the pause at the start and end of scrolling through long text.
     */
    private static final long SCROLL_EDGE_HOLD_NANOS = 1_000_000_000L;
    private static final float FONT_SCALE = 0.9f;
    private static final int LINE_HEIGHT = 10;
    private static final int MAX_TEXT_WIDTH = 360;
    private static final int BOTTOM_CLEARANCE = 64;
    /**
     * Queued lines beyond this count are dropped.
     */
    private static final int MAX_QUEUED_LINES = 32;

    /**
     * duration is the reading time in nanoseconds.
     */
    private record Line(Component speaker, Component text, long duration) {}

    /**
     * Lines from receiveQueued waiting for the current line to end.
     */
    private static final Deque<Line> pending = new ArrayDeque<>();
    private static Line current;
    /**
     * Nanoseconds the current line has spent visible; it drives fade-in, reading time, fade-out
     * and scrolling.
     */
    private static long elapsed;
    /**
     * Time of the last sample; 0 means no sample yet, so the first update adds no time.
     */
    private static long sampledAt;
    /**
     * Opacity the current line fades in from; 1 means no fade-in.
     */
    private static float openingOpacity;
    /**
     * Line waiting for the current one to fade out, set when a different speaker arrives.
     */
    private static Line replacement;
    private static long replacementAge;
    /**
     * Opacity the current line had when its fade-out for the replacement began.
     */
    private static float replacementOpacity;

    private DialogueHud() {}

    public static void reset() {
        current = null;
        replacement = null;
        pending.clear();
        elapsed = 0L;
        sampledAt = 0L;
        openingOpacity = 0f;
        replacementOpacity = 0f;
        replacementAge = 0L;
    }

    public static void receive(Component speaker, Component text) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is shown when the client checks fail or the text is blank.
        if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_() || text.getString().isBlank()) return;
        long now = System.nanoTime();
        // Advances timers first, so the opacity captured below reflects the present moment.
        update(now);
        // An exact repeat of the shown line from the same speaker is ignored, so its timer is not
        // restarted.
        if (replacement == null && current != null && sameSpeaker(current, speaker)
                && current.text().equals(text)) {
            return;
        }
        Line next = line(speaker, text);
        // A new speaker fades the current line out before the replacement starts
        if (current != null && !sameSpeaker(current, speaker)) {
            // If a cross-fade is already running, its age and start opacity are kept and only the
            // target line changes.
            if (replacement == null) {
                replacementAge = 0L;
                replacementOpacity = opacity();
            }
            replacement = next;
        } else {
            // Read before replacement is cleared, since opacity uses the cross-fade when a
            // replacement is set; the new line then fades in from there, e.g. from 0.6 to 1.
            float opacity = opacity();
            replacement = null;
            start(next, opacity);
        }
        sampledAt = now;
    }

    public static void receiveQueued(Component speaker, Component text) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_() || text.getString().isBlank()) return;
        long now = System.nanoTime();
        update(now);
        Line next = line(speaker, text);
        // Line equality covers speaker, text and duration, and duration follows from the text, so
        // the same speaker and text are never held twice.
        if (next.equals(current) || next.equals(replacement) || pending.contains(next)) return;
        if (current == null) {
            // With nothing showing, a queued line starts right away from full transparency.
            start(next, 0f);
            sampledAt = now;
        } else if (pending.size() < MAX_QUEUED_LINES) {
            pending.addLast(next);
        }
    }

    private static boolean sameSpeaker(Line line, Component speaker) {
        // Speakers are compared by plain string, so style differences count as the same speaker.
        return line.speaker().getString().equals(speaker.getString());
    }

    private static void start(Line next, float opacity) {
        current = next;
        openingOpacity = opacity;
        elapsed = 0L;
    }

    private static Line line(Component speaker, Component text) {
        String value = text.getString();
        int characters = Character.codePointCount(value, 0, value.length());
        // E.g. 20 code points give 1500 + 1200 = 2700 ms; 120 give 8700, clamped to 8000 ms.
        long readingTime = BASE_READING_MILLIS + characters * MILLIS_PER_CHARACTER;
        long duration = Math.max(MIN_READING_MILLIS, Math.min(MAX_READING_MILLIS, readingTime)) * 1_000_000L;
        return new Line(speaker.m_6881_(), text.m_6881_(), duration);
    }

    private static void update(long now) {
        Minecraft minecraft = Minecraft.m_91087_();
        // When these client checks fail, the current line, replacement and queue are dropped.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()) {
            current = null;
            replacement = null;
            replacementAge = 0L;
            pending.clear();
            elapsed = 0L;
            sampledAt = now;
            return;
        }
        boolean visible = minecraft.f_91080_ == null && !minecraft.f_91066_.f_92062_ && !minecraft.m_91104_();
        // Time only accrues while the visibility condition holds, so a line does not run out
        // unseen.
        if (current != null && visible && sampledAt != 0L) {
            long delta = Math.max(0L, now - sampledAt);
            // During a cross-fade only replacementAge grows; the outgoing line's elapsed is
            // frozen.
            if (replacement != null) replacementAge += delta;
            else elapsed += delta;
        }
        sampledAt = now;
        if (replacement != null) {
            // After one full fade the replacement takes over from opacity 0.
            if (replacementAge >= FADE_NANOS) {
                Line next = replacement;
                replacement = null;
                start(next, 0f);
            }
            return;
        }
        // A queued line from the same speaker takes over at duration + FADE, before any fade-out,
        // and starts fully opaque so the panel does not blink.
        if (current != null && pending.peekFirst() != null
                && sameSpeaker(current, pending.peekFirst().speaker())
                && elapsed >= current.duration() + FADE_NANOS) {
            start(pending.pollFirst(), 1f);
            return;
        }
        // Otherwise the next line waits for the full fade-out; with an empty queue pollFirst
        // yields null and current is cleared.
        if (current != null && elapsed >= current.duration() + 2 * FADE_NANOS) {
            start(pending.pollFirst(), 0f);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Ticks keep timers advancing even when no render or overlay event calls update.
        if (event.phase == TickEvent.Phase.END) update(System.nanoTime());
    }

    public static boolean isVisible() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Uses the same 0.04 opacity floor as render, so it is true only while the panel is drawn.
        return current != null && minecraft.f_91073_ != null
                && minecraft.f_91074_ != null && minecraft.f_91074_.m_6084_()
                && minecraft.f_91080_ == null && !minecraft.f_91066_.f_92062_
                && opacity() >= 0.04f;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void itemName(RenderGuiOverlayEvent.Pre event) {
        // Only the item-name overlay is cancelled, and only while the panel is visible.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.ITEM_NAME.id())) return;
        update(System.nanoTime());
        if (isVisible()) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void chatPosition(CustomizeGuiOverlayEvent.Chat event) {
        if (!ClientConfig.MOVE_CHAT_ABOVE_DIALOGUE.get()) return;
        update(System.nanoTime());
        Minecraft minecraft = Minecraft.m_91087_();
        if (current == null || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_
                || opacity() < 0.04f) {
            return;
        }
        int width = event.getWindow().m_85445_();
        // Line count uses the same wrapping and 1..3 clamp as render, so the chat lines up with
        // the actual panel top.
        int lineCount = Math.max(1, Math.min(3, minecraft.f_91062_.m_92923_(current.text(),
                Math.max(1, (int) (textWidth(width) / FONT_SCALE))).size()));
        int dialogueTop = panelTop(event.getWindow().m_85446_(), lineCount);
        // Chat is only moved up, to 6 pixels above the panel and never above 0.
        event.setPosY(Math.min(event.getPosY(), Math.max(0, dialogueTop - 6)));
    }

    private static int textWidth(int width) {
        // E.g. width 480: margin 30, and the result is min(360, 420, 320) = 320.
        int margin = Math.max(12, Math.min(48, width / 16));
        return Math.max(1, Math.min(MAX_TEXT_WIDTH, Math.min(width - 2 * margin, width * 2 / 3)));
    }

    private static int panelTop(int height, int lineCount) {
        // E.g. height 270 with 2 lines: 270 - 64 - 20 - 25 = 161.
        return height - BOTTOM_CLEARANCE - lineCount * LINE_HEIGHT - 25;
    }

    public static int occupiedTop(int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns the full height when hidden, so callers see no space taken.
        if (!isVisible()) return height;
        int lines = Math.max(1, Math.min(3, minecraft.f_91062_.m_92923_(current.text(),
                Math.max(1, (int) (textWidth(width) / FONT_SCALE))).size()));
        return panelTop(height, lines);
    }

    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        update(System.nanoTime());
        Minecraft minecraft = Minecraft.m_91087_();
        if (current == null || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_) return;
        float opacity = opacity();
        if (opacity < 0.04f) return;
        Font font = minecraft.f_91062_;
        int margin = Math.max(12, Math.min(48, width / 16));
        int textWidth = textWidth(width);
        // Wrapping at textWidth / 0.9 makes the lines, once drawn at 0.9 scale, fit textWidth on
        // screen.
        List<FormattedCharSequence> wrapped = font.m_92923_(current.text(), Math.max(1, (int) (textWidth / FONT_SCALE)));
        int lines = Math.max(1, Math.min(wrapped.size(), 3));
        int dialogueTop = panelTop(height, lines);

        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        // As opacity falls the panel slides down by up to 8 pixels.
        graphics.m_280168_().m_252880_(0f, (1f - opacity) * 8f, 600f);
        PlayerUiMaterials.DIALOGUE_HUD_DIALOGUE_BACKGROUND
                .draw(graphics, 0, dialogueTop, width, height - dialogueTop, fade(0xFFFFFFFF, opacity));
        // Separator half-width is half the scaled speaker name plus 20, at least 54 and no wider
        // than the margins allow.
        int markerHalf = Math.min((width - 2 * margin) / 2,
                Math.max(54, Math.round(font.m_92852_(current.speaker()) * FONT_SCALE / 2f) + 20));
        PlayerUiMaterials.DIALOGUE_SPEAKER_SEPARATOR
                .draw(graphics, width / 2 - markerHalf, dialogueTop + 19, markerHalf * 2, 1, fade(0xFFFFFFFF, opacity));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(FONT_SCALE, FONT_SCALE, 1f);
        // Coordinates are divided by FONT_SCALE because they are drawn inside the scaled pose.
        FadingText.centered(graphics, font, current.speaker(), Math.round(width / (2f * FONT_SCALE)),
                Math.round((dialogueTop + 6) / FONT_SCALE), fade(0xFFE7C98B, opacity));
        int first = 0;
        // Long text scrolls through its wrapped lines while it is shown
        if (wrapped.size() > lines) {
            // After fade-in, scrolling holds for edgeHold, runs over duration - 2 * edgeHold and
            // holds again, finishing edgeHold before fade-out begins.
            long edgeHold = Math.min(SCROLL_EDGE_HOLD_NANOS, current.duration() / 4L);
            long adjusted = elapsed - FADE_NANOS - edgeHold;
            double progress = Math.max(0.0, Math.min(1.0, adjusted / (double) Math.max(1L, current.duration() - 2L * edgeHold)));
            // E.g. 8 s, 6 wrapped lines, elapsed 4.4 s: adjusted 3 s, progress 3 / 6 = 0.5, first
            // = round(1.5) = 2.
            first = (int) Math.round(progress * (wrapped.size() - lines));
        }
        for (int i = 0; i < lines; i++) {
            FadingText.centered(graphics, font, wrapped.get(first + i), Math.round(width / (2f * FONT_SCALE)),
                    Math.round((dialogueTop + 25 + i * LINE_HEIGHT) / FONT_SCALE), fade(0xFFF2F2F2, opacity));
        }
        graphics.m_280168_().m_85849_();
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    }

    private static float eased(float value) {
        float progress = Math.max(0f, Math.min(1f, value));
        // Smoothstep 3t^2 - 2t^3 with t clamped to 0..1, e.g. 0.25 becomes 0.15625 and 0.5 stays
        // 0.5.
        return progress * progress * (3f - 2f * progress);
    }

    private static float opacity() {
        if (current == null) return 0f;
        if (replacement != null) {
            // During a cross-fade the panel falls from replacementOpacity to 0 over one fade.
            return replacementOpacity * (1f - eased(replacementAge / (float) FADE_NANOS));
        }
        // Rises from openingOpacity to 1 over the first FADE_NANOS of elapsed time.
        float fadeIn = openingOpacity + (1f - openingOpacity)
                * eased(elapsed / (float) FADE_NANOS);
        boolean continues = pending.peekFirst() != null
                && sameSpeaker(current, pending.peekFirst().speaker());
        // Stays 1 until duration + FADE, then falls to 0 at duration + 2 * FADE; it is skipped
        // when the same speaker continues.
        float fadeOut = continues ? 1f
                : eased((current.duration() + 2 * FADE_NANOS - elapsed) / (float) FADE_NANOS);
        return fadeIn * fadeOut;
    }

    private static int fade(int color, float opacity) {
        // Scales only the alpha byte and keeps RGB, as in the log overlay.
        return Math.round((color >>> 24) * opacity) << 24 | (color & 0x00FFFFFF);
    }
}
