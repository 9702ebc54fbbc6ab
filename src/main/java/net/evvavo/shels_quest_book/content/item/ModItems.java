/*
 * Declares the mod's four items on a deferred item register under the namespace shels_quest_book;
 * ModCreativeTabs reads them back through these fields.
 */
package net.evvavo.shels_quest_book.content.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.evvavo.shels_quest_book.content.entity.ModEntities;

public class ModItems {

    private ModItems() {}

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "shels_quest_book");

    public static final RegistryObject<Item> DIALOGUE_WAND = ITEMS.register("dialogue_wand",
            () -> new Item(new Item.Properties().m_41487_(1)));

    /**
     * Built by QuestBookWand's no-argument constructor, which sets up its own properties and
     * tooltip.
     */
    public static final RegistryObject<Item> QUEST_BOOK_WAND = ITEMS.register("quest_book_wand",
            QuestBookWand::new);

    public static final RegistryObject<Item> NPC_WAND = ITEMS.register("npc_wand",
            () -> new Item(new Item.Properties().m_41487_(1)));

    /**
     * The registry name is dialogue_npc_spawn_egg, not the field's name; the egg gets the
     * DIALOGUE_NPC registry object, and then 0x35445B and 0xE7C98B as its two egg colours.
     */
    public static final RegistryObject<Item> NPC_SPAWN_EGG = ITEMS.register("dialogue_npc_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.DIALOGUE_NPC, 0x35445B, 0xE7C98B,
                    new Item.Properties()));

}
