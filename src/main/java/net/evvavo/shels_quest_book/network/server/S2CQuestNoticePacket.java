/*
 * Sends one quest notification to the client for QuestNoticeToast to show. The optional icon is
 * written as a presence flag, then a flag saying whether it is a texture, then a single resource
 * location. decode reads the same two flags to choose between QuestNotificationIcon.texture and
 * QuestNotificationIcon.item.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.quest.notification.QuestNoticeToast;
import net.evvavo.shels_quest_book.quest.definition.QuestNotificationIcon;

/** 单条任务通知的渲染数据：任务标题、标题行、是否完成及可选图标（贴图或物品）。 */
public record S2CQuestNoticePacket(String questId, Component questTitle,
        Component heading, boolean completed, @Nullable QuestNotificationIcon icon) {
    /**
     * Builds a notice with no icon, so encode writes only a false presence flag after the
     * completed flag.
     */
    public S2CQuestNoticePacket(String questId, Component questTitle, Component heading, boolean completed) {
        this(questId, questTitle, heading, completed, null);
    }

    public static void encode(S2CQuestNoticePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.questId());
        buffer.m_130083_(packet.questTitle());
        buffer.m_130083_(packet.heading());
        buffer.writeBoolean(packet.completed());
        buffer.writeBoolean(packet.icon() != null);
        if (packet.icon() != null) {
            buffer.writeBoolean(packet.icon().texture() != null);
            // When an icon has a texture, only the texture is sent and any item is dropped. For
            // example, an item-only icon is written as true, false, then the item id.
            buffer.m_130085_(packet.icon().texture() == null ? packet.icon().item() : packet.icon().texture());
        }
    }

    public static S2CQuestNoticePacket decode(FriendlyByteBuf buffer) {
        String id = buffer.m_130277_();
        Component title = buffer.m_130238_();
        Component heading = buffer.m_130238_();
        boolean completed = buffer.readBoolean();
        // A false outer flag yields null without reading further. Otherwise the inner flag decides
        // whether the one location that follows is a texture or an item.
        QuestNotificationIcon icon = buffer.readBoolean() ? buffer.readBoolean()
                ? QuestNotificationIcon.texture(buffer.m_130281_()) : QuestNotificationIcon.item(buffer.m_130281_()) : null;
        return new S2CQuestNoticePacket(id, title, heading, completed, icon);
    }

    public static void handle(S2CQuestNoticePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context value = context.get();
        value.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> QuestNoticeToast.receive(packet)));
        value.setPacketHandled(true);
    }
}
