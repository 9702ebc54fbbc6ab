// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.eventbus.api;

/**
 * Listener order on a bus: HIGHEST runs first, LOWEST last.
 */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOWEST
}
