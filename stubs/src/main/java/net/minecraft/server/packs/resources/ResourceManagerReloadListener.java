// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs.resources;

/** A reload listener that works directly on the new resources. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    /** onResourceManagerReload. */
    void m_6213_(ResourceManager manager);
}
