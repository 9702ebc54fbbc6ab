// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server;

import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The advancements of the data packs: data/<namespace>/advancements/<path>.json, id
 * namespace:path, shown with the title of its "display" object (if any).
 */
public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerAdvancementManager.class);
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

    /** Host side: reads the advancements again from the resources; a bad file is logged and skipped. */
    public void reload(ResourceManager manager) {
        Map<ResourceLocation, Advancement> next = new LinkedHashMap<>();
        manager.m_214159_(FOLDER, id -> id.m_135815_().endsWith(SUFFIX)).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.m_135827_(),
                    path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length()));
            try (Reader reader = resource.m_215508_()) {
                // Only the display title is read here. Minecraft also reads the parent, criteria,
                // rewards and the rest of the display.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                DisplayInfo display = null;
                if (json.has("display") && json.get("display").isJsonObject()) {
                    JsonObject shown = json.getAsJsonObject("display");
                    display = new DisplayInfo(shown.has("title")
                            ? Component.Serializer.m_130691_(shown.get("title")) : Component.m_237113_(id.toString()));
                }
                next.put(id, new Advancement(id, display));
            } catch (Exception e) {
                LOGGER.error("Advancement {} left out: its file does not read as one", id, e);
            }
        });
        advancements = next;
    }
}
