// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** The files of one pack. */
public interface PackResources extends AutoCloseable {
    /** Receives each listed file: its id (namespace:path) and how to open it. */
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }

    /** getRootResource: a file at the pack's root, such as pack.mcmeta, or null. */
    IoSupplier<InputStream> m_8017_(String... path);

    /** getResource: the file <type folder>/<namespace>/<path>, or null. */
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id);

    /** listResources: every file under <type folder>/<namespace>/<directory>. */
    void m_8031_(PackType type, String namespace, String directory, ResourceOutput output);

    /** getNamespaces. */
    Set<String> m_5698_(PackType type);

    /** packId. */
    String m_5542_();

    @Override
    void close();
}
