// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;

/** A 16x16x16 section position; the stand-in's structure lookups go by chunk and do not read it. */
public class SectionPos {
    private SectionPos() {
    }

    /** blockToSectionCoord. */
    public static int m_123171_(int block) {
        return block >> 4;
    }

    /** The lowest section of the chunk. */
    public static SectionPos m_175562_(ChunkAccess chunk) {
        // Carries no coordinates, unlike the game's, which names the chunk's lowest section.
        return new SectionPos();
    }
}
