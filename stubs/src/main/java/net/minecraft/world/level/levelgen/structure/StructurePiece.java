// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure;

/** One piece of a structure. */
public class StructurePiece {
    private final BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** getBoundingBox. */
    public BoundingBox m_73547_() {
        return boundingBox;
    }
}
