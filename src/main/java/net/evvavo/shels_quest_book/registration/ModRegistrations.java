/*
 * Wires the mod into Forge at load time. register() attaches the item, entity, creative tab and
 * sound registers and the lifecycle listeners to the mod bus, and the game-event listeners to the
 * Forge bus. It also registers the client config on the client side only and registers the network
 * packets. Common setup later defers registerContent, which posts the mod's own registration
 * events, and each data reload adds the quest, dialogue, shop and encyclopedia reload listeners.
 * The private methods are reached only through these listener registrations.
 */
package net.evvavo.shels_quest_book.registration;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.evvavo.shels_quest_book.api.event.ConditionRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.DialogueActionRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.EncyclopediaRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.QuestRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.ShopRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.ShopValueRegistrationEvent;
import net.evvavo.shels_quest_book.capability.currency.CurrencyData;
import net.evvavo.shels_quest_book.config.client.ClientConfig;
import net.evvavo.shels_quest_book.content.entity.DialogueNpc;
import net.evvavo.shels_quest_book.content.entity.ModEntities;
import net.evvavo.shels_quest_book.content.entity.data.EntityContentData;
import net.evvavo.shels_quest_book.content.item.ModCreativeTabs;
import net.evvavo.shels_quest_book.content.item.ModItems;
import net.evvavo.shels_quest_book.content.pack.GlobalPacks;
import net.evvavo.shels_quest_book.content.sound.ModSounds;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueAuthoring;
import net.evvavo.shels_quest_book.dialogue.command.DialogueCommands;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;
import net.evvavo.shels_quest_book.encyclopedia.command.EncyclopediaCommands;
import net.evvavo.shels_quest_book.encyclopedia.progress.EncyclopediaProgress;
import net.evvavo.shels_quest_book.encyclopedia.registry.EncyclopediaRegistry;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.quest.command.QuestAdmin;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.quest.registry.QuestRegistry;
import net.evvavo.shels_quest_book.shop.command.ShopCommands;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;

public class ModRegistrations {
    /**
     * The private constructor blocks instances, since only static members are used.
     */
    private ModRegistrations() {
    }

    /**
     * The registers and mod-bus listeners only take effect if attached before the mod bus fires
     * the matching events, so this belongs in mod construction.
     */
    public static void register(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();
        ModItems.ITEMS.register(modBus);
        ModEntities.TYPES.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        modBus.addListener(ModRegistrations::setup);
        modBus.addListener(ModRegistrations::attributes);
        modBus.addListener(ModRegistrations::capabilities);
        modBus.addListener(GlobalPacks::find);

        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        forgeBus.addListener(ModRegistrations::commands);
        // HIGHEST priority makes this handler run before normal-priority handlers of the same
        // event, so these reload listeners are added ahead of theirs.
        forgeBus.addListener(EventPriority.HIGHEST, ModRegistrations::reload);
        forgeBus.addListener(DialogueAuthoring::rightClickItem);
        forgeBus.addListener(DialogueAuthoring::rightClickBlock);
        forgeBus.addListener(DialogueAuthoring::logout);
        forgeBus.addListener(DialogueAuthoring::stopped);

        // The client config is registered only on the physical client, so a dedicated server never
        // creates that file.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            context.registerConfig(
                    ModConfig.Type.CLIENT,
                    ClientConfig.SPEC,
                    "shels_quest_book-client.toml");
        }
        QuestNetworkHandler.registerPackets();
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Builds the attribute set from DialogueNpc.attributes() with m_22265_ and binds it to the
        // dialogue NPC entity type.
        event.put(ModEntities.DIALOGUE_NPC.get(), DialogueNpc.attributes().m_22265_());
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Registers the four data classes as capability types.
        event.register(QuestProgress.class);
        event.register(CurrencyData.class);
        event.register(EntityContentData.class);
        event.register(EncyclopediaProgress.class);
    }

    private static void commands(RegisterCommandsEvent event) {
        // All four command trees share one root from QuestAdmin.commands(). Dialogue, shop and
        // encyclopedia commands become its branches rather than separate roots.
        event.getDispatcher().register(QuestAdmin.commands()
                .then(DialogueCommands.command())
                .then(ShopCommands.command())
                .then(EncyclopediaCommands.command()));
    }

    private static void reload(AddReloadListenerEvent event) {
        // Each registry adds its reload listener to the event in the order written here.
        QuestRegistry.register(event);
        DialogueRegistry.reloadListener(event);
        ShopRegistry.reloadListener(event);
        EncyclopediaRegistry.reloadListener(event);
    }

    private static void setup(final FMLCommonSetupEvent event) {
        // enqueueWork defers registerContent to the main thread, after the parallel setup phase,
        // instead of running it on the setup worker.
        event.enqueueWork(ModRegistrations::registerContent);
    }

    private static void registerContent() {
        ModLoader loader = ModLoader.get();
        // The events are posted one after another, so every mod's listeners finish registering
        // conditions, dialogue actions and shop values before quests, shops and encyclopedia
        // entries are registered. postEventWrapContainerInModOrder delivers each event to mods in
        // mod order, with each mod's context set.
        loader.postEventWrapContainerInModOrder(new ConditionRegistrationEvent());
        loader.postEventWrapContainerInModOrder(new DialogueActionRegistrationEvent());
        loader.postEventWrapContainerInModOrder(new ShopValueRegistrationEvent());
        loader.postEventWrapContainerInModOrder(new QuestRegistrationEvent());
        loader.postEventWrapContainerInModOrder(new ShopRegistrationEvent());
        loader.postEventWrapContainerInModOrder(new EncyclopediaRegistrationEvent());
    }
}
