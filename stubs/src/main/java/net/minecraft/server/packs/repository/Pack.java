// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs.repository;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack the repository knows: its id, how to open it and where it sits in the order. */
public class Pack {
    private static final Logger LOGGER = LoggerFactory.getLogger(Pack.class);

    public enum Position {
        TOP,
        BOTTOM
    }

    /** Opens the pack's files under the pack's id. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String name);
    }

    private final String id;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final Position position;

    private Pack(String id, boolean required, ResourcesSupplier resources, Position position) {
        this.id = id;
        this.required = required;
        this.resources = resources;
        this.position = position;
    }

    /**
     * readMetaAndCreate: the pack, if its pack.mcmeta can be read and holds a "pack" object;
     * otherwise null (logged).
     */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        try (PackResources opened = resources.open(id)) {
            IoSupplier<InputStream> meta = opened.m_8017_("pack.mcmeta");
            if (meta == null) {
                LOGGER.warn("Pack {} left out: it has no pack.mcmeta", id);
                return null;
            }
            try (Reader reader = new InputStreamReader(meta.get(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (!root.has("pack") || !root.get("pack").isJsonObject()) {
                    LOGGER.warn("Pack {} left out: its pack.mcmeta has no \"pack\" section", id);
                    return null;
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Pack {} left out: its pack.mcmeta is unreadable", id, e);
            return null;
        }
        // The title, type and source are dropped here and the pack format is never checked,
        // whereas the game's Pack keeps the title and source and records whether the format is
        // compatible.
        return new Pack(id, required, resources, position);
    }

    public String getId() {
        return id;
    }

    public boolean isRequired() {
        return required;
    }

    public Position getDefaultPosition() {
        return position;
    }

    /** A fresh PackResources for the pack; the caller closes it. */
    public PackResources open() {
        return resources.open(id);
    }
}
