// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structure starts of a level. No world generation, and the host places none: there are none. */
public class StructureManager {
    /** checkStructurePresence. */
    public StructureCheckResult m_220473_(ChunkPos chunk, Structure structure, boolean skipKnownStructures) {
        return StructureCheckResult.START_NOT_PRESENT;
    }

    /** getStartForStructure: none. */
    public StructureStart m_220512_(SectionPos section, Structure structure, ChunkAccess chunk) {
        return null;
    }

    /** getStructureAt: none, so the invalid start. */
    public StructureStart m_220524_(BlockPos pos, Structure structure) {
        return StructureStart.INVALID_START;
    }
}
