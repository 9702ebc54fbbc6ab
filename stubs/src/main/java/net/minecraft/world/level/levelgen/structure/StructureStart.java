// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

/** A placed structure. The stand-in places none, so the only start is the invalid one, without pieces. */
public class StructureStart {
    /** The start returned where there is none. */
    public static final StructureStart INVALID_START = new StructureStart();

    private StructureStart() {
    }

    /** getBoundingBox: the box around all pieces. */
    public BoundingBox m_73601_() {
        throw new IllegalStateException("Invalid structure start has no bounds");
    }

    /** getPieces. */
    public List<StructurePiece> m_73602_() {
        return List.of();
    }

    /** isValid. */
    public boolean m_73603_() {
        return false;
    }
}
