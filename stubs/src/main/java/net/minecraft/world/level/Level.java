// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A dimension: its key, side, registries, time and weather. It holds no blocks, so rays miss and
 * chunks are empty views.
 */
public class Level {
    /** Height range of every stand-in level. */
    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int HEIGHT = 384;

    /** isClientSide. */
    public final boolean f_46443_;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final WorldBorder border = new WorldBorder();
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.f_46443_ = clientSide;
    }

    /** dimension. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** registryAccess. */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** getGameTime: ticks since the level started. */
    public long m_46467_() {
        return gameTime;
    }

    /** getDayTime: time of day, advancing with each tick. */
    public long m_46468_() {
        return dayTime;
    }

    /** isRaining. */
    public boolean m_46471_() {
        return raining;
    }

    /** isThundering. */
    public boolean m_46470_() {
        return thundering;
    }

    /** getWorldBorder. */
    public WorldBorder m_6857_() {
        return border;
    }

    /** getMinBuildHeight. */
    public int m_141937_() {
        // The range is fixed at -64 and 384 for every dimension here; the real level takes it from
        // the dimension type, so the nether gives 0 and 256 there.
        return MIN_BUILD_HEIGHT;
    }

    /** getMaxBuildHeight (exclusive). */
    public int m_151558_() {
        return MIN_BUILD_HEIGHT + HEIGHT;
    }

    /** getHeight. */
    public int m_141928_() {
        return HEIGHT;
    }

    /** clip: there are no blocks, so every ray misses at its end. */
    public BlockHitResult m_45547_(ClipContext context) {
        return BlockHitResult.miss(context.getTo());
    }

    /** getChunkAt. */
    public LevelChunk m_46745_(BlockPos pos) {
        // A new empty chunk is made on every call; the real level returns its loaded chunk.
        return new LevelChunk(new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    /** getChunk at chunk coordinates. */
    public ChunkAccess m_46819_(int chunkX, int chunkZ, ChunkStatus status) {
        return new LevelChunk(new ChunkPos(chunkX, chunkZ));
    }

    /** Host side: advances game time and day time by one tick. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    /** Host side: the game time a loaded level goes on from. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** Host side. */
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Host side: rain, and thunder (which implies rain). */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }
}
