// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client;

/** How the player last moved the focus: with the mouse or the keyboard. */
public enum InputType {
    MOUSE,
    /**
     * Minecraft has arrow and tab keyboard kinds instead, and NONE.
     */
    KEYBOARD;

    public boolean m_264505_() {
        return this == KEYBOARD;
    }
}
