// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.level;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** The level's chunk source: its generator and structure state (no generation takes place). */
public class ServerChunkCache {
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState structureState;

    public ServerChunkCache(ServerLevel level) {
        this.generator = new ChunkGenerator(new BiomeSource(level::biomesInUse));
        // This uses seed 0, where Minecraft builds the state from the level's seed.
        this.structureState = new ChunkGeneratorStructureState(level.m_215010_(), 0L);
    }

    /** getGenerator. */
    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** getGeneratorState. */
    public ChunkGeneratorStructureState m_255415_() {
        return structureState;
    }
}
