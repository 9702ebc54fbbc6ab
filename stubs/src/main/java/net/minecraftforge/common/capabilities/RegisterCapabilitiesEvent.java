// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus. CapabilityManager hands out a capability for any type, so registering keeps nothing. */
public class RegisterCapabilitiesEvent extends Event {
    public <T> void register(Class<T> type) {
    }
}
