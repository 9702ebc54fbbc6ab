/*
 * Base class for the game tests. A test writes content under its temporary game directory, calls
 * start, then drives the game with launcher lines through run and inspects the live client and
 * server objects. The content helpers must run before start so the files are there when the game
 * loads them. The static block constructs AnotherMod once per JVM, before any start. quit after
 * each test sends quit to a game that is still running.
 */
package net.evvavo.shels_quest_book;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import net.evvavo.shels_quest_book.api.AnotherMod;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SDialogueChoicePacket;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Starts the game through the launcher, as the README's start does, in a fresh game directory.
 * Content is written into the global folder, {@code <gameDir>/shelsquestbook/}, before the start.
 */
public abstract class GameTest {
    static {
        // Another mod is loaded with this one: constructed before the first start loads the mods.
        AnotherMod.construct(FMLJavaModLoadingContext.get().getModEventBus());
    }

    /**
     * JUnit gives each test method a new empty directory, so content written by one test never
     * reaches another.
     */
    @TempDir
    protected Path gameDir;
    /**
     * Set by start and used by run and quit; it is null in a test that has not started a game.
     */
    protected Main game;

    /** Writes one file under the global content folder, e.g. {@code demo/quests/a.json}. */
    protected void content(String path, String text) {
        try {
            // Paths are resolved under shelsquestbook in the game directory, and parent folders
            // are created, so nested paths such as demo/quests need no setup. writeString
            // overwrites a file that already exists.
            Path file = gameDir.resolve("shelsquestbook").resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies the README's example folder into the global content folder. */
    protected void example() {
        // Relative to the working directory. relativize keeps the layout below it, so
        // example/demo/quests/a.json is written as demo/quests/a.json.
        Path source = Path.of("example");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                content(source.relativize(file).toString(), Files.readString(file));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the game with one player named Dev at the given permission level. */
    protected Main start(int permission) {
        // The returned game is also kept in the field that run and quit use.
        game = Main.start(gameDir, "Dev", permission);
        return game;
    }

    protected Minecraft minecraft() {
        return Minecraft.m_91087_();
    }

    /** The server's Dev: the player in the client's level with the local player's id. */
    protected ServerPlayer player() {
        UUID id = minecraft().f_91074_.m_20148_();
        for (Entity entity : minecraft().f_91073_.m_104735_()) {
            // An entity must be a ServerPlayer and also carry the same UUID. If none in the list
            // passes both checks, the test fails with IllegalStateException.
            if (entity instanceof ServerPlayer player && player.m_20148_().equals(id)) return player;
        }
        throw new IllegalStateException("Dev is not in the client's level");
    }

    /** The entities in the client's level other than players, by the index spawn printed. */
    protected List<Entity> entities() {
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : minecraft().f_91073_.m_104735_()) {
            // Players are skipped, so index 0 is the first non-player entity; LoadTest reads the
            // NPC it spawned this way.
            if (!(entity instanceof Player)) entities.add(entity);
        }
        return entities;
    }

    /** Runs the lines in order and returns everything they printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // Each line's output is appended in order, with nothing added between lines beyond what
        // the launcher prints.
        for (String line : lines) out.append(game.run(line));
        return out.toString();
    }

    /** The launcher line clicking inside the first drawn text ending so, as the screen printed it. */
    protected static String clickOn(String screen, String text) {
        // Matches a dump line made of indentation, x,y, a colon, then text that ends with the
        // quoted text; multiline mode ties ^ and $ to each line. The click lands 3 pixels right of
        // and below the text's position, so text at 40,12 gives "click 43 15".
        Matcher at = Pattern.compile("(?m)^\\s+(\\d+),(\\d+): .*" + Pattern.quote(text) + "$").matcher(screen);
        assertTrue(at.find(), text + " not drawn in\n" + screen);
        return "click " + (Integer.parseInt(at.group(1)) + 3) + " " + (Integer.parseInt(at.group(2)) + 3);
    }

    /** Sends the choice packet the dialogue screen sends for the current page, then runs a tick. */
    protected String choose(int index) {
        var info = DialogueManager.inspect(player());
        // The session and revision are read from the server's current state, so the packet matches
        // the page that is open there. The index is passed as is; ApiTest passes -1.
        QuestNetworkHandler.sendToServer(new C2SDialogueChoicePacket(info.session(), info.revision(), index));
        return run("tick");
    }

    protected QuestProgress.Status status(String quest) {
        // The id must name a loaded quest, because the definition lookup feeds straight into
        // status.
        return QuestApi.progress(player()).status(QuestApi.definition(quest));
    }

    /** How many of the item the player carries. */
    protected int count(Item item) {
        // Sums the sizes of every matching stack in that list, so an item split across stacks is
        // counted as one total.
        return player().m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(item))
                .mapToInt(ItemStack::m_41613_).sum();
    }

    @AfterEach
    void quit() {
        // Only a running game is told to quit; a test that never started one, or whose game
        // already stopped, is left alone.
        if (game != null && game.running()) game.run("quit");
    }
}
