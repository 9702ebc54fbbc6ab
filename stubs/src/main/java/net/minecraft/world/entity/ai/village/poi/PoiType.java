// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (a job site, a bed); which blocks make one is the game's work. */
public class PoiType {
    private final int maxTickets;

    public PoiType(int maxTickets) {
        this.maxTickets = maxTickets;
    }

    public int maxTickets() {
        return maxTickets;
    }
}
