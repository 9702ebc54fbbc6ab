/*
 * Bundles everything the quest admin screen needs into one reply: known players, one target's
 * quest progress, feedback text, generic data rows, session strings and shop product snapshots.
 * encode writes these sections in a fixed order and reuses the quest progress packet's encoding
 * for the entries. decode reads the sections back in the same order and checks its own counts
 * before allocating. handle forwards the decoded packet to QuestAdminScreen on the client thread.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.quest.screen.QuestAdminScreen;
import net.evvavo.shels_quest_book.shop.runtime.ShopView;

/** 任务管理界面回包：玩家列表、任务进度、管理数据、会话与商品。 */
public record S2CQuestAdminPacket(UUID view, int request, boolean open, UUID target,
        List<Player> players, List<S2CQuestProgressPacket.Entry> entries, String feedback,
        List<Data> data, List<String> session, List<ShopProduct> shopProducts) {
    /**
     * List.copyOf takes immutable snapshots and throws on a null list or a null element, so every
     * list field is non-null after construction.
     */
    public S2CQuestAdminPacket {
        players = List.copyOf(players); entries = List.copyOf(entries); data = List.copyOf(data); session = List.copyOf(session);
        shopProducts = List.copyOf(shopProducts);
    }
    /**
     * The shorter constructors fill the later sections with empty lists, so callers that leave out
     * data, session or products still encode valid zero counts.
     */
    public S2CQuestAdminPacket(UUID view, int request, boolean open, UUID target, List<Player> players,
            List<S2CQuestProgressPacket.Entry> entries, String feedback, List<Data> data, List<String> session) {
        this(view, request, open, target, players, entries, feedback, data, session, List.of());
    }
    public S2CQuestAdminPacket(UUID view, int request, boolean open, UUID target, List<Player> players,
            List<S2CQuestProgressPacket.Entry> entries, String feedback) {
        this(view, request, open, target, players, entries, feedback, List.of(), List.of());
    }
    public record Player(UUID id, String name) { }
    public record Data(String kind, String id, String value, String detail) { }
    /** 商品的消耗与产出快照，仅供客户端展示。 */
    public record ShopProduct(String id, Component title, List<ShopView.Value> costs, List<ShopView.Value> outputs) {
        public ShopProduct {
            costs = List.copyOf(costs); outputs = List.copyOf(outputs);
        }
    }
    /** 会话条目数上限，避免畸形负载分配任意数组。 */
    private static final int MAX_SESSION_ENTRIES = 16;
    /** 数量前依剩余字节排除伪造的超大列表：每行四个字符串各至少一个长度字节。 */
    private static final int MIN_DATA_ROW_BYTES = 4;
    /**
     * Applied the same way as the data row bound: with 50 readable bytes left, at most 10 products
     * are accepted.
     */
    private static final int MIN_SHOP_PRODUCT_BYTES = 5;

    public static void encode(S2CQuestAdminPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.view); buffer.m_130130_(packet.request); buffer.writeBoolean(packet.open); buffer.m_130077_(packet.target);
        buffer.m_130130_(packet.players.size());
        packet.players.forEach(player -> { buffer.m_130077_(player.id); buffer.m_130070_(player.name); });
        // The entries are wrapped in a progress packet with flag false only to reuse its wire
        // format. decode keeps just the entries and drops the flag.
        S2CQuestProgressPacket.encode(new S2CQuestProgressPacket(false, packet.entries), buffer); buffer.m_130070_(packet.feedback);
        buffer.m_130130_(packet.data.size());
        for (Data row : packet.data) { buffer.m_130070_(row.kind); buffer.m_130070_(row.id);
            buffer.m_130070_(row.value); buffer.m_130070_(row.detail); }
        buffer.m_130130_(packet.session.size()); packet.session.forEach(buffer::m_130070_);
        buffer.m_130130_(packet.shopProducts.size());
        for (ShopProduct product : packet.shopProducts) {
            buffer.m_130070_(product.id); buffer.m_130083_(product.title);
            ShopView.writeValues(buffer, product.costs); ShopView.writeValues(buffer, product.outputs);
        }
    }
    public static S2CQuestAdminPacket decode(FriendlyByteBuf buffer) {
        UUID view = buffer.m_130259_(); int request = buffer.m_130242_(); boolean open = buffer.readBoolean();
        UUID target = buffer.m_130259_();
        // For example, with 170 readable bytes left, at most 10 players pass the bound below.
        int size = buffer.m_130242_();
        // 每条至少一个 UUID 加一个长度前缀，先以剩余字节拒绝畸形超大列表分配。
        if (size < 0 || size > buffer.readableBytes() / 17)
            throw new IllegalArgumentException("玩家列表长度无效");
        ArrayList<Player> players = new ArrayList<>();
        for (int index = 0; index < size; index++) players.add(new Player(buffer.m_130259_(), buffer.m_130277_()));
        // The progress section must be read here, between players and feedback, because that is
        // where encode writes it.
        List<S2CQuestProgressPacket.Entry> entries = S2CQuestProgressPacket.decode(buffer).entries();
        String feedback = buffer.m_130277_();
        int rows = buffer.m_130242_();
        // For example, with 40 readable bytes left, a count above 10 rows is refused before any
        // string is read.
        if (rows < 0 || rows > buffer.readableBytes() / MIN_DATA_ROW_BYTES) throw new IllegalArgumentException("无效管理数据长度");
        ArrayList<Data> data = new ArrayList<>();
        for (int index = 0; index < rows; index++)
            data.add(new Data(buffer.m_130277_(), buffer.m_130277_(), buffer.m_130277_(), buffer.m_130277_()));
        int sessionCount = buffer.m_130242_();
        // Session entries get the fixed cap MAX_SESSION_ENTRIES rather than a bound derived from
        // the remaining bytes.
        if (sessionCount < 0 || sessionCount > MAX_SESSION_ENTRIES) throw new IllegalArgumentException("无效会话数据长度");
        ArrayList<String> session = new ArrayList<>();
        for (int index = 0; index < sessionCount; index++) session.add(buffer.m_130277_());
        int products = buffer.m_130242_();
        if (products < 0 || products > buffer.readableBytes() / MIN_SHOP_PRODUCT_BYTES)
            throw new IllegalArgumentException("无效管理商品长度");
        ArrayList<ShopProduct> shopProducts = new ArrayList<>();
        // Costs are read before outputs, matching the order of the two ShopView.writeValues calls
        // in encode.
        for (int index = 0; index < products; index++) shopProducts.add(new ShopProduct(buffer.m_130277_(),
                buffer.m_130238_(), ShopView.readValues(buffer), ShopView.readValues(buffer)));
        // Going through the canonical constructor turns the built ArrayLists into immutable
        // copies.
        return new S2CQuestAdminPacket(view, request, open, target, players, entries, feedback, data, session, shopProducts);
    }
    public static void handle(S2CQuestAdminPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context value = context.get();
        // Only the client dist runs the screen update, and it runs on the main thread.
        value.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> QuestAdminScreen.receive(packet)));
        value.setPacketHandled(true);
    }
}
