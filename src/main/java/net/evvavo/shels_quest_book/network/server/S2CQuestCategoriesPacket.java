/*
 * Replaces the client's set of custom quest categories with the server's list. sync builds the
 * packet from QuestCategories.all() and sends it to one player. Each category travels as its id
 * followed by its JSON form, which decode parses back through QuestCategory.fromJson. Because
 * decode ends in the compact constructor, the count limit and the reserved-id check run on both
 * sides.
 */
package net.evvavo.shels_quest_book.network.server;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.registry.QuestCategories;

/** 服务端同步只含自定义分类，不能包含三大主类。 */
public record S2CQuestCategoriesPacket(List<QuestCategory> categories) {
    public S2CQuestCategoriesPacket {
        categories = List.copyOf(categories);
        // If QuestCategories.all() held a reserved primary id or more than 4096 entries, sync
        // would throw here before anything is sent.
        if (categories.size() > 4096
                || categories.stream().anyMatch(category -> QuestPrimaryCategory.reserved(category.id())))
            throw new IllegalArgumentException("自定义分类同步不能包含三大主类且最多 4096 项");
    }
    public static void sync(ServerPlayer player) {
        QuestNetworkHandler.sendToPlayer(player, new S2CQuestCategoriesPacket(QuestCategories.all()));
    }
    public static void encode(S2CQuestCategoriesPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.categories.size());
        // Each category's JSON is capped at 2048 characters, the same cap decode reads with.
        for (QuestCategory category : packet.categories) { buffer.m_130085_(category.id()); buffer.m_130072_(category.toJson().toString(), 2048); }
    }
    public static S2CQuestCategoriesPacket decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        if (count < 0 || count > 4096) throw new IllegalArgumentException("任务分类数量无效");
        ArrayList<QuestCategory> values = new ArrayList<>();
        HashSet<ResourceLocation> ids = new HashSet<>();
        for (int index = 0; index < count; index++) {
            // A repeated id aborts the whole decode rather than letting a later entry overwrite an
            // earlier one.
            var id = buffer.m_130281_(); if (!ids.add(id)) throw new IllegalArgumentException("任务分类 ID 重复");
            // getAsJsonObject throws when the text is valid JSON but not an object, which also
            // aborts the packet.
            values.add(QuestCategory.fromJson(id, JsonParser.parseString(buffer.m_130136_(2048)).getAsJsonObject()));
        }
        return new S2CQuestCategoriesPacket(values);
    }
    public static void handle(S2CQuestCategoriesPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context value = context.get();
        value.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientQuestCategories.replace(packet.categories)));
        value.setPacketHandled(true);
    }
}
