// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/** The files of a stack of packs; a later pack's file replaces an earlier one's. */
public interface ResourceManager {
    /** listResources: files under <namespace>/<folder>/ in every pack, by id, filtered by id. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);

    /** getResource: the file with this id from the last pack that has it. */
    Optional<Resource> m_213713_(ResourceLocation id);

    /** open. */
    default InputStream m_215595_(ResourceLocation id) throws IOException {
        return m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
