// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/**
 * Lacks Forge's getServer.
 */
public class ServerStoppedEvent extends Event {
}
