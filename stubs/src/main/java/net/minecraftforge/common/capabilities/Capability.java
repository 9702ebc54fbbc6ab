// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.common.capabilities;

/** One capability per type name (CapabilityManager keeps them); compared by identity. */
public final class Capability<T> {
    /**
     * Carries no name, unlike Forge's Capability.
     */
    Capability() {
    }
}
