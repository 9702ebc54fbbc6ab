// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure;

/** One piece of a structure; the stand-in makes none. */
public abstract class StructurePiece {
    /** getBoundingBox. */
    public abstract BoundingBox m_73547_();
}
