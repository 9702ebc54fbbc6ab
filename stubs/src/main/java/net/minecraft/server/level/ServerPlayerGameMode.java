// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A server player's game mode. */
public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public GameType m_9290_() {
        return gameMode;
    }

    /** Host side: changes the game mode. */
    public void changeGameModeForPlayer(GameType gameMode) {
        // This only stores the mode. The game's method returns false when the mode is unchanged
        // and otherwise also updates the player's abilities.
        this.gameMode = gameMode;
    }
}
