// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure.placement;

/** Starts at fixed chunks, listed by ChunkGeneratorStructureState. */
public class ConcentricRingsStructurePlacement extends StructurePlacement {
}
