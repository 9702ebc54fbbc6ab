// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** A placed structure: its type, start chunk and pieces. A start without pieces is invalid. */
public class StructureStart {
    /** The start returned where there is none. */
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    /** getBoundingBox: the box around all pieces. */
    public BoundingBox m_73601_() {
        return pieces.stream().map(StructurePiece::m_73547_).reduce(BoundingBox::union)
                .orElseThrow(() -> new IllegalStateException("A start without pieces has no box"));
    }

    /** getPieces. */
    public List<StructurePiece> m_73602_() {
        return pieces;
    }

    /** isValid. */
    public boolean m_73603_() {
        return !pieces.isEmpty();
    }
}
