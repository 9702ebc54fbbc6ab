// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyConflictContext;

/** A named key binding; each press is counted until consumeClick takes it. */
public class KeyMapping {
    private final String name;
    private final KeyConflictContext context;
    private final int key;
    private int clickCount;

    /**
     * The input type and category are dropped, so a mouse-button mapping is still matched and
     * named as a key code.
     */
    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.context = context;
        this.key = key;
    }

    /** Host side: the key was pressed once. */
    public void click() {
        clickCount++;
    }

    /** Takes one counted press; false when none is left. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** True when no key is bound. */
    public boolean m_90862_() {
        return key == GLFW.GLFW_KEY_UNKNOWN;
    }

    /** True when this key event is the bound key (keys are matched by code, not scan code). */
    public boolean m_90832_(int keyCode, int scanCode) {
        return key != GLFW.GLFW_KEY_UNKNOWN && keyCode == key;
    }

    /** The bound key's name: the character for a printable key, else its code. */
    public Component m_90863_() {
        return Component.m_237113_(key > 32 && key < 127 ? String.valueOf((char) key) : "key " + key);
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public KeyConflictContext getKeyConflictContext() {
        return context;
    }
}
