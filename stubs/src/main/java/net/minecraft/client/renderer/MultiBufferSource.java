// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.renderer;

/** Where vertices would be written; nothing is drawn in the stand-in. */
public interface MultiBufferSource {
    /** The buffers of one frame. */
    class BufferSource implements MultiBufferSource {
    }
}
