package net.evvavo.shels_quest_book;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;

/**
 * Starts the game through the launcher, as the README's start does, in a fresh game directory.
 * Content is written into the global folder, {@code <gameDir>/shelsquestbook/}, before the start.
 */
public abstract class GameTest {
    @TempDir
    protected Path gameDir;
    protected Main game;

    /** Writes one file under the global content folder, e.g. {@code demo/quests/a.json}. */
    protected void content(String path, String text) {
        try {
            Path file = gameDir.resolve("shelsquestbook").resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies the README's example folder into the global content folder. */
    protected void example() {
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
        game = Main.start(gameDir, "Dev", permission);
        return game;
    }

    /** Runs the lines in order and returns everything they printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(game.run(line));
        return out.toString();
    }

    @AfterEach
    void quit() {
        if (game != null && game.running()) game.run("quit");
    }
}
