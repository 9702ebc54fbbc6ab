/*
 * Sets up the one Forge SimpleChannel the quest book talks over, and wraps its send calls.
 * registerPackets has to run before the helpers send anything, because the channel can only encode
 * registered classes. It gives each packet class a numeric id in a fixed order: all
 * server-to-client packets first, then all client-to-server ones. Each class is bound to its own
 * encode, decode and handle methods and limited to one direction. The send helpers then route
 * packet objects to one player, to the server, to players tracking an entity, or to players
 * tracking a chunk, and send each argument as its own message in the order given.
 */
package net.evvavo.shels_quest_book.network;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.evvavo.shels_quest_book.network.client.C2SConfirmQuestPacket;
import net.evvavo.shels_quest_book.network.client.C2SDialogueAuthorPacket;
import net.evvavo.shels_quest_book.network.client.C2SDialogueChoicePacket;
import net.evvavo.shels_quest_book.network.client.C2SDialogueReadPacket;
import net.evvavo.shels_quest_book.network.client.C2SEncyclopediaReadPacket;
import net.evvavo.shels_quest_book.network.client.C2SEntityDialogueEditorPacket;
import net.evvavo.shels_quest_book.network.client.C2SNpcEditorPacket;
import net.evvavo.shels_quest_book.network.client.C2SOpenEncyclopediaPacket;
import net.evvavo.shels_quest_book.network.client.C2SOpenJournalPacket;
import net.evvavo.shels_quest_book.network.client.C2SQuestAdminPacket;
import net.evvavo.shels_quest_book.network.client.C2SQuestSelectionPacket;
import net.evvavo.shels_quest_book.network.client.C2SShopPacket;
import net.evvavo.shels_quest_book.network.client.C2STrackQuestPacket;
import net.evvavo.shels_quest_book.network.server.S2CCurrencyPacket;
import net.evvavo.shels_quest_book.network.server.S2CDialogueAuthorPacket;
import net.evvavo.shels_quest_book.network.server.S2CDialogueGraphPacket;
import net.evvavo.shels_quest_book.network.server.S2CDialoguePacket;
import net.evvavo.shels_quest_book.network.server.S2CEncyclopediaPacket;
import net.evvavo.shels_quest_book.network.server.S2CEntityDialogueEditorPacket;
import net.evvavo.shels_quest_book.network.server.S2CHudDialoguePacket;
import net.evvavo.shels_quest_book.network.server.S2CNpcEditorPacket;
import net.evvavo.shels_quest_book.network.server.S2CPackExportPacket;
import net.evvavo.shels_quest_book.network.server.S2CPlayerDataResetPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestAdminPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestCategoriesPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestClockPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestNoticePacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestTrackingPacket;
import net.evvavo.shels_quest_book.network.server.S2CRewardNoticePacket;
import net.evvavo.shels_quest_book.network.server.S2CShopPacket;

public class QuestNetworkHandler {

    /**
     * Both sides advertise this string and accept a peer only when its string is exactly equal.
     * Bump it whenever the packet list, its order or any packet's wire format changes, or builds
     * that disagree could pair ids with the wrong classes.
     */
    private static final String PROTOCOL_VERSION = "49";
    /**
     * The channel id is shels_quest_book:main. Client and server run this same initializer, so
     * both build the same acceptance rules.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
        .named(ResourceLocation.fromNamespaceAndPath("shels_quest_book", "main"))
        .networkProtocolVersion(() -> PROTOCOL_VERSION)
        .clientAcceptedVersions(v -> PROTOCOL_VERSION.equals(v))
        .serverAcceptedVersions(v -> PROTOCOL_VERSION.equals(v))
        .simpleChannel();

    /**
     * Private so the class stays a static-only holder for the channel and its helpers.
     */
    private QuestNetworkHandler() {}

    /**
     * Ids are shared across both directions. The S2C pass uses 0 to 17 and returns 18, and the C2S
     * pass continues from there. The final count from registerC2S is not needed and is dropped.
     * Because the method is synchronized, concurrent callers register one after another rather
     * than interleaved.
     */
    public static synchronized void registerPackets() {
        int id = 0;
        id = registerS2C(id);
        registerC2S(id);
    }

