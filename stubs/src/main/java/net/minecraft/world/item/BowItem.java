// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.item;

/** A bow (shoots arrows). */
public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }
}
