// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

/** A texture known to the texture manager: an id and its blur and mipmap flags; no GL upload. */
public class AbstractTexture {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private boolean blur;
    private boolean mipmap;
    private boolean lastBlur;
    private boolean lastMipmap;

    public int m_117963_() {
        return id;
    }

    public void setBlurMipmap(boolean blur, boolean mipmap) {
        lastBlur = this.blur;
        lastMipmap = this.mipmap;
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public void restoreLastBlurMipmap() {
        blur = lastBlur;
        mipmap = lastMipmap;
    }
}
