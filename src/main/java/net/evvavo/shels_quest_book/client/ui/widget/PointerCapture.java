package net.evvavo.shels_quest_book.client.ui.widget;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import org.lwjgl.glfw.GLFW;

/**
 * A {@linkplain GuiEventListener listener} that may hold pointer capture.
 * 可捕获指针的元素，如滑块。
 */
public interface PointerCapture extends GuiEventListener {

    /**
     * @return 是否捕获了指针
     */
    boolean capturingPointer();

    /**
     * Forces {@linkplain #capturingPointer() capturing} pointer listeners inside {@code owner}
     * to release, and clears the dragging state of {@code owner} if any did.
     *
     * @return Whether any listener actually released the pointer.
     */
    static boolean release(ContainerEventHandler owner, double mouseX, double mouseY, int button) {
        // Only the left button ends a capture. Other buttons leave every capture and the owner's
        // dragging state alone and return false.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        var released = false;
        // Every capturing child is released, not just the first, so all held captures end in one
        // call.
        for (GuiEventListener listener : owner.m_6702_()) {
            if (listener instanceof PointerCapture capture && capture.capturingPointer()) {
                capture.m_6348_(mouseX, mouseY, button);
                released = true;
            }
        }
        // The owner's dragging flag is cleared only when something was released, so an unrelated
        // drag survives.
        if (released) {
            owner.m_7897_(false);
        }
        return released;
    }
}
