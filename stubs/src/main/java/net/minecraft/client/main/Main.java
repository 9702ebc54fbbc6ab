// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.EventBusSubscribers;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The launcher: does the host's part of starting single player with the mod (client and server in
 * one JVM) and then plays one player from text lines. {@link #start} loads the mod (once per JVM),
 * starts the server of {@code <gameDir>/world} and logs the player in; {@link #run} handles one
 * line and returns what the player would see. {@link #main} wraps that over stdin and stdout.
 */
public final class Main {
    private static final String HELP = String.join("\n",
            "/<command>                run a command as the player",
            "tick [n]                  n game ticks (server, players, client)",
            "wait MS                   real time passing: a tick and a frame every 50 ms",
            "screen                    the open screen's drawn text (x,y: text)",
            "click X Y | key NAME|CODE | type TEXT   input to the open screen (key with none: key mappings)",
            "give ITEM [n] | hold ITEM | use | craft ITEM [n] | break BLOCK | place BLOCK",
            "spawn ENTITY | interact N | kill N      entities by the index spawn printed",
            "move X Y Z [dimension] [biome] | sneak [on|off] | time T | weather clear|rain|thunder",
            "structure ID | advancement ID           place a structure around the player | grant an advancement",
            "score OBJECTIVE VALUE                    set the player's score (the objective is made when new)",
            "kill N with a bow, crossbow or trident held: the projectile it launches kills",
            "die                       the player dies and respawns (a new player at the world spawn)",
            "complete TEXT             completions of a partly typed command, as Tab in the chat box",
            "smelt ITEM [n] | drop ITEM [n] | open | close   take from a furnace | from the inventory | a chest placed here",
            "gamemode survival|creative|adventure|spectator   in creative, the creative tabs print: title, icon, items",
            "relog | quit",
            "join NAME [LEVEL] | leave NAME          another player (another client) logs in | out; lines it is sent show [NAME]");
    /** Vanilla blocks whose items exist (Items), registered by the host for break and place. */
    private static final List<String> BLOCKS = List.of("stone", "oak_log", "torch", "chest", "red_bed");

    private static boolean loaded;
    private static final List<Consumer<Consumer<Pack>>> DATA_SOURCES = new ArrayList<>();
    private static final List<Consumer<Consumer<Pack>>> CLIENT_SOURCES = new ArrayList<>();
    private static RegisterClientReloadListenersEvent reloadListeners;
    private static Main current;

    private final String name;
    private final int permission;
    private final MinecraftServer server;
    private final Minecraft minecraft = Minecraft.m_91087_();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Toast, String> toastTexts = new IdentityHashMap<>();
    /** Where chests were placed with the place line (their contents are empty: no line fills them). */
    private final Set<BlockPos> chests = new java.util.HashSet<>();
    private ServerPlayer player;
    /** The other players on the server, each with its own (remote) client, by name. */
    private final Map<String, ServerPlayer> others = new java.util.LinkedHashMap<>();
    private LocalPlayer localPlayer;
    private Screen lastScreen;
    private List<String> lastHud = List.of();
    private long clientTicks;
    private int lastChatY = -1;
    private double mouseX = -1;
    private double mouseY = -1;
    private boolean running = true;
    private String startOutput = "";

    private Main(Path gameDir, String name, int permission) {
        this.name = name;
        this.permission = permission;
        this.server = new MinecraftServer(gameDir.resolve("world"));
    }

    // Start

    /**
     * Loads the mod (first call in this JVM only) and the client's resources, starts the server of
     * gameDir/world and logs in one player with that name and permission level. A game still
     * running is quit first.
     */
    public static synchronized Main start(Path gameDir, String name, int permission) {
        if (current != null && current.running) current.run("quit");
        FMLPaths.setGameDir(gameDir);
        Main game = new Main(FMLPaths.GAMEDIR.get(), name, permission);
        current = game;
        game.startOutput = game.capture(() -> {
            load();
            // The configs are bound to the files of this game directory, as a game started there would.
            for (ModConfig config : FMLJavaModLoadingContext.get().getConfigs()) {
                config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
            }
            clientResources();
            game.startServer();
            game.login();
        });
        return game;
    }

    /** The mod is constructed and its mod-bus events posted in the game's order. */
    private static void load() {
        if (loaded) return;
        loaded = true;
        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft minecraft = Minecraft.m_91087_();
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.get();
        new ShelsQuestBook(context);
        EventBusSubscribers.inject(ShelsQuestBook.MOD_ID, ShelsQuestBook.class.getPackageName());
        for (ModConfig config : context.getConfigs()) {
            config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
        }
        IEventBus modBus = context.getModEventBus();
        vanillaEntries();
        modBus.post(new RegisterEvent());
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        modBus.post(common);
        common.runEnqueuedWork();
        FMLClientSetupEvent client = new FMLClientSetupEvent();
        modBus.post(client);
        client.runEnqueuedWork();
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        modBus.post(attributes);
        attributes.getAttributes().forEach(DefaultAttributes::put);
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterKeyMappingsEvent(minecraft.f_91066_));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterGuiOverlaysEvent(ShelsQuestBook.MOD_ID, minecraft.gui.overlays()));
        reloadListeners = new RegisterClientReloadListenersEvent();
        modBus.post(reloadListeners);
        AddPackFindersEvent data = new AddPackFindersEvent(PackType.SERVER_DATA);
        modBus.post(data);
        DATA_SOURCES.add(modResources(PackType.SERVER_DATA));
        DATA_SOURCES.addAll(data.getSources());
        AddPackFindersEvent assets = new AddPackFindersEvent(PackType.CLIENT_RESOURCES);
        modBus.post(assets);
        CLIENT_SOURCES.add(modResources(PackType.CLIENT_RESOURCES));
        CLIENT_SOURCES.addAll(assets.getSources());
    }

    /** The client's resources load at each start: the mod's assets, then the packs found in this game directory. */
    private static void clientResources() {
        Minecraft minecraft = Minecraft.m_91087_();
        PackRepository clientPacks = new PackRepository();
        CLIENT_SOURCES.forEach(clientPacks::addSource);
        clientPacks.m_10506_();
        clientPacks.setSelected(clientPacks.getAvailableIds());
        minecraft.resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, clientPacks.openAllSelected());
        Language.reload(((MultiPackResourceManager) minecraft.resourceManager).packs());
        reloadListeners.listeners().forEach(listener -> listener.m_6213_(minecraft.resourceManager));
        minecraft.runTasks();
    }

    /** The vanilla entries load with their classes; the host adds the blocks of its block items. */
    private static void vanillaEntries() {
        for (String type : List.of("net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType",
                "net.minecraft.stats.Stats", "net.minecraft.world.entity.ai.attributes.Attributes",
                "net.minecraft.sounds.SoundEvents")) {
            try {
                Class.forName(type, true, Main.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String block : BLOCKS) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", block);
            if (!ForgeRegistries.BLOCKS.containsKey(id)) ForgeRegistries.BLOCKS.register(id, new Block());
        }
    }

    /** The mod's own resources (the class-path folder holding META-INF/mods.toml), when it has a pack.mcmeta. */
    private static Consumer<Consumer<Pack>> modResources(PackType type) {
        return output -> {
            URL url = ShelsQuestBook.class.getClassLoader().getResource("META-INF/mods.toml");
            if (url == null || !url.getProtocol().equals("file")) return;
            Path root;
            try {
                root = Path.of(url.toURI()).getParent().getParent();
            } catch (URISyntaxException e) {
                return;
            }
            if (!Files.isRegularFile(root.resolve("pack.mcmeta"))) return;
            Pack pack = Pack.m_245429_("mod_resources", Component.m_237113_("Mod resources"), true,
                    id -> new PathPackResources(id, root, true), type, Pack.Position.BOTTOM, PackSource.f_10530_);
            if (pack != null) output.accept(pack);
        };
    }

    /** Levels, packs found, the data reload (with AddReloadListenerEvent), commands, and the saved levels. */
    private void startServer() {
        try {
            Files.createDirectories(server.m_129843_(LevelResource.f_78180_));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String dimension : List.of("overworld", "the_nether", "the_end")) level(dimension);
        DATA_SOURCES.forEach(server.m_129891_()::addSource);
        server.m_129891_().m_10506_();
        server.m_129861_(server.m_129891_().getAvailableIds()).join();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        System.out.println("[launcher] packs: " + String.join(", ", server.m_129891_().m_10523_()));
        // The entities saved when the game last stopped are listed for interact and kill again.
        server.loadLevels();
        for (ServerLevel each : server.m_129785_()) {
            for (Entity entity : each.m_8583_()) {
                entities.add(entity);
                System.out.println("[launcher] loaded " + (entities.size() - 1) + ": " + entity.m_7755_().getString());
            }
        }
    }

    /** The level of that dimension ("the_nether" or "ns:id"), made on first use. */
    private ServerLevel level(String dimension) {
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimension));
        ServerLevel level = server.m_129880_(key);
        if (level == null) {
            level = server.addLevel(new ServerLevel(server, key));
            if (minecraft.connection != null) minecraft.connection.m_105151_().add(key);
        }
        return level;
    }

    /** The player joins (saved data loaded if any) and the client enters the world. */
    private void login() {
        player = enter(name, permission, SimpleChannel::setLocalPlayer);
        ServerLevel level = player.m_284548_();
        GameProfile profile = player.m_36316_();

        Set<ResourceKey<Level>> dimensions = new java.util.LinkedHashSet<>();
        server.m_129785_().forEach(each -> dimensions.add(each.m_46472_()));
        minecraft.connection = new ClientPacketListener(dimensions);
        ClientLevel clientLevel = new ClientLevel(level);
        localPlayer = new LocalPlayer(clientLevel, profile);
        localPlayer.copyFrom(player);
        minecraft.setPlayer(localPlayer, clientLevel);

        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        System.out.println("[launcher] " + name + " joined (permission level " + permission + ")");
    }

    /**
     * A player of that name joins the server at that permission level (its saved data loaded if any),
     * connected by connect, as the server does for every client that logs in.
     */
    private ServerPlayer enter(String who, int permission, Consumer<ServerPlayer> connect) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + who).getBytes(StandardCharsets.UTF_8));
        CompoundTag saved = readPlayer(id);
        ServerLevel at = level(saved != null && saved.m_128441_("Dimension") ? saved.m_128461_("Dimension") : "overworld");
        ServerPlayer joined = new ServerPlayer(server, at, new GameProfile(id, who));
        joined.setPermissionLevel(permission);
        if (saved != null) joined.load(saved);
        else joined.m_6034_(0.5, 64, 0.5);
        connect.accept(joined);
        server.m_6846_().add(joined);
        at.addFreshEntity(joined);
        return joined;
    }

    /** The player leaves the server: logged out, saved and removed. */
    private void exit(ServerPlayer gone) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(gone));
        CompoundTag saved = gone.saveWithoutId(new CompoundTag());
        saved.m_128359_("Dimension", gone.m_9236_().m_46472_().m_135782_().toString());
        writePlayer(gone.m_20148_(), saved);
        gone.disconnect();
        gone.m_284548_().removeEntity(gone);
        server.m_6846_().remove(gone);
        gone.m_146870_();
    }

    private void logout() {
        exit(player);
        SimpleChannel.setLocalPlayer(null);

        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.m_91152_(null);
        minecraft.setPlayer(null, null);
        minecraft.connection = null;
        System.out.println("[launcher] " + name + " left");
    }

    /**
     * Another player joins from its own client: its connection is a remote one, so what the mod
     * sends it (chat, action bar, packets) is printed under its name, not shown on this client.
     */
    private void join(String other, int permission) {
        if (other.equals(name) || others.containsKey(other)) {
            System.out.println("[launcher] " + other + " is on the server already");
            return;
        }
        ServerPlayer joined = enter(other, permission, each -> each.f_8906_ = new ServerGamePacketListenerImpl(other));
        others.put(other, joined);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), joined));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        System.out.println("[launcher] " + other + " joined (permission level " + permission + ")");
    }

    /** The other player leaves: logged out, saved and removed, as the local player's logout does. */
    private void leave(String other) {
        ServerPlayer gone = others.remove(other);
        if (gone == null) {
            System.out.println("[launcher] " + other + " is not on the server (join logs another player in)");
            return;
        }
        exit(gone);
        System.out.println("[launcher] " + other + " left");
    }

    private Path playerFile(UUID id) {
        return server.m_129843_(new LevelResource("playerdata")).resolve(id + ".dat");
    }

    private CompoundTag readPlayer(UUID id) {
        Path file = playerFile(id);
        if (!Files.isRegularFile(file)) return null;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            return NbtIo.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writePlayer(UUID id, CompoundTag tag) {
        Path file = playerFile(id);
        try {
            Files.createDirectories(file.getParent());
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
                NbtIo.write(tag, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The API

    /** What was printed while starting (packs, the join, messages sent on login). */
    public String startOutput() {
        return startOutput;
    }

    /** Handles one line and returns what the player would see (and the launcher's notes). */
    public String run(String line) {
        if (!running) return "[launcher] stopped\n";
        // A completion keeps its trailing space: "complete /cmd " asks for the next word.
        return capture(() -> handle(line.startsWith("complete ") ? line : line.strip()));
    }

    public boolean running() {
        return running;
    }

    /** Runs the action with System.out recorded, then shows what changed; returns the record. */
    private String capture(Runnable action) {
        PrintStream previous = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
            if (running && player != null) afterLine();
        } catch (RuntimeException | Error e) {
            System.out.println("[error] " + e + (e.getStackTrace().length > 0 ? " at " + e.getStackTrace()[0] : ""));
            e.printStackTrace();
        } finally {
            System.out.flush();
            System.setOut(previous);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private void handle(String line) {
        if (line.startsWith("/")) {
            server.m_129892_().performPrefixedCommand(player.m_20203_(), line);
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "help" -> System.out.println(HELP);
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "wait" -> waitFor(Long.parseLong(words[1]));
            case "screen" -> printScreen();
            case "click" -> click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "key" -> key(words[1]);
            case "type" -> type(line.substring(Math.min(line.length(), 5)));
            case "give" -> give(item(words[1]), count(words));
            case "hold" -> hold(item(words[1]));
            case "use" -> use();
            case "craft" -> craft(item(words[1]), count(words));
            case "break" -> breakBlock(block(words[1]));
            case "place" -> place(block(words[1]));
            case "spawn" -> spawn(words[1]);
            case "interact" -> interact(entity(words[1]));
            case "kill" -> kill(entity(words[1]));
            case "move" -> move(words);
            case "structure" -> structure(ResourceLocation.parse(words[1]));
            case "advancement" -> advancement(ResourceLocation.parse(words[1]));
            case "score" -> server.getScoreboard().setScore(player.m_6302_(), words[1], Integer.parseInt(words[2]));
            case "sneak" -> player.setShiftKeyDown(words.length > 1 ? words[1].equals("on") : !player.m_6144_());
            case "time" -> server.m_129785_().forEach(level -> level.setDayTime(Long.parseLong(words[1])));
            case "weather" -> server.m_129785_().forEach(level ->
                    level.setWeather(!words[1].equals("clear"), words[1].equals("thunder")));
            case "gamemode" -> gameMode(GameType.valueOf(words[1].toUpperCase()));
            case "die" -> die();
            case "complete" -> complete(line.substring(Math.min(line.length(), 9)));
            case "smelt" -> smelt(item(words[1]), count(words));
            case "drop" -> drop(item(words[1]), count(words));
            case "open" -> openChest();
            case "close" -> closeContainer();
            case "relog" -> {
                logout();
                login();
            }
            case "join" -> join(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
            case "leave" -> leave(words[1]);
            case "quit" -> quit();
            default -> System.out.println("[launcher] unknown line: " + line + " (help lists the lines)");
        }
    }

    /**
     * Sets the player's game mode. In creative, the creative inventory is there: each registered tab
     * prints as it lists, its title, its icon and the items its generator gives.
     */
    private void gameMode(GameType mode) {
        player.f_8941_.changeGameModeForPlayer(mode);
        if (mode != GameType.CREATIVE) return;
        for (var entry : ForgeRegistries.registry(Registries.f_279569_).getEntries()) {
            CreativeModeTab tab = entry.getValue();
            System.out.println("[creative] " + tab.title().getString() + " (icon " + tab.icon().m_41720_() + "): "
                    + tab.displayItems().stream().map(Item::toString).collect(java.util.stream.Collectors.joining(", ")));
        }
    }

    /** As Tab in the chat box: the server lists the completions of the command typed so far. */
    private void complete(String typed) {
        String command = typed.startsWith("/") ? typed.substring(1) : typed;
        List<String> completions = server.m_129892_().m_82094_().complete(command, player.m_20203_());
        System.out.println("[complete] " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    // Ticks and frames

    /** n game ticks: the server tick (tasks, levels, entities, players) and the client tick. */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.runAllTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            for (ServerLevel level : server.m_129785_()) {
                level.tick();
                for (Entity entity : level.m_8583_()) if (!(entity instanceof ServerPlayer)) entity.tick();
            }
            for (ServerPlayer each : List.copyOf(server.m_6846_().m_11314_())) tickPlayer(each);
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));

            minecraft.runTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_();
            // Copied straight from the server's player; in the game the client learns the player's
            // state from the server's packets.
            localPlayer.copyFrom(player);
            tickPlayer(localPlayer);
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            clientTicks++;
        }
    }

    /** Real time passing as in the game: a tick and a frame every 50 ms (animations run on the clock). */
    private void waitFor(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            tick(1);
            frame();
        }
    }

    private static void tickPlayer(net.minecraft.world.entity.player.Player each) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, each));
        each.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, each));
    }

    /**
     * After each line: queued work and packets run, server and client in turn while either has
     * some (the replies the line caused), then a frame is drawn and what changed is printed.
     */
    private void afterLine() {
        boolean busy = true;
        for (int round = 0; busy && round < 16; round++) busy = server.runAllTasks() | minecraft.runTasks();
        if (localPlayer != null) localPlayer.copyFrom(player);
        if (minecraft.f_91080_ != lastScreen) {
            lastScreen = minecraft.f_91080_;
            System.out.println(lastScreen == null ? "[screen] closed" : "[screen] " + describe(lastScreen));
        }
        frame();
    }

    private static String describe(Screen screen) {
        return screen.getClass().getSimpleName() + " \"" + screen.m_96636_().getString() + "\"";
    }

    private GuiGraphics graphics() {
        return new GuiGraphics(minecraft, new MultiBufferSource.BufferSource());
    }

    /**
     * One frame: the client's queued work and packets, the world pass (for the view), the HUD,
     * the open screen and the toasts.
     */
    private void frame() {
        minecraft.runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        PoseStack view = new PoseStack();
        view.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(player.m_146909_())));
        view.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(player.m_146908_() + 180.0F)));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) width / height, 0.05F, 1024.0F);
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, view,
                projection, minecraft.f_91063_.m_109153_()));

        GuiGraphics hud = graphics();
        if (!minecraft.f_91066_.f_92062_) minecraft.gui.render(hud, 0.0F);
        if (minecraft.f_91080_ != null) minecraft.f_91080_.renderWithTooltip(graphics(), (int) mouseX, (int) mouseY, 0.0F);
        printToasts();
        printChatMove();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));

        List<String> lines = hud.drawnText().stream().map(GuiGraphics.DrawnText::text)
                .filter(text -> !text.isBlank()).toList();
        if (!lines.equals(lastHud)) {
            lastHud = lines;
            if (lines.isEmpty()) System.out.println("[hud] (empty)");
            lines.forEach(text -> System.out.println("[hud] " + text));
        }
    }

    /** Where the chat panel was drawn, printed when it moved since the last frame. */
    private void printChatMove() {
        int chatY = minecraft.gui.chatY();
        if (lastChatY >= 0 && chatY != lastChatY) System.out.println("[hud] chat at y=" + chatY);
        lastChatY = chatY;
    }

    /** Draws the toasts (a tick is 50 ms of their time); a toast's text is printed when it shows or changes. */
    private void printToasts() {
        List<Toast> shown = minecraft.m_91300_().toasts();
        GuiGraphics graphics = graphics();
        minecraft.m_91300_().render(graphics, clientTicks * 50L);
        int top = 0;
        for (Toast toast : shown) {
            int from = top;
            int to = top + toast.m_94899_();
            String text = graphics.drawnText().stream().filter(drawn -> drawn.y() >= from && drawn.y() < to)
                    .map(GuiGraphics.DrawnText::text).collect(java.util.stream.Collectors.joining(" | "));
            if (!text.equals(toastTexts.put(toast, text))) System.out.println("[toast] " + text);
            top = to;
        }
        List<Toast> remaining = minecraft.m_91300_().toasts();
        toastTexts.keySet().removeIf(toast -> remaining.stream().noneMatch(each -> each == toast));
    }

    // Screen input

    private void printScreen() {
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        GuiGraphics graphics = graphics();
        screen.renderWithTooltip(graphics, (int) mouseX, (int) mouseY, 0.0F);
        System.out.println("[screen] " + describe(screen) + " " + screen.f_96543_ + "x" + screen.f_96544_);
        for (GuiGraphics.DrawnText text : graphics.drawnText()) {
            System.out.println("  " + text.x() + "," + text.y() + ": " + text.text());
        }
    }

    private void click(double x, double y) {
        mouseX = x;
        mouseY = y;
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            System.out.println("[launcher] no screen is open");
            return;
        }
        screen.m_94757_(x, y);
        screen.m_6375_(x, y, 0);
        if (minecraft.f_91080_ == screen) screen.m_6348_(x, y, 0);
    }

    /**
     * A key: "J", "ESCAPE", "ctrl+A" or a GLFW code. With a screen open it gets the key; with none,
     * the key mappings bound to it (or named so) are pressed and a client tick handles them.
     */
    private void key(String spec) {
        int modifiers = 0;
        String key = spec;
        for (int plus; (plus = key.indexOf('+')) > 0 && plus < key.length() - 1; key = key.substring(plus + 1)) {
            modifiers |= switch (key.substring(0, plus).toLowerCase()) {
                case "shift" -> Keys.MOD_SHIFT;
                case "ctrl", "control" -> Keys.MOD_CONTROL;
                case "alt" -> Keys.MOD_ALT;
                default -> 0;
            };
        }
        int code = Keys.code(key);
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            if (code < 0) {
                System.out.println("[launcher] unknown key: " + key);
                return;
            }
            Screen.setHeldModifiers(modifiers);
            try {
                screen.m_7933_(code, 0, modifiers);
            } finally {
                Screen.setHeldModifiers(0);
            }
            return;
        }
        int pressed = minecraft.f_91066_.press(code >= 0 ? String.valueOf(code) : key);
        if (pressed == 0) System.out.println("[launcher] no key mapping for " + key);
        minecraft.runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void type(String text) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            System.out.println("[launcher] no screen is open");
            return;
        }
        text.chars().forEach(ch -> screen.m_5534_((char) ch, 0));
    }

    // World actions

    private static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(id));
        if (item == null || item == Items.f_41852_) throw new IllegalArgumentException("unknown item " + id);
        return item;
    }

    private static Block block(String id) {
        Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.parse(id));
        if (block == null) throw new IllegalArgumentException("unknown block " + id);
        return block;
    }

    private static int count(String[] words) {
        return words.length > 2 ? Integer.parseInt(words[2]) : 1;
    }

    private Entity entity(String index) {
        return entities.get(Integer.parseInt(index));
    }

    private void give(Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        player.m_150109_().m_36054_(stack);
        // The leftover is only reported; the game's /give drops what does not fit at the player's
        // feet.
        if (!stack.m_41619_()) System.out.println("[launcher] inventory full; " + stack + " left over");
    }

    /** Selects the hotbar slot holding the item, or puts one of it in the selected slot. */
    private void hold(Item item) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < Inventory.HOTBAR_SIZE; slot++) {
            if (inventory.m_8020_(slot).m_150930_(item)) {
                inventory.selected = slot;
                return;
            }
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    private void use() {
        for (InteractionHand hand : InteractionHand.values()) {
            PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
            // Only the event is posted: the held item's own use never runs, as it would in the
            // game when no listener cancels.
            if (MinecraftForge.EVENT_BUS.post(event)) {
                InteractionResult result = event.getCancellationResult();
                if (result != null && result.m_19077_()) return;
            }
        }
    }

    private void craft(Item item, int count) {
        ItemStack result = new ItemStack(item, count);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, result.m_41777_()));
        player.m_8951_().increment(Stats.ITEM_CRAFTED.m_12902_(item), count);
        player.m_150109_().m_36054_(result);
    }

    /** Breaks the block; unless cancelled, its item goes to the inventory (dropped and picked up). */
    private void breakBlock(Block block) {
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(new BlockState(block), player))) {
            System.out.println("[launcher] breaking was cancelled");
            return;
        }
        player.m_8951_().increment(Stats.BLOCK_MINED.m_12902_(block), 1);
        home(block, false);
        chest(block, false);
        // Any listed block yields its item whatever the held tool; in the game stone, for one,
        // drops nothing unless mined with a pickaxe.
        if (block.m_5456_() != null && player.f_8941_.m_9290_() != GameType.CREATIVE) {
            give(block.m_5456_(), 1);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player));
        }
    }

    /** A right click on a block, then the placement; a held stack of the block's item shrinks. */
    private void place(Block block) {
        PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND);
        if (MinecraftForge.EVENT_BUS.post(click)) return;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(new BlockState(block), player))) {
            System.out.println("[launcher] placing was cancelled");
            return;
        }
        home(block, true);
        chest(block, true);
        ItemStack held = player.m_21205_();
        // Placing needs no held item here; in the game the placed block comes from the held stack.
        if (block.m_5456_() != null && held.m_150930_(block.m_5456_()) && player.f_8941_.m_9290_() != GameType.CREATIVE) {
            held.m_41774_(1);
            player.m_150109_().m_6596_();
        }
    }

    private void spawn(String id) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(id));
        Entity entity = type == null ? null : type.m_20615_(player.m_9236_());
        if (entity == null) throw new IllegalArgumentException("cannot spawn " + id);
        entity.m_6034_(player.m_20185_() + 2.0, player.m_20186_(), player.m_20189_());
        if (!player.m_284548_().addFreshEntity(entity)) {
            System.out.println("[launcher] spawning " + id + " was cancelled");
            return;
        }
        entities.add(entity);
        System.out.println("[launcher] spawned " + (entities.size() - 1) + ": " + entity.m_7755_().getString());
    }

    /** As the client does: interact at a point of the entity, then interact, main hand first. */
    private void interact(Entity target) {
        Vec3 at = new Vec3(0.0, target.m_20206_() / 2.0, 0.0);
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = ForgeHooks.onInteractEntityAt(player, target, at, hand);
            if (result == null) result = target.m_7111_(player, at, hand);
            if (result.m_19077_()) return;
            if (player.m_36157_(target, hand).m_19077_()) return;
        }
    }

    /** The player deals a killing blow: LivingDeathEvent, then (unless cancelled) the entity is removed. */
    private void kill(Entity target) {
        if (!(target instanceof LivingEntity living) || !living.m_6084_()) {
            System.out.println("[launcher] that entity is not alive");
            return;
        }
        living.setLastHurtByMob(player);
        DamageSource source = attack();
        if (source == null) return;
        boolean cancelled = MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(living, source));
        if (source.m_7640_() instanceof Projectile shot) {
            player.m_284548_().removeEntity(shot);
            shot.m_146870_();
        }
        if (cancelled) {
            System.out.println("[launcher] the death was cancelled");
            return;
        }
        living.m_21153_(0.0F);
        // Removed at once and with no loot; in the game a killed mob drops its loot and is removed
        // after its 20-tick death animation.
        living.m_146870_();
        player.m_8951_().increment(Stats.ENTITY_KILLED.m_12902_(living.m_6095_()), 1);
        player.m_8951_().increment(Stats.CUSTOM.m_12902_(ResourceLocation.fromNamespaceAndPath("minecraft", "mob_kills")), 1);
        System.out.println("[launcher] killed " + living.m_7755_().getString());
    }

    /**
     * The damage of the player's blow. With a bow or crossbow held, it shoots an arrow, with a
     * trident it throws it: the projectile joins the level from the player's eyes, owned by the
     * player, hits (the kill's direct entity) and is gone. Otherwise a melee attack.
     */
    private DamageSource attack() {
        Item held = player.m_21205_().m_41720_();
        String type = held instanceof BowItem || held instanceof CrossbowItem ? "arrow" : held instanceof TridentItem ? "trident" : null;
        if (type == null) return new DamageSource(DamageTypes.f_268464_, player, player);
        Projectile shot = (Projectile) ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.fromNamespaceAndPath("minecraft", type))
                .m_20615_(player.m_9236_());
        shot.setOwner(player);
        Vec3 eye = player.m_146892_();
        shot.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        if (!player.m_284548_().addFreshEntity(shot)) {
            System.out.println("[launcher] the shot was cancelled");
            return null;
        }
        System.out.println("[launcher] shot minecraft:" + type);
        return new DamageSource(damageType(type), shot, player);
    }

    /** A bed at the player's feet is a minecraft:home point of interest while it stands, as in the game. */
    private void home(Block block, boolean placed) {
        if (!ForgeRegistries.BLOCKS.getKey(block).equals(ResourceLocation.fromNamespaceAndPath("minecraft", "red_bed"))) return;
        ServerLevel level = player.m_284548_();
        if (!placed) {
            level.m_8904_().remove(player.m_20183_());
            return;
        }
        level.m_8904_().add(player.m_20183_(), level.m_9598_().m_6632_(Registries.f_256805_).orElseThrow()
                .m_203636_(ResourceKey.m_135785_(Registries.f_256805_, ResourceLocation.fromNamespaceAndPath("minecraft", "home")))
                .orElseThrow());
    }

    /** A chest at the player's feet can be opened while it stands. */
    private void chest(Block block, boolean placed) {
        if (!ForgeRegistries.BLOCKS.getKey(block).equals(ResourceLocation.fromNamespaceAndPath("minecraft", "chest"))) return;
        if (placed) chests.add(player.m_20183_());
        else chests.remove(player.m_20183_());
    }

    /** A right click on the chest placed here opens its menu (PlayerContainerEvent.Open). */
    private void openChest() {
        if (!chests.contains(player.m_20183_())) {
            System.out.println("[launcher] no chest here (place minecraft:chest first)");
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND))) return;
        player.openMenu(new ChestMenu(slot -> ItemStack.f_41583_, 27, player.m_150109_()));
        System.out.println("[launcher] chest open");
    }

    /** Closing the open menu's screen (PlayerContainerEvent.Close). */
    private void closeContainer() {
        if (player.f_36096_ == player.f_36095_) {
            System.out.println("[launcher] no container is open");
            return;
        }
        player.closeContainer();
        System.out.println("[launcher] container closed");
    }

    /** The result taken out of a furnace: ItemSmeltedEvent, and the items go to the inventory. */
    private void smelt(Item item, int count) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemSmeltedEvent(player));
        give(item, count);
    }

    /** Drops up to n of the item from the inventory, a stack at a time; a cancelled ItemTossEvent keeps it. */
    private void drop(Item item, int count) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_() && count > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_150930_(item)) continue;
            ItemStack dropped = stack.m_41777_();
            dropped.m_41764_(Math.min(count, stack.m_41613_()));
            stack.m_41774_(dropped.m_41613_());
            inventory.m_6596_();
            count -= dropped.m_41613_();
            if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(player))) {
                System.out.println("[launcher] dropping was cancelled");
                inventory.m_36054_(dropped);
                continue;
            }
            player.m_36176_(dropped, true);
        }
    }

    /**
     * Places a start of the structure (no world generation does): at the potential chunk of the
     * player's cell for a random-spread structure, else at the player's chunk; its bounds hold the
     * player (32 blocks each way) and that chunk.
     */
    private void structure(ResourceLocation id) {
        var start = player.m_284548_().m_215010_().placeStructure(id, player.m_20183_());
        System.out.println("[launcher] placed " + id + " starting in chunk " + start.getChunkPos());
    }

    /** Grants the advancement, standing in for meeting its criteria. */
    private void advancement(ResourceLocation id) {
        Advancement advancement = server.m_129889_().m_136041_(id);
        if (advancement == null) {
            System.out.println("[launcher] no advancement " + id);
            return;
        }
        player.m_8960_().award(advancement);
    }

    /** move X Y Z [dimension] [biome]: the biome is set over the chunk column of the new position. */
    private void move(String[] words) {
        double x = Double.parseDouble(words[1]);
        double y = Double.parseDouble(words[2]);
        double z = Double.parseDouble(words[3]);
        ServerLevel destination = words.length > 4 ? level(words[4]) : player.m_284548_();
        if (destination != player.m_284548_()) {
            player.m_264318_(destination, x, y, z, Set.of(), player.m_146908_(), player.m_146909_());
            ClientLevel clientLevel = new ClientLevel(destination);
            localPlayer.setLevel(clientLevel);
            minecraft.setPlayer(localPlayer, clientLevel);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
        } else {
            player.m_6034_(x, y, z);
        }
        if (words.length > 5) {
            int chunkX = (int) Math.floor(x) >> 4;
            int chunkZ = (int) Math.floor(z) >> 4;
            destination.setBiome(new BoundingBox(chunkX << 4, destination.m_141937_(), chunkZ << 4, (chunkX << 4) + 15,
                    destination.m_151558_() - 1, (chunkZ << 4) + 15), ResourceLocation.parse(words[5]));
        }
    }

    /** The player dies (LivingDeathEvent, unless cancelled; its items drop) and respawns. */
    private void die() {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, new DamageSource(damageType("generic"), null, null)))) {
            System.out.println("[launcher] the death was cancelled");
            return;
        }
        player.m_21153_(0.0F);
        player.m_8951_().increment(Stats.CUSTOM.m_12902_(ResourceLocation.fromNamespaceAndPath("minecraft", "deaths")), 1);
        Inventory inventory = player.m_150109_();
        // Every slot drops whatever the keepInventory game rule says; the game checks that rule
        // before dropping.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            player.m_36176_(inventory.m_8020_(slot), true);
            inventory.setItem(slot, ItemStack.f_41583_);
        }
        System.out.println("[launcher] " + name + " died");
        minecraft.m_91152_(null);
        respawn();
    }

    /**
     * As the respawn button does: the dead player leaves its level and a new server player takes its
     * place at the world spawn (Clone, then PlayerRespawnEvent); the client's player is replaced too.
     */
    private void respawn() {
        ServerPlayer original = player;
        original.m_284548_().removeEntity(original);
        server.m_6846_().remove(original);
        original.m_146870_();
        ServerLevel level = level("overworld");
        player = new ServerPlayer(server, level, original.m_36316_());
        player.restoreFrom(original);
        // A fixed spot here; the game respawns a player at its bed or at the world's spawn point.
        player.m_6034_(0.5, 64, 0.5);
        // The new player takes over the connection before Clone, as in the game.
        SimpleChannel.setLocalPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, original));
        server.m_6846_().add(player);
        level.addFreshEntity(player);
        ClientLevel clientLevel = new ClientLevel(level);
        localPlayer = new LocalPlayer(clientLevel, player.m_36316_());
        localPlayer.copyFrom(player);
        minecraft.setPlayer(localPlayer, clientLevel);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        System.out.println("[launcher] " + name + " respawned");
    }

    private static ResourceKey<DamageType> damageType(String name) {
        return ResourceKey.m_135785_(DamageTypes.REGISTRY, ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    /** The player leaves, the server saves and stops. */
    private void quit() {
        List.copyOf(others.keySet()).forEach(this::leave);
        logout();
        server.stop();
        running = false;
        System.out.println("[launcher] stopped");
    }

    // Standard input

    /** Arguments: --gameDir DIR (default run), --name NAME (default Dev), --op LEVEL (default 0). */
    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        String name = "Dev";
        int permission = 0;
        // Only --gameDir, --name and --op are read, and any other argument throws; Minecraft's
        // Main takes many more, such as --username, ignores unknown ones with a warning, and opens
        // the game window instead of reading standard input.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--name" -> name = args[i + 1];
                case "--op" -> permission = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);
        Main game = start(gameDir, name, permission);
        out.print(game.startOutput());
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; game.running() && (line = in.readLine()) != null; ) {
            if (echo) out.println("> " + line);
            out.print(game.run(line));
        }
        if (game.running()) out.print(game.run("quit"));
    }
}
