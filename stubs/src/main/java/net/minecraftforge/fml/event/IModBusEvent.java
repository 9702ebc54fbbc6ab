// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.fml.event;

/** Marks an event that is posted on a mod's own bus. */
public interface IModBusEvent {
}
