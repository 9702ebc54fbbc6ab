// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Holds the toasts that were added, in order. The host lists them with {@link #toasts()} and
 * draws them with {@link #render}, which drops each toast whose render reports it hidden.
 */
public class ToastComponent {
    private final List<Shown> toasts = new ArrayList<>();

    private static final class Shown {
        private final Toast toast;
        private long shownAt = -1;

        private Shown(Toast toast) {
            this.toast = toast;
        }
    }

    public void m_94922_(Toast toast) {
        // Every toast is shown at once here; Minecraft queues toasts beyond its free slots.
        toasts.add(new Shown(toast));
    }

    /** The toast of the class whose token equals the given one, or null. */
    public <T extends Toast> T m_94926_(Class<? extends T> type, Object token) {
        for (Shown shown : toasts) {
            if (type.isInstance(shown.toast) && token.equals(shown.toast.m_7283_())) return type.cast(shown.toast);
        }
        return null;
    }

    /** How much longer than usual toasts stay: the usual time. */
    public double m_264542_() {
        // Fixed here; Minecraft reads the notification display time option.
        return 1.0;
    }

    /** The toasts not yet hidden, in the order they were added. */
    public List<Toast> toasts() {
        List<Toast> list = new ArrayList<>();
        for (Shown shown : toasts) list.add(shown.toast);
        return list;
    }

    /**
     * Draws every toast, one below the other, at the time now (milliseconds; a toast's elapsed time
     * counts from the first time it was drawn), and drops those that report themselves hidden.
     */
    public void render(GuiGraphics graphics, long now) {
        int y = 0;
        for (Iterator<Shown> iterator = toasts.iterator(); iterator.hasNext(); ) {
            Shown shown = iterator.next();
            if (shown.shownAt < 0) shown.shownAt = now;
            graphics.m_280168_().m_85836_();
            // Stacked from the top left with no sliding; Minecraft slides toasts in at the right
            // edge.
            graphics.m_280168_().m_252880_(0, y, 800);
            Toast.Visibility visibility = shown.toast.m_7172_(graphics, this, now - shown.shownAt);
            graphics.m_280168_().m_85849_();
            y += shown.toast.m_94899_();
            if (visibility == Toast.Visibility.HIDE) iterator.remove();
        }
    }
}
