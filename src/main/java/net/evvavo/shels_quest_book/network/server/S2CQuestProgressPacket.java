/*
 * Carries the client's full quest list: each entry holds a quest definition plus that player's
 * progress on it, and the panel rebuilds quests from this data alone. encode writes every field of
 * each Entry in a fixed order, and decode must read them back in exactly that order, because
 * nothing in the stream marks where a field starts. decode checks sizes as it reads, rebuilds each
 * QuestDefinition through its with-chain and makes the Entry. handle then passes the packet to the
 * quest screen on the client thread. writeRewards and readRewards are public because the reward
 * notice packet uses the same reward layout.
 */
package net.evvavo.shels_quest_book.network.server;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.quest.screen.QuestScreen;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestLocation;
import net.evvavo.shels_quest_book.quest.definition.QuestNotificationIcon;
import net.evvavo.shels_quest_book.quest.definition.QuestObjectiveRule;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestRepeat;
import net.evvavo.shels_quest_book.quest.definition.QuestStage;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

/**
 * openPanel and trackedQuest are sent alongside the entries; trackedQuest may be null, and encode
 * writes a presence flag before it.
 */
public record S2CQuestProgressPacket(boolean openPanel, List<Entry> entries, String trackedQuest) {
    /**
     * Used when no tracked quest is sent; the null is written as a false flag, not as a string.
     */
    public S2CQuestProgressPacket(boolean openPanel, List<Entry> entries) { this(openPanel, entries, null); }
    /**
     * List.copyOf makes the list immutable and throws on a null list or null element, so later
     * changes to the caller's list do not alter the packet.
     */
    public S2CQuestProgressPacket { entries = List.copyOf(entries); }
    /**
     * resetRemaining and resetDayTime are passed through as plain longs; the shorter constructors
     * set them to -1 and 0.
     */
    public record Entry(QuestDefinition quest, QuestProgress.Status status, Map<String, Integer> counts, int stageIndex, boolean firstCompleted, long resetRemaining, long resetDayTime) {
        /**
         * Every Entry, including one built by decode, checks the stage index here, so a bad index
         * from the network fails at construction. For a quest with 3 stages, only 0, 1 and 2 pass.
         * Map.copyOf also rejects null keys or values in counts.
         */
        public Entry { counts = Map.copyOf(counts); if (stageIndex < 0 || stageIndex >= quest.stageCount()) throw new IllegalArgumentException("任务阶段索引无效"); }
        /**
         * The shorter constructors chain down to the full one, so the stage index check always
         * runs. Fewer arguments mean stage 0, no counts, not first-completed, and reset values -1
         * and 0.
         */
        public Entry(QuestDefinition quest, QuestProgress.Status status, Map<String, Integer> counts, int stageIndex, boolean first) { this(quest, status, counts, stageIndex, first, -1L, 0L); }
        public Entry(QuestDefinition quest, QuestProgress.Status status, Map<String, Integer> counts, int stageIndex) { this(quest, status, counts, stageIndex, false); }
        public Entry(QuestDefinition quest, QuestProgress.Status status, Map<String, Integer> counts) { this(quest, status, counts, 0); }
        public Entry(QuestDefinition quest, QuestProgress.Status status) { this(quest, status, Map.of(), 0); }
        /**
         * Hands the stage index to the definition's stageView to get the quest as shown for the
         * current stage.
         */
        public QuestDefinition displayQuest() { return quest.stageView(stageIndex); }
        /**
         * Returns null for a quest without stages, so callers such as stageTitle must handle null;
         * otherwise the index was checked in the constructor.
         */
        public QuestStage stage() { return quest.stages().isEmpty() ? null : quest.stages().get(stageIndex); }
        /**
         * The stage number is 1-based for display: index 0 of a 3-stage quest gives arguments 1
         * and 3, plus the translated stage title, or an empty string when there is no stage.
         */
        public Component stageTitle() { return Component.m_237110_("quest.shels_quest_book.stage", stageIndex + 1, quest.stageCount(), stage() == null ? "" : Component.m_237115_(stage().title())); }
    }
    /**
     * Only objective ids and their counts come from the Entry's progress; all other fields come
     * from the QuestDefinition, so the definition is sent in full with every entry.
     */
    public static void encode(S2CQuestProgressPacket message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.openPanel());
        // A flag precedes the tracked quest id so decode can restore null; the id is capped at 256
        // characters on both sides.
        buffer.writeBoolean(message.trackedQuest() != null);
        if (message.trackedQuest() != null) buffer.m_130072_(message.trackedQuest(), 256);
        buffer.m_130130_(message.entries().size());
        for (Entry entry : message.entries()) {
            QuestDefinition q = entry.quest();
            buffer.m_130070_(q.id());
            buffer.m_130085_(q.categoryId());
            buffer.m_130068_(q.completion());
            buffer.m_130068_(q.repeat());
            buffer.m_130130_(q.cooldownSeconds());
            // The icon takes two flags and one resource location: first whether an icon exists,
            // then whether it is a texture. If it is not a texture, the item location is written
            // in the same slot, and decode chooses QuestNotificationIcon.texture or .item from
            // that flag.
            buffer.writeBoolean(q.notificationIcon() != null);
            if (q.notificationIcon() != null) {
                buffer.writeBoolean(q.notificationIcon().texture() != null);
                buffer.m_130085_(q.notificationIcon().texture() == null ? q.notificationIcon().item() : q.notificationIcon().texture());
            }
            buffer.m_130130_(q.objectives().size());
            for (QuestDefinition.Objective o : q.objectives()) {
                // Objective data is sent as JSON text and parsed back, and decode requires a JSON
                // object.
                buffer.m_130070_(o.id()); buffer.m_130070_(o.entity()); buffer.m_130130_(o.count()); buffer.m_130070_(o.label()); buffer.m_130070_(o.type()); buffer.m_130070_(o.data().toString());
                buffer.writeBoolean(o.optional());
                // Objectives without an entry in counts are sent as 0.
                buffer.m_130130_(entry.counts().getOrDefault(o.id(), 0));
            }
            buffer.m_130130_(q.prerequisites().size()); q.prerequisites().forEach(buffer::m_130070_);
            buffer.m_130130_(q.order()); buffer.m_130070_(q.textPrefix());
            // Each text key part is capped at 32 characters and each key at 512, and decode uses
            // the same caps.
            buffer.m_130130_(q.textKeys().size()); q.textKeys().forEach((part, key) -> { buffer.m_130072_(part, 32); buffer.m_130072_(key, 512); });
            writeRewards(buffer, q.rewards());
            writeRewards(buffer, q.firstRewards());
            buffer.writeBoolean(entry.firstCompleted());
            buffer.writeLong(entry.resetRemaining());
            buffer.writeLong(entry.resetDayTime());
            buffer.writeBoolean(q.location() != null);
            if (q.location() != null) buffer.m_130070_(q.location().toJson().toString());
            buffer.writeBoolean(q.submissionLocation() != null);
            if (q.submissionLocation() != null) buffer.m_130070_(q.submissionLocation().toJson().toString());
            // The quest-level rule is sent as its mode and count; each stage then sends its own
            // rule in the same two-field form.
            writeRule(buffer, q.objectiveRule());
            buffer.m_130130_(q.stages().size());
            for (QuestStage stage : q.stages()) {
                buffer.m_130070_(stage.id()); buffer.m_130070_(stage.title()); buffer.m_130070_(stage.description()); buffer.writeBoolean(stage.notifyOnAdvance());
                writeRule(buffer, stage.objectiveRule());
                buffer.writeBoolean(stage.location() != null);
                if (stage.location() != null) buffer.m_130070_(stage.location().toJson().toString());
                buffer.m_130130_(stage.objectives().size());
                // Stages send only objective ids, not whole objectives; decode resolves them
                // against the quest's objective list read earlier, so the objectives must come
                // before the stages.
                for (QuestDefinition.Objective o : stage.objectives()) buffer.m_130070_(o.id());
            }
            // Stage index and status come last in each entry, and decode reads them in this order.
            buffer.m_130130_(entry.stageIndex());
            buffer.m_130068_(entry.status());
        }
    }
    /**
     * A malformed or oversized payload makes decode throw instead of building a partial packet;
     * the size checks limit how much a single entry can make the client allocate.
     */
    public static S2CQuestProgressPacket decode(FriendlyByteBuf buffer) {
        boolean open = buffer.readBoolean();
        String tracked = buffer.readBoolean() ? buffer.m_130136_(256) : null;
        int size = buffer.m_130242_();
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String questId = buffer.m_130277_(); ResourceLocation categoryId = buffer.m_130281_();
            QuestPrimaryCategory category = QuestPrimaryCategory.fromCategoryId(categoryId);
            QuestDefinition.CompletionMode mode = buffer.m_130066_(QuestDefinition.CompletionMode.class); QuestRepeat repeat = buffer.m_130066_(QuestRepeat.class); int cooldown = QuestRepeat.requireCooldown(buffer.m_130242_());
            // Nested conditional: the outer flag gives presence, the inner flag chooses texture or
            // item, and a resource location follows only when the outer flag is true.
            QuestNotificationIcon icon = buffer.readBoolean() ? buffer.readBoolean() ? QuestNotificationIcon.texture(buffer.m_130281_()) : QuestNotificationIcon.item(buffer.m_130281_()) : null;
            int goalCount = readSize(buffer); List<QuestDefinition.Objective> goals = new ArrayList<>(); Map<String, Integer> counts = new HashMap<>();
            for (int j = 0; j < goalCount; j++) {
                QuestDefinition.Objective objective = new QuestDefinition.Objective(buffer.m_130277_(), buffer.m_130277_(), buffer.m_130242_(), buffer.m_130277_(), buffer.m_130277_(), JsonParser.parseString(buffer.m_130277_()).getAsJsonObject())
                        .withOptional(buffer.readBoolean());
                // Each received count is clamped to the range from 0 to the objective's target.
                // With a target of 5, a value of 7 becomes 5 and -2 becomes 0.
                goals.add(objective); counts.put(objective.id(), Math.max(0, Math.min(objective.count(), buffer.m_130242_())));
            }
            int preCount = readSize(buffer); List<String> prerequisites = new ArrayList<>();
            for (int j = 0; j < preCount; j++) prerequisites.add(buffer.m_130277_());
            int order = buffer.m_130242_(); String prefix = buffer.m_130277_();
            int textKeyCount = buffer.m_130242_();
            // At most 3 text key pairs are accepted, and a repeated part name is rejected through
            // putIfAbsent, so one part cannot silently replace another.
            if (textKeyCount < 0 || textKeyCount > 3) throw new IllegalArgumentException("任务翻译键过多");
            Map<String, String> textKeys = new HashMap<>();
            for (int j = 0; j < textKeyCount; j++) {
                if (textKeys.putIfAbsent(buffer.m_130136_(32), buffer.m_130136_(512)) != null) throw new IllegalArgumentException("任务翻译键重复");
            }
            List<QuestDefinition.Reward> rewards = readRewards(buffer); List<QuestDefinition.Reward> firstRewards = readRewards(buffer); boolean firstCompleted = buffer.readBoolean();
            long resetRemaining = buffer.readLong();
            long resetDayTime = buffer.readLong();
            QuestLocation location = buffer.readBoolean() ? QuestLocation.fromJson(JsonParser.parseString(buffer.m_130277_()).getAsJsonObject()) : null;
            QuestLocation submissionLocation = buffer.readBoolean() ? QuestLocation.fromJson(JsonParser.parseString(buffer.m_130277_()).getAsJsonObject()) : null;
            QuestObjectiveRule rule = readRule(buffer);
            // goalById maps objective ids to the objectives just read, so stages share the same
            // Objective instances as the quest. If two objectives share an id, the later one wins.
            int stageCount = readSize(buffer); List<QuestStage> stages = new ArrayList<>(); Map<String, QuestDefinition.Objective> goalById = new HashMap<>(); goals.forEach(g -> goalById.put(g.id(), g)); int stageGoalTotal = 0;
            for (int j = 0; j < stageCount; j++) {
                String stageId = buffer.m_130277_(), title = buffer.m_130277_(), description = buffer.m_130277_(); boolean notify = buffer.readBoolean(); QuestObjectiveRule stageRule = readRule(buffer);
                QuestLocation stageLocation = buffer.readBoolean() ? QuestLocation.fromJson(JsonParser.parseString(buffer.m_130277_()).getAsJsonObject()) : null;
                // Unlike readSize, which limits each stage alone, stageGoalTotal caps the
                // objectives across all stages of the quest at 64. Two stages of 40 pass each
                // per-stage check but fail here.
                int stageGoalCount = readSize(buffer); stageGoalTotal += stageGoalCount; if (stageGoalTotal > 64) throw new IllegalArgumentException("阶段目标总数过多"); List<QuestDefinition.Objective> stageGoals = new ArrayList<>();
                // A stage naming an id that is not among the quest's objectives aborts the decode.
                for (int k = 0; k < stageGoalCount; k++) { QuestDefinition.Objective objective = goalById.get(buffer.m_130277_()); if (objective == null) throw new IllegalArgumentException("阶段引用不存在的目标"); stageGoals.add(objective); }
                stages.add(new QuestStage(stageId, title, description, stageGoals, stageLocation, notify).withObjectiveRule(stageRule));
            }
            // The constructor gets the category resolved from the id, and withCategoryId keeps the
            // raw id, so an id that fromCategoryId maps to a broader category still survives the
            // round trip.
            QuestDefinition q = new QuestDefinition(questId, category, mode, goals, prerequisites, order, prefix, rewards, location, stages).withCategoryId(categoryId).withTextKeys(textKeys).withFirstRewards(firstRewards).withRepeat(repeat, cooldown).withNotificationIcon(icon).withSubmissionLocation(submissionLocation).withObjectiveRule(rule);
            int stageIndex = buffer.m_130242_();
            // Entry's constructor checks stageIndex against this rebuilt definition's stages.
            entries.add(new Entry(q, buffer.m_130066_(QuestProgress.Status.class), counts, stageIndex, firstCompleted, resetRemaining, resetDayTime));
        }
        return new S2CQuestProgressPacket(open, entries, tracked);
    }
    private static void writeRule(FriendlyByteBuf buffer, QuestObjectiveRule rule) { buffer.m_130068_(rule.mode()); buffer.m_130130_(rule.count()); }
    private static QuestObjectiveRule readRule(FriendlyByteBuf buffer) { return new QuestObjectiveRule(buffer.m_130066_(QuestObjectiveRule.Mode.class), buffer.m_130242_()); }
    /**
     * Each reward is sent as id, type and JSON data text, preceded by the count; readRewards reads
     * the same layout.
     */
    public static void writeRewards(FriendlyByteBuf buffer, List<QuestDefinition.Reward> rewards) { buffer.m_130130_(rewards.size()); for (QuestDefinition.Reward reward : rewards) { buffer.m_130070_(reward.id()); buffer.m_130070_(reward.type()); buffer.m_130070_(reward.data().toString()); } }
    /**
     * readSize caps the list at 64 rewards, and the result is immutable.
     */
    public static List<QuestDefinition.Reward> readRewards(FriendlyByteBuf buffer) { int size = readSize(buffer); List<QuestDefinition.Reward> rewards = new ArrayList<>(); for (int i = 0; i < size; i++) rewards.add(new QuestDefinition.Reward(buffer.m_130277_(), buffer.m_130277_(), JsonParser.parseString(buffer.m_130277_()).getAsJsonObject())); return List.copyOf(rewards); }
    /**
     * Negative or above-64 sizes throw; the limit applies to objectives, prerequisites, stages,
     * per-stage objectives and rewards alike.
     */
    private static int readSize(FriendlyByteBuf buffer) { int size = buffer.m_130242_(); if (size < 0 || size > 64) throw new IllegalArgumentException("任务目标或前置条件过多"); return size; }
    /**
     * enqueueWork moves the call off the network thread, and DistExecutor runs it only on the
     * client, so the server never loads QuestScreen.
     */
    public static void handle(S2CQuestProgressPacket message, Supplier<NetworkEvent.Context> context) { NetworkEvent.Context ctx = context.get(); ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> QuestScreen.receive(message))); ctx.setPacketHandled(true); }
}
