/*
 * Registers the dialogue NPC entity type through a Forge DeferredRegister under the
 * shels_quest_book namespace; the type builder runs only when the registry entry is created,
 * through the supplier passed to register.
 */
package net.evvavo.shels_quest_book.content.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntities {
    public static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "shels_quest_book");

    public static final RegistryObject<EntityType<DialogueNpc>> DIALOGUE_NPC = TYPES.register(
            "dialogue_npc", () -> EntityType.Builder.m_20704_(DialogueNpc::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("shels_quest_book:dialogue_npc"));

    private ModEntities() {
    }
}
