// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * The client: the open screen, the local player and its level, and the client's services.
 * The host drives it: setPlayer on login (null on logout), setScreen, runTasks for the work
 * queued with execute, options.press for key mappings, gui.render for the HUD.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Options f_91066_ = new Options();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;

    private final Window window = new Window(1920, 1080, 4.0);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final ToastComponent toasts = new ToastComponent();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Host side: the in-game HUD with its overlays. */
    public final ForgeGui gui = new ForgeGui(this);
    /** Host side: the client resources (assets of the mod and resource packs). */
    public ResourceManager resourceManager;
    /** Host side: the connection while in a world, else null. */
    public ClientPacketListener connection;

    private Minecraft() {
    }

    /** The running client; one with a 1920x1080 window at GUI scale 4 is made on first use. */
    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Host side: the local player enters a level, or leaves with (null, null). */
    public void setPlayer(LocalPlayer player, ClientLevel level) {
        f_91074_ = player;
        f_91073_ = level;
        f_91063_.m_109153_().setEntity(player);
    }

    /** Closes the open screen (removed) and opens the new one at the window's scaled size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        // Keeps null as given, unlike Minecraft, which opens the title screen when there is no
        // level and the death screen for a dead player.
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Queues work for the client thread; the host runs it with runTasks. */
    public void execute(Runnable task) {
        // Always queued here, even on the client thread; Minecraft runs a task at once when called
        // on its own thread outside its task loop.
        tasks.add(task);
    }

    /** Host side: runs the queued work, including work queued meanwhile; whether there was any. */
    public boolean runTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) task.run();
        return ran;
    }

    /** How the player last moved the focus: the launcher's input is the mouse. */
    public InputType m_264529_() {
        return InputType.MOUSE;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    /** Whether the game is paused: the launcher never pauses it. */
    public boolean m_91104_() {
        return false;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public Window m_91268_() {
        return window;
    }

    public ToastComponent m_91300_() {
        return toasts;
    }

    /**
     * Minecraft takes the connection from the local player and gives null without one; here it is
     * a field the host sets.
     */
    public ClientPacketListener m_91403_() {
        return connection;
    }
}
