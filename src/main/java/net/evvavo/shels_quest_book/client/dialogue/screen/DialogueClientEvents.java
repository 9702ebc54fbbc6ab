package net.evvavo.shels_quest_book.client.dialogue.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "shels_quest_book", value = Dist.CLIENT)
public class DialogueClientEvents {

    private DialogueClientEvents() {

    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Pre event) {
        // Nothing is cancelled unless the screen held in f_91080_ is a DialogueScreen.
        if (!(Minecraft.m_91087_().f_91080_ instanceof DialogueScreen))
            return;

        // While a dialogue is open, only the quest overlays stay visible.
        ResourceLocation overlay = event.getOverlay().id();
        // Namespace and path must both match, so another mod's overlay with one of these paths is
        // still hidden.
        boolean questOverlay = overlay.m_135827_().equals("shels_quest_book")
                && (overlay.m_135815_().equals("quest_briefing")
                || overlay.m_135815_().equals("quest_location")
                || overlay.m_135815_().equals("quest_rewards"));
        if (!questOverlay) {
            event.setCanceled(true);
        }
    }
}
