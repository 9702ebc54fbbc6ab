// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client;

/** Keyboard input; here only the system clipboard, kept in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public void m_90911_(String text) {
        clipboard = text;
    }

    /** Host side: what was last copied. */
    public String clipboard() {
        return clipboard;
    }
}
