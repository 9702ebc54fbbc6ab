// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    /**
     * Only TITLE here; Minecraft also has POSITION, HINT and USAGE.
     */
    TITLE
}
