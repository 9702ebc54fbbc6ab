// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** The advancements of the data packs: data/<namespace>/advancements/<path>.json, id namespace:path. */
public class ServerAdvancementManager {
    private static final String FOLDER = "advancements";
    private static final String SUFFIX = ".json";

    private Map<ResourceLocation, Advancement> advancements = Map.of();

    /** getAdvancement by id, or null. */
    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }

    /** getAllAdvancements. */
    public Collection<Advancement> m_136028_() {
        return Collections.unmodifiableCollection(advancements.values());
    }

    /** Host side: reads the advancement ids again from the resources. */
    public void reload(ResourceManager manager) {
        Map<ResourceLocation, Advancement> next = new LinkedHashMap<>();
        manager.m_214159_(FOLDER, id -> id.m_135815_().endsWith(SUFFIX)).keySet().forEach(file -> {
            String path = file.m_135815_();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.m_135827_(),
                    path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length()));
            next.put(id, new Advancement(id));
        });
        advancements = next;
    }
}
