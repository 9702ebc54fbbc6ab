// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/**
 * Game paths. GAMEDIR defaults to ./run and is set by the launcher with {@link #setGameDir(Path)};
 * CONFIGDIR is GAMEDIR/config.
 */
public enum FMLPaths {
    GAMEDIR(null),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run").toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative == null ? gameDir : gameDir.resolve(relative);
    }

    /** Host side: sets the game directory. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
