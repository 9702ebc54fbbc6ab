// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * The client's copy of the local player. The server sends it the player's state; here the host
 * does that with copyFrom. Capabilities (such as the synced currency) are its own.
 */
public class LocalPlayer extends Player {
    /** The permission level the server sends the client (its entity event for op levels). */
    private int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Host side: takes the server player's inventory, experience, health and position. */
    public void copyFrom(Player source) {
        Inventory from = source.m_150109_();
        Inventory to = m_150109_();
        for (int slot = 0; slot < from.m_6643_(); slot++) to.setItem(slot, from.m_8020_(slot).m_41777_());
        to.selected = from.selected;
        f_36078_ = source.f_36078_;
        f_36079_ = source.f_36079_;
        f_36080_ = source.f_36080_;
        m_21153_(source.m_21223_());
        m_6034_(source.m_20185_(), source.m_20186_(), source.m_20189_());
        if (source instanceof net.minecraft.server.level.ServerPlayer server) permissionLevel = server.permissionLevel();
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }
}
