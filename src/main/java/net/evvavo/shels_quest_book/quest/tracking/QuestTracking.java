/*
 * Keeps one tracked quest stage per player and the map markers for its visible objectives, and
 * sends every change to that player's client as a tracking packet. track builds or reuses a
 * Session, refresh turns the current targets into Tracking markers, and markers that need a world
 * search are queued in SEARCHES, which serverTick advances one key per tick. playerTick
 * revalidates every fifth tick, refreshes, and follows entity targets, and QuestEvent triggers the
 * same revalidation. All state sits in static maps keyed by player UUID, shared by every handler
 * and cleared on logout and server stop; STRUCTURE_CACHE lets a found location be reused without a
 * new search.
 */
package net.evvavo.shels_quest_book.quest.tracking;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.api.event.QuestEvent;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CQuestTrackingPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestLocation;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.quest.registry.QuestRegistry;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

/** 维护这名玩家一次只选择一个任务阶段进行追踪 */
@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class QuestTracking {
    /**
     * Queue entry naming one marker; record equality lets settle remove a specific key from
     * SEARCHES.
     */
    private record SearchKey(UUID player, String objective) {}
    /**
     * A finished search result: the level, where the player stood when it began, the found
     * position and its bounds.
     */
    private record CachedStructure(ServerLevel level, Vec3 origin, Vec3 position, BoundingBox bounds) {}
    private static final Map<UUID, Session> TRACKING = new HashMap<>();
    /**
     * Value read as now when each player's last search began its first step; new searches start at
     * least 200 after it.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    /**
     * When each player's last entity scan ran; scans are kept at least 40 apart per player.
     */
    private static final Map<UUID, Long> LAST_ENTITY_SCAN = new HashMap<>();
    private static final Queue<SearchKey> SEARCHES = new ArrayDeque<>();
    /**
     * Per player, insertion-ordered so the oldest entry is evicted first once more than 16 are
     * held.
     */
    private static final Map<UUID, LinkedHashMap<QuestLocation, CachedStructure>> STRUCTURE_CACHE = new HashMap<>();

    /**
     * Live marker state for one objective; state is "active", "searching" or "last_known" and is
     * sent to the client as is.
     */
    private static class Tracking {
        final QuestLocation location;
        final ServerLevel level;
        final LocationSearch search;
        final Vec3 origin;
        /**
         * Starts at the location's coordinates and is replaced by a search result or the followed
         * entity's position.
         */
        Vec3 position;
        UUID entity;
        String state;
        /**
         * Earliest now at which a search step or entity scan may run for this marker.
         */
        long searchAfter;
        /**
         * Set once the first step has passed the per-player LAST_REQUEST spacing; later steps skip
         * that check.
         */
        boolean searchStarted;

        Tracking(QuestLocation location, ServerLevel level, LocationSearch search, Vec3 origin) {
            this.location = location;
            this.level = level;
            this.search = search;
            this.origin = origin;
            this.position = new Vec3(location.x(), location.y(), location.z());
            // With no search object the marker is shown at once at the fixed coordinates.
            this.state = search == null ? "active" : "searching";
        }
    }

    /**
     * One player's tracked quest at one stage index; a stage change makes the session invalid, so
     * it is rebuilt.
     */
    private static class Session {
        final String questId;
        final int stage;
        List<String> requested;
        /**
         * Insertion order is kept, so markers reach the client in objective order.
         */
        final Map<String, Tracking> markers = new LinkedHashMap<>();
        /**
         * Objectives whose tracking ended (nothing found, failure, entity no longer matching);
         * refresh will not recreate them while their location stays the same.
         */
        final Map<String, QuestLocation> settled = new HashMap<>();

        Session(String questId, int stage, List<String> requested) {
            this.questId = questId;
            this.stage = stage;
            this.requested = requested;
        }
    }

    private QuestTracking() {}

    /** 按玩家当前任务进度构造可见 objective 的追踪目标 */
    private static List<QuestTrackingTargets.Target> targets(ServerPlayer player, QuestDefinition quest, List<String> visibleObjectives) {
        // The view and the progress map use the player's current stage, so finished objectives
        // drop out of the targets.
        QuestProgress progress = progress(player);
        if (quest == null) {
            return List.of();
        }
        QuestDefinition view = progress.currentView(quest);
        Map<String, Integer> progressById = new HashMap<>();
        view.objectives().forEach(objective -> progressById.put(objective.id(), progress.progress(quest, objective)));
        return QuestTrackingTargets.visible(view, progressById, visibleObjectives, progress.status(quest));
    }

    /** 记住所选任务并开始追踪，成功时通知客户端选中该任务 */
    public static boolean track(ServerPlayer player, String questId) {
        if (player.m_213877_() || !player.m_6084_()) return false;
        // An empty id is rejected here, although rememberSelection alone would accept it as
        // clearing the selection.
        if (questId.isEmpty() || !rememberSelection(player, questId)) return false;

        // The empty list filters out every target, so the session starts with no markers; the send
        // below then flags the quest as selected on the client.
        boolean marked = track(player, questId, List.of());
        if (marked) send(player, TRACKING.get(player.m_20148_()), true);
        return marked;
    }

    /**
     * Stores the choice in the player's progress; an empty id clears it, and any other id is
     * stored only when that quest is ACTIVE or READY.
     */
    public static boolean rememberSelection(ServerPlayer player, String questId) {
        QuestProgress progress = progress(player);
        if (!questId.isEmpty()) {
            QuestDefinition quest = QuestRegistry.get(questId);
            if (quest == null || (progress.status(quest) != QuestProgress.Status.ACTIVE && progress.status(quest) != QuestProgress.Status.READY)) {
                return false;
            }
        }
        progress.trackQuest(questId);
        return true;
    }

    public static void clearSelection(ServerPlayer player) {
        rememberSelection(player, "");
        stop(player);
        // A packet with an empty quest id and the select flag also clears the client's selection,
        // after the cleared packet sent by stop.
        QuestNetworkHandler.sendToClientPlayer(player, new S2CQuestTrackingPacket("", 0, List.of(), true));
    }

    public static boolean track(ServerPlayer player, String questId, List<String> visibleObjectives) {
        // More than three requested ids are refused, matching the limit of three in
        // QuestTrackingTargets.visible.
        if (player.m_213877_() || !player.m_6084_() || visibleObjectives.size() > 3) return false;
        QuestDefinition quest = QuestRegistry.get(questId);
        if (quest == null) return false;
        QuestProgress.Status status = progress(player).status(quest);
        if (status != QuestProgress.Status.ACTIVE && status != QuestProgress.Status.READY) return false;

        int stageIndex = progress(player).stageIndex(quest);
        Session session = TRACKING.get(player.m_20148_());
        // For the same quest and stage only the requested list changes, so existing markers and
        // running searches survive.
        if (session != null && session.questId.equals(questId) && session.stage == stageIndex) {
            session.requested = List.copyOf(visibleObjectives);
        } else {
            // Any other quest or stage first drops the old session and its queued searches.
            stop(player);
            session = new Session(questId, stageIndex, List.copyOf(visibleObjectives));
            TRACKING.put(player.m_20148_(), session);
        }
        refresh(player, session);
        send(player, session);
        return true;
    }

    /**
     * A session stays valid only while the quest exists, is ACTIVE or READY, and is still at the
     * stage the session was built for.
     */
    private static boolean valid(ServerPlayer player, Session session) {
        QuestDefinition quest = QuestRegistry.get(session.questId);
        return quest != null
                && (progress(player).status(quest) == QuestProgress.Status.ACTIVE
                || progress(player).status(quest) == QuestProgress.Status.READY)
                && progress(player).stageIndex(quest) == session.stage;
    }

    /**
     * Brings markers in line with the current targets and returns true when a marker was added or
     * removed.
     */
    private static boolean refresh(ServerPlayer player, Session session) {
        LinkedHashMap<String, QuestLocation> locations = new LinkedHashMap<>();
        for (QuestTrackingTargets.Target target : targets(player, QuestRegistry.get(session.questId), session.requested)) {
            locations.put(target.objectiveId(), target.location());
        }
        // A marker is dropped when its objective is no longer a target or its location changed.
        boolean changed = session.markers.entrySet().removeIf(entry -> !entry.getValue().location.equals(locations.get(entry.getKey())));
        // A changed or vanished location clears the settled entry, so a new location is tracked
        // again.
        session.settled.entrySet().removeIf(entry -> !entry.getValue().equals(locations.get(entry.getKey())));
        // Queued searches of markers that were just dropped are purged.
        SEARCHES.removeIf(key -> key.player().equals(player.m_20148_()) && !session.markers.containsKey(key.objective()));

        for (Map.Entry<String, QuestLocation> entry : locations.entrySet()) {
            if (session.markers.containsKey(entry.getKey()) || session.settled.containsKey(entry.getKey())) continue;
            Tracking tracking;
            try {
                tracking = create(player, entry.getValue());
            } catch (RuntimeException exception) {
                ShelsQuestBook.LOGGER.error("任务 {} 目标 {} 的追踪初始化失败", session.questId, entry.getKey(), exception);
                // The failed objective is settled so it is not retried on every refresh.
                session.settled.put(entry.getKey(), entry.getValue());
                error(player, "unavailable");
                continue;
            }
            // Null means no marker for now, and the objective stays unsettled, so a later refresh
            // tries it again.
            if (tracking == null) continue;
            session.markers.put(entry.getKey(), tracking);
            changed = true;
            if (tracking.search != null) SEARCHES.add(new SearchKey(player.m_20148_(), entry.getKey()));
        }
        return changed;
    }

    private static Tracking create(ServerPlayer player, QuestLocation location) {
        // The dimension string is resolved to a level on the player's server; an unknown dimension
        // gives null.
        ServerLevel level = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(location.dimension())));
        if (level == null) return null;
        // Only "position" locations can be marked in another level than the player's.
        if (!location.type().equals("position") && player.m_284548_() != level) return null;

        long now = player.m_20194_().m_129783_().m_46467_();
        CachedStructure cached = STRUCTURE_CACHE
                .getOrDefault(player.m_20148_(), new LinkedHashMap<>())
                .get(location);
        // A cached result is reused only for world-searched locations in the same level, when the
        // cache origin compared by m_82557_ to the player's current position is within 16384, and
        // when the cached position passes the level's m_6857_ check.
        boolean loaded = location.searchesWorld()
                && cached != null
                && cached.level() == level
                && cached.origin().m_82557_(player.m_20182_()) <= 16384D
                && level.m_6857_().m_61937_(BlockPos.m_274446_(cached.position()));
        // Other types get no search object and show their fixed coordinates, except "entity",
        // which is resolved in playerTick instead.
        LocationSearch search = loaded ? null : switch (location.type()) {
            case "structure" -> new StructureSearch(level, location, player.m_20183_());
            case "biome" -> new BiomeSearch(level, location, player.m_20183_());
            case "poi" -> new PoiSearch(level, location, player.m_20183_());
            default -> null;
        };
        Tracking tracking = new Tracking(location, level, search, player.m_20182_());
        if (loaded) tracking.position = cached.position();
        // Keeps new searches spaced from the last one; e.g. a last request at 1000 and now at 1050
        // gives searchAfter 1200, while a player with no request yet gets now.
        tracking.searchAfter = Math.max(
                now,
                LAST_REQUEST.getOrDefault(player.m_20148_(), Long.MIN_VALUE / 2) + 200L);
        // Entity markers start searching at once and have no search object, so they are never
        // queued in SEARCHES.
        if (location.type().equals("entity")) {
            tracking.state = "searching";
            tracking.searchAfter = now;
        }
        return tracking;
    }

    /**
     * A target without ":" is read as one entity UUID; otherwise the matching entity with the
     * smallest m_20280_ value relative to the player is picked, or null if none matches.
     */
    private static Entity resolveEntity(ServerPlayer player, Tracking tracking) {
        String target = tracking.location.target();
        if (!target.contains(":")) {
            Entity entity = tracking.level.m_8791_(UUID.fromString(target));
            return entity != null && tracking.location.matchesEntity(entity) ? entity : null;
        }
        Entity nearest = null;
        double score = Double.MAX_VALUE;
        for (Entity entity : tracking.level.m_8583_()) {
            if (!tracking.location.matchesEntity(entity)) continue;
            double next = entity.m_20280_(player);
            if (next < score) {
                nearest = entity;
                score = next;
            }
        }
        return nearest;
    }

    /**
     * An empty questId stops whatever is tracked; the cleared packet goes out only when a session
     * existed.
     */
    public static void stop(ServerPlayer player, String questId) {
        Session session = TRACKING.get(player.m_20148_());
        if (session == null || (!questId.isEmpty() && !session.questId.equals(questId))) return;
        TRACKING.remove(player.m_20148_());
        SEARCHES.removeIf(key -> key.player().equals(player.m_20148_()));
        QuestNetworkHandler.sendToClientPlayer(player, S2CQuestTrackingPacket.cleared());
    }

    public static void stop(ServerPlayer player) {
        stop(player, "");
    }

    /**
     * Also forgets spacing times and cached results, so the next search starts without delay or
     * cache.
     */
    public static void reset(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        stop(player);
        SEARCHES.removeIf(key -> key.player().equals(uuid));
        LAST_REQUEST.remove(uuid);
        LAST_ENTITY_SCAN.remove(uuid);
        STRUCTURE_CACHE.remove(uuid);
    }

    private static void send(ServerPlayer player, Session session) {
        send(player, session, false);
    }

    /**
     * Each marker carries its objective id, dimension, label, position, followed entity and state;
     * selectQuest asks the client to select the quest too.
     */
    private static void send(ServerPlayer player, Session session, boolean selectQuest) {
        QuestNetworkHandler.sendToClientPlayer(
                player,
                new S2CQuestTrackingPacket(
                        session.questId,
                        session.stage,
                        session.markers.entrySet().stream()
                                .map(entry -> {
                                    Tracking tracking = entry.getValue();
                                    return new S2CQuestTrackingPacket.Marker(
                                            entry.getKey(),
                                            tracking.location.dimension(),
                                            tracking.location.label(),
                                            tracking.position,
                                            tracking.entity,
                                            tracking.state);
                                })
                                .toList(),
                        selectQuest));
    }

    /**
     * Moves an objective from markers to settled and removes its queued search.
     */
    private static void settle(ServerPlayer player, Session session, String objectiveId) {
        Tracking tracking = session.markers.remove(objectiveId);
        if (tracking != null) session.settled.put(objectiveId, tracking.location);
        SEARCHES.remove(new SearchKey(player.m_20148_(), objectiveId));
    }

    private static QuestProgress progress(ServerPlayer player){
        return QuestManager.get(player);
    }

    private static void error(ServerPlayer player, String state) {
        player.m_5661_(Component.m_237115_("quest.shels_quest_book.tracking." + state), true);
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Only one queued search is stepped per server tick, spreading the work; unfinished keys
        // go back to the tail, so several searches take turns.
        if (event.phase != TickEvent.Phase.END) return;

        SearchKey key = SEARCHES.poll();
        if (key == null) return;

        Session session = TRACKING.get(key.player());
        Tracking tracking = session == null ? null : session.markers.get(key.objective());
        // Stale keys for dropped, finished or non-searching markers are discarded here without
        // requeueing.
        if (tracking == null || tracking.search == null || !tracking.state.equals("searching")) return;

        ServerPlayer player = tracking.level.m_7654_().m_6846_().m_11259_(key.player());
        if (player == null) return;
        // When either check fails the key is requeued unstepped, so the search resumes later.
        if (player.m_213877_() || !player.m_6084_()) {
            SEARCHES.add(key);
            return;
        }
        if (!valid(player, session)) {
            stop(player);
            return;
        }
        // The marker is dropped but not settled, so refresh recreates it once the player is back
        // in that level.
        if (player.m_284548_() != tracking.level) {
            session.markers.remove(key.objective());
            send(player, session);
            return;
        }

        long now = player.m_20194_().m_129783_().m_46467_();
        // Waiting keys are requeued and checked again on a later tick.
        if (now < tracking.searchAfter) {
            SEARCHES.add(key);
            return;
        }

        try {
            if (!tracking.searchStarted) {
                long previous = LAST_REQUEST.getOrDefault(player.m_20148_(), Long.MIN_VALUE / 2);
                // Long.MIN_VALUE / 2 as default keeps previous + 200 far below now, so a player's
                // first search starts at once.
                if (now < previous + 200L) {
                    SEARCHES.add(key);
                    return;
                }
                LAST_REQUEST.put(player.m_20148_(), now);
                tracking.searchStarted = true;
            }

            tracking.search.step();
            if (!tracking.search.finished()) {
                SEARCHES.add(key);
                return;
            }

            // A finished search with no result settles the objective and tells the player nothing
            // was found.
            if (tracking.search.found() == null) {
                settle(player, session, key.objective());
                error(player, "not_found");
                send(player, session);
                return;
            }

            tracking.position = tracking.search.found();
            tracking.state = "active";
            LinkedHashMap<QuestLocation, CachedStructure> cache = STRUCTURE_CACHE.computeIfAbsent(player.m_20148_(), ignored -> new LinkedHashMap<>());
            // Removing before putting moves the entry to the end of insertion order, so the while
            // loop below evicts the longest-held entries first.
            cache.remove(tracking.location);
            cache.put(tracking.location, new CachedStructure(
                    tracking.level,
                    tracking.origin,
                    tracking.position,
                    tracking.search.bounds()));
            while (cache.size() > 16) cache.remove(cache.keySet().iterator().next());
            send(player, session);
        } catch (RuntimeException exception) {
            ShelsQuestBook.LOGGER.error("任务 {} 目标 {} 的 {} 地点搜索失败", session.questId, key.objective(), tracking.location.type(), exception);
            // Any runtime failure of the search ends tracking of that objective instead of
            // retrying it.
            settle(player, session, key.objective());
            error(player, "unavailable");
            send(player, session);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Runs only when f_19797_ is a multiple of 5, for server players that pass both checks.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.m_213877_() || !player.m_6084_() || player.f_19797_ % 5 != 0) return;
        Session session = TRACKING.get(player.m_20148_());
        if (session == null) return;
        if (!valid(player, session)) {
            stop(player);
            return;
        }

        boolean changed = refresh(player, session);
        long now = player.m_20194_().m_129783_().m_46467_();
        boolean scanned = false;
        // Iterates a copy because settle removes entries from markers during the loop.
        for (Map.Entry<String, Tracking> entry : List.copyOf(session.markers.entrySet())) {
            Tracking tracking = entry.getValue();
            // An entity scan needs no followed entity yet, the same level, this marker's
            // searchAfter, and 40 since the player's last scan of any marker.
            if (tracking.location.type().equals("entity") && tracking.entity == null && player.m_284548_() == tracking.level && now >= tracking.searchAfter && now >= LAST_ENTITY_SCAN.getOrDefault(player.m_20148_(), Long.MIN_VALUE / 2) + 40L) {
                Entity entity = resolveEntity(player, tracking);
                scanned = true;
                // Whether or not a match is found, this marker is not scanned again for 40.
                tracking.searchAfter = now + 40L;
                if (entity != null) {
                    tracking.entity = entity.m_20148_();
                    tracking.position = entity.m_20191_().m_82399_();
                    tracking.state = "active";
                    changed = true;
                }
            }
            if (tracking.entity != null) {
                Entity entity = tracking.level.m_8791_(tracking.entity);
                // A followed entity that no longer matches is dropped: a type target (with ":")
                // goes back to searching at once, a UUID target is settled.
                if (entity != null && !tracking.location.matchesEntity(entity)) {
                    if (tracking.location.target().contains(":")) {
                        tracking.entity = null;
                        tracking.state = "searching";
                        tracking.searchAfter = now;
                    } else {
                        settle(player, session, entry.getKey());
                    }
                    changed = true;
                    continue;
                }
                if (entity != null) {
                    tracking.position = entity.m_20191_().m_82399_();
                    tracking.state = "active";
                } else {
                    // An entity not found in the level keeps its last position and is shown as
                    // "last_known".
                    tracking.state = "last_known";
                }
                // While an entity is followed, a packet is sent on every run of this handler.
                changed = true;
            }
        }
        if (scanned) LAST_ENTITY_SCAN.put(player.m_20148_(), now);
        if (changed) send(player, session);
    }

    @SubscribeEvent
    public static void changed(QuestEvent event) {
        Session session = TRACKING.get(event.player().m_20148_());
        if (session == null) return;
        if (event.player().m_213877_() || !event.player().m_6084_()) return;
        if (!valid(event.player(), session)) stop(event.player());
        else if (refresh(event.player(), session)) send(event.player(), session);
    }

    @SubscribeEvent
    public static void reloaded(OnDatapackSyncEvent event) {
        // Cached results are dropped only when the sync event carries no single player.
        if (event.getPlayer() == null) STRUCTURE_CACHE.clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().m_20148_();
        TRACKING.remove(uuid);
        LAST_REQUEST.remove(uuid);
        LAST_ENTITY_SCAN.remove(uuid);
        STRUCTURE_CACHE.remove(uuid);
        SEARCHES.removeIf(key -> key.player().equals(uuid));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        TRACKING.clear();
        LAST_REQUEST.clear();
        LAST_ENTITY_SCAN.clear();
        STRUCTURE_CACHE.clear();
        SEARCHES.clear();
    }
}
