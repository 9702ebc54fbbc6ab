// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure;

/** Whether a chunk holds a structure's start. */
public enum StructureCheckResult {
    /**
     * Lacks the real CHUNK_LOAD_NEEDED.
     */
    START_PRESENT,
    START_NOT_PRESENT
}
