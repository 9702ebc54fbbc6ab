/*
 * Sends the client which quest it tracks, the stage index and up to three world markers, which
 * QuestTrackingClient takes on the client thread. Each marker has a position, an optional entity
 * UUID and a short state string.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.quest.tracking.QuestTrackingClient;

/** 下发当前追踪任务的快照；空快照表示清除追踪。 */
public record S2CQuestTrackingPacket(String questId, int stageIndex, List<Marker> markers, boolean selectQuest) {
    /**
     * selectQuest defaults to false.
     */
    public S2CQuestTrackingPacket(String questId, int stageIndex, List<Marker> markers) { this(questId, stageIndex, markers, false); }
    /**
     * Builds the empty snapshot from an empty quest id, stage 0 and no markers.
     */
    public static S2CQuestTrackingPacket cleared() { return new S2CQuestTrackingPacket("", 0, List.of()); }
    public record Marker(String objectiveId, String dimension, String label, Vec3 position, UUID entity, String state) {}
    /**
     * Checks the marker limit after copying, so encode never writes more than three markers.
     */
    public S2CQuestTrackingPacket { markers = List.copyOf(markers); if (markers.size() > 3) throw new IllegalArgumentException("标记最多三个"); }
    public static void encode(S2CQuestTrackingPacket message, FriendlyByteBuf buffer) {
        // Order is quest id, stage, select flag, marker count, then markers; decode reads in the
        // same order.
        buffer.m_130072_(message.questId(), 256); buffer.m_130130_(message.stageIndex()); buffer.writeBoolean(message.selectQuest()); buffer.m_130130_(message.markers().size());
        for (Marker marker : message.markers()) {
            buffer.m_130072_(marker.objectiveId(), 256); buffer.m_130072_(marker.dimension(), 256); buffer.m_130072_(marker.label(), 256);
            buffer.writeDouble(marker.position().f_82479_); buffer.writeDouble(marker.position().f_82480_); buffer.writeDouble(marker.position().f_82481_);
            // A flag before the UUID lets a marker have no entity; the state is capped at 32
            // characters.
            buffer.writeBoolean(marker.entity() != null); if (marker.entity() != null) buffer.m_130077_(marker.entity()); buffer.m_130072_(marker.state(), 32);
        }
    }
    public static S2CQuestTrackingPacket decode(FriendlyByteBuf buffer) {
        String quest = buffer.m_130136_(256); int stage = buffer.m_130242_(); boolean select = buffer.readBoolean(); int size = buffer.m_130242_();
        // Stage indices are limited to 0–63 here; encode does not check them, so a larger index
        // fails only when decoded.
        if (stage < 0 || stage >= 64 || size < 0 || size > 3) throw new IllegalArgumentException("追踪快照大小或阶段无效");
        ArrayList<Marker> markers = new ArrayList<>();
        for (int i = 0; i < size; i++) markers.add(new Marker(buffer.m_130136_(256), buffer.m_130136_(256), buffer.m_130136_(256),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readBoolean() ? buffer.m_130259_() : null, buffer.m_130136_(32)));
        return new S2CQuestTrackingPacket(quest, stage, markers, select);
    }
    public static void handle(S2CQuestTrackingPacket message, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> QuestTrackingClient.receive(message))); c.setPacketHandled(true);
    }
}
