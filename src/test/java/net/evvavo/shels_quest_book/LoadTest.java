package net.evvavo.shels_quest_book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.evvavo.shels_quest_book.api.event.ConditionRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.DialogueActionRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.EncyclopediaRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.QuestRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.ShopRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.ShopValueRegistrationEvent;
import net.evvavo.shels_quest_book.capability.currency.CurrencyManager;
import net.evvavo.shels_quest_book.config.client.ClientConfig;
import net.evvavo.shels_quest_book.content.item.ModCreativeTabs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

class LoadTest extends GameTest {
    private static final List<Class<?>> POSTED = new ArrayList<>();
    private static boolean recording;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(ShelsQuestBook.MOD_ID, path);
    }

    @Test
    void theModRegistersItsPartsAndPostsTheRegistrationEventsInOrder() {
        start(2);
        // The items, the creative tab, the sound.
        for (String item : List.of("quest_book_wand", "dialogue_wand", "npc_wand", "dialogue_npc_spawn_egg")) {
            assertTrue(ForgeRegistries.ITEMS.containsKey(id(item)), item);
        }
        assertNotNull(ModCreativeTabs.TOOLS.get());
        assertTrue(ForgeRegistries.SOUND_EVENTS.containsKey(id("book_page")));

        // The NPC spawns with the mod's attributes (not the host's defaults of 32 and 0.7).
        String out = run("spawn shels_quest_book:dialogue_npc");
        assertTrue(out.contains("spawned 0"), out);
        LivingEntity npc = (LivingEntity) entities().get(0);
        assertEquals(16.0, npc.m_21133_(Attributes.f_22277_));
        assertEquals(0.25, npc.m_21133_(Attributes.f_22279_));

        // The client config, the capability listener, the commands.
        assertTrue(FMLJavaModLoadingContext.get().getConfigs().stream().anyMatch(config ->
                config.getSpec() == ClientConfig.SPEC && config.getFileName().equals("shels_quest_book-client.toml")));
        assertEquals(0, CurrencyManager.get(player()).getCurrency());
        assertTrue(run("/shelsquest journal").contains("QuestScreen"));

        // Common setup posts the six registration events in this order.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.HIGHEST, false, Event.class,
                event -> {
                    if (recording) POSTED.add(event.getClass());
                });
        recording = true;
        try {
            FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
            FMLJavaModLoadingContext.get().getModEventBus().post(setup);
            setup.runEnqueuedWork();
        } finally {
            recording = false;
        }
        assertEquals(List.of(FMLCommonSetupEvent.class, ConditionRegistrationEvent.class,
                DialogueActionRegistrationEvent.class, ShopValueRegistrationEvent.class, QuestRegistrationEvent.class,
                ShopRegistrationEvent.class, EncyclopediaRegistrationEvent.class), POSTED);
    }
}
