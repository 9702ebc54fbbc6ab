// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.level.GameType;

/**
 * The player on the server: its server, game mode, connection, permission level (set by the
 * host), statistics and advancements. Chat and action-bar messages are printed by its connection.
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl();
    /**
     * Each new player starts with its own statistics and advancements here, whereas the game takes
     * both from the server's player list, which keeps one of each per player.
     */
    private ServerStatsCounter stats = new ServerStatsCounter();
    private PlayerAdvancements advancements = new PlayerAdvancements();
    private int permissionLevel;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    // Permissions

    public int permissionLevel() {
        return permissionLevel;
    }

    /** Host side: the permission level (0 to 4), as an operator list would give it. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public boolean m_20310_(int level) {
        // Here the check reads the stored level, whereas the game's ServerPlayer asks the server
        // for the level of the player's profile.
        return permissionLevel >= level;
    }

    /** A command source for this player at its own permission level. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, f_8924_, permissionLevel);
    }

    // Identity

    public String m_6302_() {
        return m_36316_().getName();
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    public boolean m_9232_() {
        return disconnected;
    }

    /** What the player sees travels over its connection; after a logout, nothing does. */
    @Override
    protected void show(String line) {
        if (!disconnected) f_8906_.show(line);
    }

    /** Host side: the connection ended (logout); the object stays as it was. */
    public void disconnect() {
        disconnected = true;
    }

    /**
     * Host side, when this new player takes the original's place on respawn: it keeps the game
     * mode, the permission level, the statistics and the advancements (the server keeps those per
     * player); nothing else carries over after a death.
     */
    public void restoreFrom(ServerPlayer original) {
        f_8941_.changeGameModeForPlayer(original.f_8941_.m_9290_());
        permissionLevel = original.permissionLevel;
        stats = original.stats;
        advancements = original.advancements;
    }

    public ServerStatsCounter m_8951_() {
        return stats;
    }

    public PlayerAdvancements m_8960_() {
        return advancements;
    }
}
