/*
 * Client-only Forge mod-bus handlers that connect the mod's client parts during startup. They
 * register two key mappings, the dialogue NPC renderer, four resource-reload listeners that empty
 * texture and media caches, and five HUD overlays. They also queue setup work for author target
 * suggestions and for the "shels_quest_book:random" reward interaction. Each handler is static and
 * runs when Forge posts its event, and none keeps state in this class.
 */
package net.evvavo.shels_quest_book.client.registration;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.evvavo.shels_quest_book.api.client.QuestRewardInteractions;
import net.evvavo.shels_quest_book.client.dialogue.editor.AuthorTargetSuggestions;
import net.evvavo.shels_quest_book.client.dialogue.hud.DialogueHud;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaMedia;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaNoticeHud;
import net.evvavo.shels_quest_book.client.npc.DialogueNpcRenderer;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHud;
import net.evvavo.shels_quest_book.client.quest.input.QuestKeyBindings;
import net.evvavo.shels_quest_book.client.quest.render.QuestCategoryTextures;
import net.evvavo.shels_quest_book.client.quest.reward.RewardHud;
import net.evvavo.shels_quest_book.client.quest.screen.RandomRewardPoolScreen;
import net.evvavo.shels_quest_book.client.quest.tracking.QuestTrackingClient;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.content.entity.ModEntities;

/** Client-only registrations, safe to reference only from DIST CLIENT code. */
@Mod.EventBusSubscriber(modid = "shels_quest_book", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientRegistrations {
    /**
     * Never instantiated; Forge calls the static handlers directly.
     */
    private ClientRegistrations() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs both registrations on the main thread after parallel setup, in the
        // order they are queued, rather than on a mod-loading worker thread.
        event.enqueueWork(AuthorTargetSuggestions::register);
        event.enqueueWork(() -> QuestRewardInteractions.register(
                "shels_quest_book:random",
                context -> {
                    Minecraft.m_91087_().m_91152_(new RandomRewardPoolScreen(context));
                    return true;
                }));
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(QuestKeyBindings.JOURNAL);
        event.register(QuestKeyBindings.ENCYCLOPEDIA);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // get() resolves the registered entity type here, which works because entity types are
        // registered before this event. DialogueNpcRenderer::new serves as the renderer factory.
        event.registerEntityRenderer(ModEntities.DIALOGUE_NPC.get(), DialogueNpcRenderer::new);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The casts select ResourceManagerReloadListener, whose single method receives the
        // resource manager once a reload completes. Three lambdas ignore it and only clear a
        // cache.
        event.registerReloadListener((ResourceManagerReloadListener) UiSkins::reload);
        event.registerReloadListener((ResourceManagerReloadListener) ignored -> QuestTrackingClient.clearTextureCache());
        event.registerReloadListener((ResourceManagerReloadListener) ignored -> QuestCategoryTextures.clear());
        // The encyclopedia media clear is queued with execute on the client instance instead of
        // running inside the reload callback itself.
        event.registerReloadListener((ResourceManagerReloadListener) ignored ->
                Minecraft.m_91087_().execute(EncyclopediaMedia::clear));
    }

    @SubscribeEvent
    public static void overlays(RegisterGuiOverlaysEvent event) {
        // Each registerAboveAll call places its overlay above every overlay registered before it,
        // so these five draw in this order and the dialogue overlay, added last, is on top.
        event.registerAboveAll("quest_location", (gui, guiGraphics, partialTick, screenWidth, screenHeight) -> {
            QuestTrackingClient.render(guiGraphics, partialTick, screenWidth, screenHeight);
        });
        event.registerAboveAll("quest_briefing", (gui, guiGraphics, partialTick, screenWidth, screenHeight) -> {
            QuestHud.render(guiGraphics, partialTick, screenWidth, screenHeight);
        });
        // The lambdas adapt Forge's overlay signature. The reward and encyclopedia HUDs take no
        // partial tick, while DialogueHud::render matches the full signature and is passed as a
        // method reference.
        event.registerAboveAll("quest_rewards", (gui, guiGraphics, partialTick, screenWidth, screenHeight) -> {
            RewardHud.render(guiGraphics, screenWidth, screenHeight);
        });
        event.registerAboveAll("encyclopedia_unlock", (gui, guiGraphics, partialTick, screenWidth, screenHeight) -> {
            EncyclopediaNoticeHud.render(guiGraphics, screenWidth, screenHeight);
        });
        event.registerAboveAll("dialogue", DialogueHud::render);
    }
}
