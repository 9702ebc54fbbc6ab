// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.blaze3d.platform;

/** Raw GL state calls; the stand-in has no GL context, so they do nothing. */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _texParameter(int target, int name, int value) {
    }
}
