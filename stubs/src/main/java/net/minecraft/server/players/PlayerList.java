// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The players on the server, in the order they joined. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() {
        // A read-only view here; Minecraft's getPlayers returns its own modifiable list.
        return Collections.unmodifiableList(players);
    }

    /** getPlayer by UUID, or null. */
    public ServerPlayer m_11259_(UUID id) {
        return players.stream().filter(player -> player.m_20148_().equals(id)).findFirst().orElse(null);
    }

    /** Host side: a player joins. */
    public void add(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /** Host side: a player leaves. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
