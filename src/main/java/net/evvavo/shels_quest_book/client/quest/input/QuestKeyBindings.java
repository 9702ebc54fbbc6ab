/*
 * Declares two client key mappings, J for the journal and H for the encyclopedia, and polls them
 * at the end of every client tick. A journal press becomes a C2SOpenJournalPacket sent to the
 * server. An encyclopedia press opens the encyclopedia locally through EncyclopediaClient. Both
 * actions run only when f_91080_ is null and f_91074_ is present and passes m_6084_.
 */
package net.evvavo.shels_quest_book.client.quest.input;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaClient;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SOpenJournalPacket;

@Mod.EventBusSubscriber(modid = "shels_quest_book", value = Dist.CLIENT)
public class QuestKeyBindings {

    /**
     * The IN_GAME conflict context means this only clashes with other in-game bindings. Both
     * mappings share one category key.
     */
    public static final KeyMapping JOURNAL = new KeyMapping(
            "key.shels_quest_book.journal",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.shels_quest_book"
    );

    public static final KeyMapping ENCYCLOPEDIA = new KeyMapping(
            "key.shels_quest_book.encyclopedia",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.shels_quest_book"
    );

    private QuestKeyBindings() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Polling only in the END phase handles each press once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The loop repeats for as long as m_90859_ returns true. A press that arrives while the
        // guard fails is skipped with continue and sends nothing.
        while (JOURNAL.m_90859_()) {
            var minecraft = Minecraft.m_91087_();
            if (minecraft.f_91080_ != null || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()) {
                continue;
            }
            QuestNetworkHandler.sendToServer(new C2SOpenJournalPacket());
        }
        // The same guard applies here, written as a positive condition, so a press that fails it
        // is dropped.
        while (ENCYCLOPEDIA.m_90859_()) {
            var minecraft = Minecraft.m_91087_();
            if (minecraft.f_91080_ == null && minecraft.f_91074_ != null && minecraft.f_91074_.m_6084_()) {
                EncyclopediaClient.openFromShortcut();
            }
        }
    }
}
