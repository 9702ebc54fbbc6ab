// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client;

/** Keyboard input; here only the system clipboard, which nothing reads back. */
public class KeyboardHandler {
    /** Copies the text to the system clipboard: there is none here. */
    public void m_90911_(String text) {
    }
}