    /**
     * Each registerMessage call takes the current id and then increments it, so a packet's id is
     * its position in this list. Inserting or removing an entry shifts every later id, including
     * every C2S id. Every entry here is limited to PLAY_TO_CLIENT.
     */
    private static int registerS2C(int id) {
        CHANNEL.registerMessage(id++, S2CDialoguePacket.class, S2CDialoguePacket::encode,
            S2CDialoguePacket::decode, S2CDialoguePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CHudDialoguePacket.class, S2CHudDialoguePacket::encode,
            S2CHudDialoguePacket::decode, S2CHudDialoguePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CDialogueGraphPacket.class, S2CDialogueGraphPacket::encode,
            S2CDialogueGraphPacket::decode, S2CDialogueGraphPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CDialogueAuthorPacket.class, S2CDialogueAuthorPacket::encode,
            S2CDialogueAuthorPacket::decode, S2CDialogueAuthorPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CQuestProgressPacket.class, S2CQuestProgressPacket::encode,
            S2CQuestProgressPacket::decode, S2CQuestProgressPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CQuestNoticePacket.class, S2CQuestNoticePacket::encode,
            S2CQuestNoticePacket::decode, S2CQuestNoticePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CQuestTrackingPacket.class, S2CQuestTrackingPacket::encode,
            S2CQuestTrackingPacket::decode, S2CQuestTrackingPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CQuestCategoriesPacket.class, S2CQuestCategoriesPacket::encode,
            S2CQuestCategoriesPacket::decode, S2CQuestCategoriesPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CQuestClockPacket.class, S2CQuestClockPacket::encode,
            S2CQuestClockPacket::decode, S2CQuestClockPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CRewardNoticePacket.class, S2CRewardNoticePacket::encode,
            S2CRewardNoticePacket::decode, S2CRewardNoticePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CQuestAdminPacket.class, S2CQuestAdminPacket::encode,
            S2CQuestAdminPacket::decode, S2CQuestAdminPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CEntityDialogueEditorPacket.class, S2CEntityDialogueEditorPacket::encode,
            S2CEntityDialogueEditorPacket::decode, S2CEntityDialogueEditorPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CNpcEditorPacket.class, S2CNpcEditorPacket::encode,
            S2CNpcEditorPacket::decode, S2CNpcEditorPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CPlayerDataResetPacket.class, S2CPlayerDataResetPacket::encode,
            S2CPlayerDataResetPacket::decode, S2CPlayerDataResetPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CPackExportPacket.class, S2CPackExportPacket::encode,
            S2CPackExportPacket::decode, S2CPackExportPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CShopPacket.class, S2CShopPacket::encode,
            S2CShopPacket::decode, S2CShopPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CCurrencyPacket.class, S2CCurrencyPacket::encode,
            S2CCurrencyPacket::decode, S2CCurrencyPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, S2CEncyclopediaPacket.class, S2CEncyclopediaPacket::encode,
            S2CEncyclopediaPacket::decode, S2CEncyclopediaPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // With the eighteen entries above this returns 18, the first id the client-to-server group
        // may use.
        return id;
    }

    /**
     * Starts from the id handed over by registerS2C. With the current lists
     * C2SDialogueChoicePacket gets 18 and C2SEncyclopediaReadPacket gets 30. Every entry is
     * limited to PLAY_TO_SERVER.
     */
    private static int registerC2S(int id) {
        CHANNEL.registerMessage(id++, C2SDialogueChoicePacket.class, C2SDialogueChoicePacket::encode,
            C2SDialogueChoicePacket::decode, C2SDialogueChoicePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SDialogueReadPacket.class, C2SDialogueReadPacket::encode,
            C2SDialogueReadPacket::decode, C2SDialogueReadPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SDialogueAuthorPacket.class, C2SDialogueAuthorPacket::encode,
            C2SDialogueAuthorPacket::decode, C2SDialogueAuthorPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SConfirmQuestPacket.class, C2SConfirmQuestPacket::encode,
            C2SConfirmQuestPacket::decode, C2SConfirmQuestPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2STrackQuestPacket.class, C2STrackQuestPacket::encode,
            C2STrackQuestPacket::decode, C2STrackQuestPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SOpenJournalPacket.class, C2SOpenJournalPacket::encode,
            C2SOpenJournalPacket::decode, C2SOpenJournalPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SQuestSelectionPacket.class, C2SQuestSelectionPacket::encode,
            C2SQuestSelectionPacket::decode, C2SQuestSelectionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SQuestAdminPacket.class, C2SQuestAdminPacket::encode,
            C2SQuestAdminPacket::decode, C2SQuestAdminPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SEntityDialogueEditorPacket.class, C2SEntityDialogueEditorPacket::encode,
            C2SEntityDialogueEditorPacket::decode, C2SEntityDialogueEditorPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SNpcEditorPacket.class, C2SNpcEditorPacket::encode,
            C2SNpcEditorPacket::decode, C2SNpcEditorPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SShopPacket.class, C2SShopPacket::encode,
            C2SShopPacket::decode, C2SShopPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SOpenEncyclopediaPacket.class, C2SOpenEncyclopediaPacket::encode,
            C2SOpenEncyclopediaPacket::decode, C2SOpenEncyclopediaPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, C2SEncyclopediaReadPacket.class, C2SEncyclopediaReadPacket::encode,
            C2SEncyclopediaReadPacket::decode, C2SEncyclopediaReadPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Returns 31, one past the last id used, which is the same contract as registerS2C.
        return id;
    }

    /**
     * Targets one connected player through PacketDistributor.PLAYER, whose supplier simply returns
     * the given player. Each packet becomes its own message, sent in argument order, and an empty
     * argument list sends nothing. The ServerPlayer parameter confines callers to server-side
     * player objects.
     */
    public static void sendToClientPlayer(ServerPlayer player, Object... packets) {
        for (Object packet : packets) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /**
     * Sends each packet over the channel's server-bound path in argument order. It is meant for
     * client-side callers, since SimpleChannel.sendToServer uses the client's connection.
     */
    public static void sendToServer(Object... packets) {
        for (Object packet : packets) {
            CHANNEL.sendToServer(packet);
        }
    }

    /**
     * The direction is chosen from the player's runtime type: a ServerPlayer gets the packets
     * delivered to its own client. Any other player must be non-null, because its m_9236_() result
     * is read next.
     */
    public static void sendToPlayer(Player player, Object... packets) {
        if (player instanceof ServerPlayer serverPlayer) {
            sendToClientPlayer(serverPlayer, packets);
        } else if (player.m_9236_().f_46443_) {
            sendToServer(packets);
        }
    }

    /**
     * Delivers to every player tracking the entity, plus the entity itself when it is a player, as
     * Forge's TRACKING_ENTITY_AND_SELF target defines. The whole call is a silent no-op when the
     * entity's m_9236_().f_46443_ flag is true, because it returns before any packet is sent.
     */
    public static void sendToTrackingEntity(Entity entity, Object... packets) {
        if (entity.m_9236_().f_46443_) {
            return;
        }
        for (Object packet : packets) {
            // A fresh target is built for each packet, so a long argument list repeats the
            // recipient lookup once per packet.
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
        }
    }

    /**
     * Delivers to players tracking the chunk that serverLevel.m_46745_(pos) returns. Only a
     * ServerLevel qualifies; for any other Level every packet is dropped without notice.
     */
    public static void sendToTrackingChunk(Level level, BlockPos pos, Object... packets) {
        if (level instanceof ServerLevel serverLevel) {
            for (Object packet : packets) {
                // The supplier calls m_46745_(pos) again for each packet rather than once before
                // the loop.
                CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> serverLevel.m_46745_(pos)), packet);
            }
        }
    }
}
