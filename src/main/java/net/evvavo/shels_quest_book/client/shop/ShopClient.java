/*
 * Routes shop packets from the server to one tracked ShopScreen and remembers which sessions have
 * ended. receive does one of three things: it closes the matching screen and then restores or
 * clears f_91080_, it forwards an update to the matching screen, or it opens a new screen after
 * DialogueScreen.suspendForShop supplies the dialogue to return to. The pair active/parent is
 * shared state; receive sets both together, and removed and logout clear both. Closed sessions
 * stay in dismissed, so late open packets for them never reopen a shop.
 */
package net.evvavo.shels_quest_book.client.shop;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.client.dialogue.screen.DialogueScreen;
import net.evvavo.shels_quest_book.network.server.S2CShopPacket;
import net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure;

@Mod.EventBusSubscriber(modid = "shels_quest_book", value = Dist.CLIENT)
public class ShopClient {

    /**
     * The one shop screen being tracked. It is always set and cleared together with parent.
     */
    private static ShopScreen active;
    private static DialogueScreen parent;

    /**
     * Ended sessions in insertion order. remember caps the set at 64, so the oldest entry is
     * dropped first.
     */
    private static Set<UUID> dismissed = new LinkedHashSet<>();

    private ShopClient() {
    }

    public static void receive(S2CShopPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (packet.closed()) {
            // The session is remembered even when no screen matches, so any later non-closed
            // packet for it is ignored.
            remember(packet.session());
            if (active != null && active.session().equals(packet.session())) {
                ShopScreen screen = active;
                DialogueScreen restore = parent;
                // The fields are cleared before serverClosed and before any screen change. A later
                // removed call for this screen then finds active != screen and skips
                // parent.discardFromShop, so restore stays usable.
                active = null;
                parent = null;
                screen.serverClosed();
                // A non-OK result is shown through m_5661_ with the label key "reason." plus the
                // lowercased enum name, for example a reason named FOO becomes reason.foo.
                if (packet.result() != ShopTradeFailure.Reason.OK && minecraft.f_91074_ != null) {
                    minecraft.f_91074_.m_5661_(ShopScreen.label("reason." + packet.result().name().toLowerCase(Locale.ROOT)), true);
                }
                // The code acts only when f_91080_ still holds this shop. The dialogue resumes
                // only if the packet asks for it, a parent exists and f_91074_ is present and
                // passes m_6084_; otherwise m_91152_ is given null.
                if (minecraft.f_91080_ == screen) {
                    if (packet.resume() && restore != null && minecraft.f_91074_ != null && minecraft.f_91074_.m_6084_()) {
                        restore.resumeFromShop();
                    } else {
                        minecraft.m_91152_(null);
                    }
                }
            }
            return;
        }
        // A non-closed packet is dropped if its session is dismissed or if f_91074_ is absent or
        // fails m_6084_.
        if (dismissed.contains(packet.session()) || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()) {
            return;
        }
        if (active != null && active.session().equals(packet.session())) {
            // An update for the tracked session reaches it only while it is the current f_91080_.
            if (minecraft.f_91080_ == active) {
                active.receive(packet);
            }
            return;
        }
        // A new session overwrites any previously tracked screen without adding that screen's
        // session to dismissed.
        parent = DialogueScreen.suspendForShop(packet.dialogue());
        active = new ShopScreen(packet);
        minecraft.m_91152_(active);
    }

    /**
     * Adding a session that is already present does not move it, because LinkedHashSet keeps its
     * first insertion order. Once the size passes 64, the first-inserted entry is evicted.
     */
    private static void remember(UUID session) {
        dismissed.add(session);
        if (dismissed.size() > 64) {
            dismissed.remove(dismissed.iterator().next());
        }
    }

    /**
     * The session is remembered in every case. The parent dialogue is discarded only when this
     * screen is still the tracked one.
     */
    public static void removed(ShopScreen screen) {
        remember(screen.session());
        if (active == screen) {
            if (parent != null) {
                parent.discardFromShop();
            }
            active = null;
            parent = null;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (active != null) {
            active.serverClosed();
        }
        active = null;
        parent = null;
        dismissed.clear();
    }
}
