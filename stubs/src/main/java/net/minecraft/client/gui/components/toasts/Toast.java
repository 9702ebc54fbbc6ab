// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

/** A notice shown in the corner of the screen until its render reports it hidden. */
public interface Toast {
    /** Draws the toast, shown for elapsed milliseconds so far, and says whether it stays. */
    Visibility m_7172_(GuiGraphics graphics, ToastComponent toasts, long elapsed);

    /** Toasts of one class with equal tokens are the same notice. */
    Object m_7283_();

    /**
     * Abstract here; Minecraft's default width is 160, and height's default is 32.
     */
    int m_7828_();

    int m_94899_();

    enum Visibility {
        SHOW,
        HIDE
    }
}
