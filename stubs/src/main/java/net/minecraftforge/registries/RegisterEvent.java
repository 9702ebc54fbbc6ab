// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/**
 * Host side: posted once on the mod bus during loading (the launcher's registry step); every
 * DeferredRegister attached to that bus then creates and registers its entries.
 */
public class RegisterEvent extends Event {
}
