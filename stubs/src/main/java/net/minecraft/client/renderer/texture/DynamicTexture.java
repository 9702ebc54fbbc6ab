// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture whose pixels the caller fills in memory. */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    /**
     * The real constructor also uploads the pixels at once; nothing is uploaded here.
     */
    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage m_117991_() {
        return pixels;
    }

    /** Sends the pixels to the GPU; there is none here. */
    public void m_117985_() {
    }
}
