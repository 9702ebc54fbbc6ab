// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's view of the level the local player is in. Client and server share one JVM, so
 * the view reads the server level's entities and time instead of holding copies.
 */
public class ClientLevel extends Level {
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        super(source.m_46472_(), source.m_9598_(), true);
        this.source = source;
    }

    @Override
    public long m_46468_() {
        return source.m_46468_();
    }

    /** The entities the client draws. */
    public Iterable<Entity> m_104735_() {
        // Reads the server level's live entities, unlike the real client level, which keeps its
        // own copies that packets update.
        return source.m_8583_();
    }
}
