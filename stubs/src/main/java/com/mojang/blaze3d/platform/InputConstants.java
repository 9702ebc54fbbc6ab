// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    /** The kind of input a key code belongs to; key mappings here are keyboard keys. */
    public enum Type {
        /**
         * Brigadier's real enum also has SCANCODE and MOUSE.
         */
        KEYSYM
    }
}
