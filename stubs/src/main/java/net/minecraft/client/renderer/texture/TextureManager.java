// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Textures by id: loaded on first use (here: an empty texture) or registered dynamic ones. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    public AbstractTexture m_118506_(ResourceLocation id) {
        return textures.computeIfAbsent(id, ignored -> new AbstractTexture());
    }

    /** Keeps a texture made at run time under "minecraft:texture/<prefix>/<n>", the n-th with that prefix. */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int count = prefixCounts.merge(prefix, 1, Integer::sum);
        // The real manager names it minecraft:dynamic/<prefix>_<n> instead, so ids differ from the
        // game's.
        ResourceLocation id = ResourceLocation.parse("minecraft:texture/" + prefix + "/" + count);
        textures.put(id, texture);
        return id;
    }

    /**
     * Only forgets the id, while the real release also closes the texture.
     */
    public void m_118513_(ResourceLocation id) {
        textures.remove(id);
    }
}
