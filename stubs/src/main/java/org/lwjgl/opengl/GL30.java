// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package org.lwjgl.opengl;

/** The stand-in draws no pixels, so there is no GL context: the GL call the mod makes does nothing. */
public final class GL30 {
    private GL30() {
    }

    public static void glGenerateMipmap(int target) {
    }
}
