// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

/** A texture known to the texture manager: an id; no GL upload and no filtering. */
public class AbstractTexture {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * A counter from 1 stands in for the texture name that the real class gets from OpenGL on
     * first use.
     */
    private final int id = NEXT_ID.getAndIncrement();

    public int m_117963_() {
        return id;
    }

    /** Sets the texture's filtering: nothing is drawn, so nothing changes. */
    public void setBlurMipmap(boolean blur, boolean mipmap) {
    }

    public void restoreLastBlurMipmap() {
    }
}
