/*
 * Sends the client the state of a shop session: ids, flags, a sequence number, the last trade
 * result and quantity, and the shop view while the session is open. decode reads the closed flag
 * before the view, so a closed session sends no view and decodes with a null view. handle passes
 * the packet to ShopClient on the client thread.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.shop.ShopClient;
import net.evvavo.shels_quest_book.shop.runtime.ShopView;
import net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure;

/** 店铺状态快照；已关闭时不携带视图。 */
public record S2CShopPacket(UUID session, UUID dialogue, boolean closed,
        boolean resume, int sequence, ShopTradeFailure.Reason result, int bought,
        ShopView view) {
    public static void encode(S2CShopPacket p, FriendlyByteBuf b) {
        // The dialogue id is optional, with a flag before it; the session id has no flag, so it
        // must not be null.
        b.m_130077_(p.session); b.writeBoolean(p.dialogue != null); if (p.dialogue != null) b.m_130077_(p.dialogue); b.writeBoolean(p.closed); b.writeBoolean(p.resume); b.m_130130_(p.sequence);
        // The closed flag written earlier decides whether the view follows, so decode knows to
        // skip it.
        b.m_130068_(p.result); b.m_130130_(p.bought); if (!p.closed) ShopView.write(b, p.view);
    }
    public static S2CShopPacket decode(FriendlyByteBuf b) {
        UUID session = b.m_130259_(), dialogue = b.readBoolean() ? b.m_130259_() : null;
        boolean closed = b.readBoolean(), resume = b.readBoolean(); int sequence = b.m_130242_();
        ShopTradeFailure.Reason result = b.m_130066_(ShopTradeFailure.Reason.class);
        int bought = b.m_130242_();
        // A closed packet always yields a null view.
        return new S2CShopPacket(session, dialogue, closed, resume, sequence, result, bought, closed ? null : ShopView.read(b));
    }
    public static void handle(S2CShopPacket p, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c = s.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShopClient.receive(p)));
        c.setPacketHandled(true);
    }
}
