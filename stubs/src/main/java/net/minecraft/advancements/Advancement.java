// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/** An advancement, known by its id, and how it is shown (its criteria are the game's work). */
public class Advancement {
    private final ResourceLocation id;
    private final DisplayInfo display;

    public Advancement(ResourceLocation id, DisplayInfo display) {
        this.id = id;
        this.display = display;
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    /** How it is shown, or null for a hidden (recipe-like) advancement. */
    public DisplayInfo m_138320_() {
        return display;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Advancement advancement && advancement.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
