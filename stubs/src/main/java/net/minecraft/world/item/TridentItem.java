// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.item;

/** A trident (thrown). */
public class TridentItem extends Item {
    /**
     * Only passes its properties on; the real trident adds charging and throwing.
     */
    public TridentItem(Properties properties) {
        super(properties);
    }
}
