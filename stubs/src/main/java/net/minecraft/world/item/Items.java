// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vanilla items the mod names, plus a few for the launcher, registered in ForgeRegistries.ITEMS
 * when this class loads.
 */
public final class Items {
    /** No item: a stack of it is empty. */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42594_ = register("stone", new Item(new Item.Properties()));
    public static final Item f_41837_ = register("oak_log", new Item(new Item.Properties()));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    public static final Item f_42000_ = register("torch", new Item(new Item.Properties()));
    public static final Item f_42503_ = register("red_bed", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42410_ = register("bread", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42612_ = register("experience_bottle", new Item(new Item.Properties()));
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42009_ = register("chest", new Item(new Item.Properties()));
    public static final Item f_151058_ = register("bundle", new Item(new Item.Properties().m_41487_(1)));

    static {
        // The real bow, crossbow and trident get durability (384, 465 and 250), which also caps
        // their stack at one; here they only stack to one and have no durability.
        register("bow", new BowItem(new Item.Properties().m_41487_(1)));
        register("crossbow", new CrossbowItem(new Item.Properties().m_41487_(1)));
        register("trident", new TridentItem(new Item.Properties().m_41487_(1)));
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), item);
        return item;
    }
}
