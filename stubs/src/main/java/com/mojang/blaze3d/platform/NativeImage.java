// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.blaze3d.platform;

/** An image of a texture; the stand-in draws no textures, so its pixels are not kept. */
public class NativeImage {
    public NativeImage(int width, int height, boolean useCalloc) {
    }

    /** Sets one pixel. */
    public void m_84988_(int x, int y, int abgr) {
    }
}
