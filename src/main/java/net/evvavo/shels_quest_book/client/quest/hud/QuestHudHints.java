/*
 * Keeps a hint slot per id for the HUD and turns each slot's current hint into fading lines
 * through HintTransition. begin clears every slot when the displayed context changes; lines is
 * then called each frame per id with the hint to show and moves that slot's own clock forward only
 * while its height is ready.
 */
package net.evvavo.shels_quest_book.client.quest.hud;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.HintTransition;

/** 让同一条场景提示跨周期继续淡入，而不是每次出现都从头闪现；视觉规则由独立转场模型统一。 */
public class QuestHudHints {
    public static final long ENTER_MS = 160L;
    public static final long EXIT_MS = 120L;

    public record Line(Component text, int rgb, float opacity) {
    }

    private record Hint(Component text, int rgb) {
    }

    /**
     * time is the slot's own clock in ms, last is the previous call's now (-1 before the first)
     * and heightReady is the previous call's flag.
     */
    private static class Slot {
        HintTransition<Hint> transition = new HintTransition<>();
        Hint current;
        long time;
        long last = -1;
        boolean heightReady;
    }

    private final Map<String, Slot> slots = new HashMap<>();
    private String context = "";

    public void begin(String id) {
        if (!context.equals(id)) {
            slots.clear();
            context = id;
        }
    }

    public List<Line> lines(String id, Component text, int rgb, long now) {
        return lines(id, text, rgb, now, true);
    }

    public List<Line> lines(String id, Component text, int rgb, long now, boolean heightReady) {
        return lines(id, text, rgb, now, heightReady, false);
    }

    public List<Line> lines(String id, Component text, int rgb, long now, boolean heightReady, boolean wholePanelFade) {
        Slot slot = slots.computeIfAbsent(id, ignored -> new Slot());
        if (wholePanelFade) {
            slot.current = text == null ? null : new Hint(text, rgb);
            // Whole-panel fades bypass per-line transitions: the transition is settled on the hint
            // and the line is returned at full opacity.
            slot.transition.settle(slot.current);
            slot.last = now;
            slot.heightReady = heightReady;
            return text == null ? List.of() : List.of(new Line(text, rgb, 1));
        }
        // 逐行提示的进入/退出只在高度就绪后才开始计时，未就绪时保留原有提示内容。
        if (heightReady) {
            // The clock only gains time between two consecutive ready calls, so a stretch of
            // not-ready calls pauses the fade instead of jumping it ahead.
            if (slot.last >= 0 && slot.heightReady) {
                slot.time += Math.max(0, now - slot.last);
            }
            // A null text clears the hint, but only once the height is ready.
            slot.current = text == null ? null : new Hint(text, rgb);
        }
        slot.last = now;
        slot.heightReady = heightReady;
        return slot.transition.frames(slot.current, slot.time).stream()
                .map(frame -> new Line(frame.value().text(), frame.value().rgb(), frame.opacity()))
                .toList();
    }

    public void reset() {
        slots.clear();
        context = "";
    }

}
