// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.PackTags;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * The server of one world folder: its levels, players, data packs and the registries of biomes,
 * structures and POI types. Work handed to execute is queued and runs when the host calls
 * runAllTasks; the thread that created the server is its thread.
 */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    /** The vanilla ids the stand-in registries start with. */
    private static final List<String> BIOMES = List.of("plains", "forest", "desert", "taiga", "jungle", "savanna",
            "swamp", "ocean", "river", "beach", "snowy_plains", "nether_wastes", "the_end");
    private static final List<String> STRUCTURES = List.of("village_plains", "village_desert", "stronghold",
            "mineshaft", "desert_pyramid", "fortress");

    private final Path worldPath;
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final PackRepository packRepository = new PackRepository();
    private final ServerFunctionManager functionManager = new ServerFunctionManager(this);
    private final ServerAdvancementManager advancementManager = new ServerAdvancementManager();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Commands commands = new Commands();
    private MultiPackResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, List.of());
    private volatile boolean running = true;

    /** A server whose world folder is worldPath; its datapacks folder is a pack source. */
    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        // Only the fixed ids above are registered here, where Minecraft fills its biome, structure
        // and POI registries from built-in and data pack content.
        Registry<Biome> biomes = registryAccess.add(new Registry<>(Registries.f_256952_));
        BIOMES.forEach(id -> biomes.register(ResourceLocation.fromNamespaceAndPath("minecraft", id), new Biome()));
        Registry<Structure> structures = registryAccess.add(new Registry<>(Registries.f_256944_));
        STRUCTURES.forEach(id -> structures.register(ResourceLocation.fromNamespaceAndPath("minecraft", id), new Structure()));
        registryAccess.add(new Registry<PoiType>(Registries.f_256805_))
                .register(ResourceLocation.fromNamespaceAndPath("minecraft", "home"), new PoiType());
        packRepository.addSource(new FolderRepositorySource(m_129843_(LevelResource.f_78180_), PackType.SERVER_DATA));
    }

    /** A file or folder in the world folder. */
    public Path m_129843_(LevelResource resource) {
        return worldPath.resolve(resource.getId());
    }

    /** Host side: adds a level (the first added, or minecraft:overworld, is the overworld). */
    public ServerLevel addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
        return level;
    }

    /** overworld. */
    public ServerLevel m_129783_() {
        // With no minecraft:overworld this falls back to the first level added, or null when there
        // are none; Minecraft looks up only the overworld key.
        return levels.values().stream()
                .filter(level -> level.m_46472_().m_135782_().toString().equals("minecraft:overworld"))
                .findFirst().orElseGet(() -> levels.values().stream().findFirst().orElse(null));
    }

    /** getLevel by dimension key, or null. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getAllLevels. */
    public Iterable<ServerLevel> m_129785_() {
        // This gives a copy, unlike Minecraft, which hands out the live values of its level map.
        return List.copyOf(levels.values());
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** registryAccess. */
    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    /** getPackRepository. */
    public PackRepository m_129891_() {
        return packRepository;
    }

    /** getResourceManager: the data of the packs selected at the last reload. */
    public ResourceManager m_177941_() {
        return resourceManager;
    }

    /** getFunctions. */
    public ServerFunctionManager m_129890_() {
        return functionManager;
    }

    /** getAdvancements. */
    public ServerAdvancementManager m_129889_() {
        return advancementManager;
    }

    /** getCommands. */
    public Commands m_129892_() {
        return commands;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    /** isRunning. */
    public boolean m_130010_() {
        return running;
    }

    /** isSameThread: whether the caller is on the server thread. */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues work for the server thread; it runs at the next runAllTasks. */
    @Override
    public void execute(Runnable task) {
        // This always queues, even on the server thread. Minecraft runs the task at once when
        // called on the server thread or after the server has stopped, and queues it only from
        // other threads.
        tasks.add(task);
    }

    /** Host side: runs the queued work, including work queued meanwhile; whether there was any. */
    public boolean runAllTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("A task queued on the server threw", e);
            }
        }
        return ran;
    }

    /**
     * reloadResources: selects the given packs, reads their data, asks for the reload listeners
     * (AddReloadListenerEvent), loads tags, functions and advancements, runs each listener, then posts
     * OnDatapackSyncEvent for all players. It runs at once on the calling thread; the future is
     * done when it returns, failed if a step threw (the old data then stays).
     */
    public CompletableFuture<Void> m_129861_(Collection<String> selectedIds) {
        // Unlike this, Minecraft's reload reads the packs on worker threads and completes its
        // future later, on the server thread.
        try {
            packRepository.setSelected(selectedIds);
            MultiPackResourceManager next = new MultiPackResourceManager(PackType.SERVER_DATA,
                    packRepository.openAllSelected());
            AddReloadListenerEvent event = new AddReloadListenerEvent();
            MinecraftForge.EVENT_BUS.post(event);
            PackTags.reload(next);
            functionManager.reload(next);
            advancementManager.reload(next);
            for (SimpleJsonResourceReloadListener listener : event.getListeners()) {
                listener.reload(next);
            }
            MultiPackResourceManager previous = resourceManager;
            resourceManager = next;
            previous.close();
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            LOGGER.error("The data pack reload broke off", e);
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Host side: saves the levels' data, stops, and posts ServerStoppedEvent. */
    public void stop() {
        runAllTasks();
        saveAll();
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    /** Host side: writes the dirty saved data of every level, and the levels' times and entities to level.dat. */
    public void saveAll() {
        CompoundTag saved = new CompoundTag();
        levels.values().forEach(level -> {
            level.m_8895_().save();
            saved.m_128365_(level.m_46472_().m_135782_().toString(), level.save());
        });
        CompoundTag root = new CompoundTag();
        root.m_128365_("Levels", saved);
        try {
            Files.createDirectories(worldPath);
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(worldPath.resolve("level.dat")))) {
                NbtIo.write(root, out);
            }
        } catch (IOException e) {
            LOGGER.error("Could not save the levels of {}", worldPath, e);
        }
    }

    /** Host side: loads the times and entities that level.dat holds, making the levels it names that are missing. */
    public void loadLevels() {
        Path file = worldPath.resolve("level.dat");
        if (!Files.isRegularFile(file)) return;
        CompoundTag saved;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            saved = NbtIo.read(in).m_128469_("Levels");
        } catch (IOException e) {
            LOGGER.error("Could not load the levels of {}", worldPath, e);
            return;
        }
        for (String dimension : saved.m_128431_()) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimension));
            ServerLevel level = levels.containsKey(key) ? levels.get(key) : addLevel(new ServerLevel(this, key));
            level.load(saved.m_128469_(dimension));
        }
    }
}
