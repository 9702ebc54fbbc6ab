// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A dimension on the server: its entities, biomes (one for the level, plus areas the host set),
 * placed structures and saved data. Its times and its entities other than players are saved
 * when the server stops and loaded when it starts.
 */
public class ServerLevel extends Level {
    private static final ResourceLocation DEFAULT_BIOME = ResourceLocation.fromNamespaceAndPath("minecraft", "plains");

    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final StructureManager structureManager = new StructureManager(this);
    private final PoiManager poiManager = new PoiManager();
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final List<Map.Entry<BoundingBox, Holder<Biome>>> biomeAreas = new ArrayList<>();
    private Holder<Biome> biome;

    /** A level of the server; the host then adds it with MinecraftServer.addLevel. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.m_206579_(), false);
        this.server = server;
        ResourceLocation id = dimension.m_135782_();
        this.dataStorage = new DimensionDataStorage(id.equals(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"))
                ? server.m_129843_(new LevelResource("data"))
                : server.m_129843_(new LevelResource("dimensions")).resolve(id.m_135827_()).resolve(id.m_135815_()).resolve("data"));
        this.biome = biome(DEFAULT_BIOME);
        this.chunkSource = new ServerChunkCache(this);
    }

    /** getServer. */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getDataStorage. */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getScoreboard: the server's. */
    public ServerScoreboard m_6188_() {
        return server.getScoreboard();
    }

    /** getChunkSource. */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** structureManager. */
    public StructureManager m_215010_() {
        return structureManager;
    }

    /** getPoiManager. */
    public PoiManager m_8904_() {
        return poiManager;
    }

    /** getAllEntities: the entities in the level that are not removed. */
    public Iterable<Entity> m_8583_() {
        return entities.values().stream().filter(entity -> !entity.m_213877_()).toList();
    }

    /** getEntity by UUID, or null. */
    public Entity m_8791_(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    /**
     * Host side: adds an entity (EntityJoinLevelEvent is posted first; a cancelled event keeps it
     * out). Returns whether it was added.
     */
    public boolean addFreshEntity(Entity entity) {
        return add(entity, false);
    }

    private boolean add(Entity entity, boolean loaded) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loaded))) return false;
        // An entity whose UUID is already in the level replaces the old one here. Minecraft
        // refuses the new entity and logs a warning.
        entities.put(entity.m_20148_(), entity);
        entity.onAddedToWorld();
        return true;
    }

    /** Host side: the game and day time, and each entity but players with its type id ("id") and saved data. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Time", m_46467_());
        tag.m_128356_("DayTime", m_46468_());
        ListTag list = new ListTag();
        for (Entity entity : m_8583_()) {
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (entity instanceof Player || type == null) continue;
            CompoundTag saved = entity.saveWithoutId(new CompoundTag());
            saved.m_128359_("id", type.toString());
            list.add(saved);
        }
        tag.m_128365_("Entities", list);
        return tag;
    }

    /** Host side: restores what save wrote; the entities join as loaded from disk, in their saved order. */
    public void load(CompoundTag tag) {
        setGameTime(tag.m_128454_("Time"));
        setDayTime(tag.m_128454_("DayTime"));
        for (Tag each : tag.m_128437_("Entities", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) each;
            ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
            EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
            Entity entity = type == null ? null : type.m_20615_(this);
            if (entity == null) continue;
            entity.load(saved);
            add(entity, true);
        }
    }

    /** Host side: takes an entity out of this level (such as when it changes dimension). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_20148_()) != null) entity.onRemovedFromWorld();
    }

    /** getBiome: the last area set over pos, else the level's biome. */
    public Holder<Biome> m_204166_(BlockPos pos) {
        for (int index = biomeAreas.size() - 1; index >= 0; index--) {
            if (biomeAreas.get(index).getKey().isInside(pos)) return biomeAreas.get(index).getValue();
        }
        return biome;
    }

    /** getNoiseBiome: the biome at quart coordinates (blocks / 4). */
    public Holder<Biome> m_203675_(int quartX, int quartY, int quartZ) {
        return m_204166_(new BlockPos(quartX << 2, quartY << 2, quartZ << 2));
    }

    /** Host side: the biome of an area. */
    public void setBiome(BoundingBox area, ResourceLocation id) {
        biomeAreas.add(Map.entry(area, biome(id)));
    }

    /** The biomes this level has: its own and its areas'. */
    public Set<Holder<Biome>> biomesInUse() {
        Set<Holder<Biome>> result = new LinkedHashSet<>();
        result.add(biome);
        biomeAreas.forEach(area -> result.add(area.getValue()));
        return result;
    }

    private Holder<Biome> biome(ResourceLocation id) {
        return m_9598_().m_6632_(Registries.f_256952_)
                .flatMap(registry -> registry.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, id)))
                .orElseThrow(() -> new IllegalArgumentException("Unknown biome: " + id));
    }

    /** Host side: one tick of the level (its time). */
    public void tick() {
        // Only the time advances here. Minecraft's level tick also runs weather, chunks, block
        // ticks and entity ticks.
        tickTime();
    }
}
