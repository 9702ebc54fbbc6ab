// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs.resources;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Reads every data/<namespace>/<directory>/**.json into a map keyed namespace:path (without the
 * directory and .json) and hands it to apply. A file that cannot be read or parsed is logged and
 * left out.
 */
public abstract class SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);
    private static final String SUFFIX = ".json";

    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> result = new LinkedHashMap<>();
        manager.m_214159_(directory, id -> id.m_135815_().endsWith(SUFFIX)).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.m_135827_(),
                    path.substring(directory.length() + 1, path.length() - SUFFIX.length()));
            try (Reader reader = resource.m_215508_()) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (json == null) {
                    LOGGER.error("Data file {} ({}) left out: it holds no JSON", id, file);
                } else {
                    result.put(id, json);
                }
            } catch (Exception e) {
                LOGGER.error("Data file {} ({}) left out: it is not valid JSON", id, file, e);
            }
        });
        return result;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager,
                                  ProfilerFiller profiler);

    /** Host side: one reload of this listener over manager (no profiler is kept, so it is null). */
    public void reload(ResourceManager manager) {
        // The game prepares on a worker thread, applies on the main thread and gives apply a live
        // profiler, so an apply that uses the profiler fails under this stub.
        apply(prepare(manager), manager, null);
    }
}
