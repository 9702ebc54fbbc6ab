// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A ResourceManager over packs in order of priority, lowest first. */
public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> result = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(type)) {
                pack.m_8031_(type, namespace, folder, (id, supplier) -> {
                    if (filter.test(id)) result.put(id, new Resource(pack, supplier));
                });
            }
        }
        return result;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        // Filter sections in pack.mcmeta are not applied here, whereas in the game a later pack's
        // filter hides matching files of the packs below it.
        for (int index = packs.size() - 1; index >= 0; index--) {
            PackResources pack = packs.get(index);
            IoSupplier<InputStream> supplier = pack.m_214146_(type, id);
            if (supplier != null) return Optional.of(new Resource(pack, supplier));
        }
        return Optional.empty();
    }

    /** The packs, lowest priority first. */
    public List<PackResources> packs() {
        return new ArrayList<>(packs);
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
