// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's side of the connection: what the server told it about the world. */
public class ClientPacketListener {
    private final Set<ResourceKey<Level>> levels;
    private final ClientAdvancements advancements = new ClientAdvancements();

    /** Host side: the server's dimensions. */
    public ClientPacketListener(Set<ResourceKey<Level>> levels) {
        this.levels = new LinkedHashSet<>(levels);
    }

    public Set<ResourceKey<Level>> m_105151_() {
        return levels;
    }

    public ClientAdvancements m_105145_() {
        return advancements;
    }
}
