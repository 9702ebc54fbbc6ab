/*
 * Checks that a started game has the mod's pieces in place. It covers the creative tab contents,
 * the NPC's attribute values, the sound, the currency command, and the order in which the mod-bus
 * events reached AnotherMod during setup.
 */
package net.evvavo.shels_quest_book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.api.AnotherMod;
import net.evvavo.shels_quest_book.api.event.ConditionRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.DialogueActionRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.EncyclopediaRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.QuestRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.ShopRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.ShopValueRegistrationEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

class LoadTest extends GameTest {
    @Test
    void theModRegistersItsPartsAndPostsTheRegistrationEventsInOrder() {
        start(2);
        // The creative tab with the items in its order, the NPC with the mod's attributes (not the
        // host's defaults of 32 and 0.7), the sound.
        String out = run("gamemode creative", "spawn shels_quest_book:dialogue_npc");
        assertTrue(out.contains("[creative] Shel's Quest Book (icon shels_quest_book:npc_wand): "
                + "shels_quest_book:quest_book_wand, shels_quest_book:dialogue_wand, shels_quest_book:npc_wand, "
                + "shels_quest_book:dialogue_npc_spawn_egg\n"), out);
        // The spawn reply prints the new entity's index, so "spawned 0" means entities().get(0)
        // returns the NPC.
        assertTrue(out.contains("spawned 0") && !out.contains("[error]"), out);
        LivingEntity npc = (LivingEntity) entities().get(0);
        // Exact double comparisons, so the attribute values must be precisely 16.0 and 0.25.
        assertEquals(16.0, npc.m_21133_(Attributes.f_22277_));
        assertEquals(0.25, npc.m_21133_(Attributes.f_22279_));
        assertTrue(ForgeRegistries.SOUND_EVENTS.containsKey(ResourceLocation.fromNamespaceAndPath(ShelsQuestBook.MOD_ID, "book_page")));

        // The commands and the player's capabilities.
        assertTrue(run("/shelsquest currency Dev get").contains("[chat] Dev has 0 coins."));

        // Common setup posted the six registration events in this order, as another mod saw them.
        List<Class<?>> seen = AnotherMod.MOD_EVENTS;
        // MOD_EVENTS keeps every mod-bus event for the whole JVM, so indexOf finds the first
        // common setup. The seven events from there must be setup followed by the six registration
        // events. If fewer than seven follow, subList throws IndexOutOfBoundsException instead of
        // failing the assertion.
        int setup = seen.indexOf(FMLCommonSetupEvent.class);
        assertTrue(setup >= 0, seen.toString());
        assertEquals(List.of(FMLCommonSetupEvent.class, ConditionRegistrationEvent.class,
                DialogueActionRegistrationEvent.class, ShopValueRegistrationEvent.class, QuestRegistrationEvent.class,
                ShopRegistrationEvent.class, EncyclopediaRegistrationEvent.class), seen.subList(setup, setup + 7));
    }
}
