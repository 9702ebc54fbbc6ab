/*
 * Runs the client quest HUD from static state. Server progress packets go through receive into the
 * progress, frame-state and hidden-goal views. The client tick moves a shared animation clock
 * forward by 50 ms and advances the state. render and the preview entry points build a frame,
 * compute a cached, height-animated layout, and draw the header, the objective rows with progress
 * bars, the footer hints and a sliding banner. After each change, reconcileMarker sends the
 * selection and tracking marker to the server, but only after a progress snapshot has arrived and
 * only when its derived key has changed. reset clears every view and cache, and it also runs on
 * logout.
 */
package net.evvavo.shels_quest_book.client.quest.hud;

import com.mojang.blaze3d.platform.Window;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.client.quest.input.QuestKeyBindings;
import net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories;
import net.evvavo.shels_quest_book.client.quest.render.QuestCategoryColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestCategoryIcons;
import net.evvavo.shels_quest_book.client.quest.render.QuestHudColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestText;
import net.evvavo.shels_quest_book.client.quest.screen.QuestHudLayoutScreen;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.render.QuestSkinStyle;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;
import net.evvavo.shels_quest_book.config.client.ClientConfig;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SQuestSelectionPacket;
import net.evvavo.shels_quest_book.network.client.C2STrackQuestPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestNoticePacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.quest.tracking.QuestTrackingTargets;

/**
 * 任务 HUD 的客户端门面：驱动 {@link QuestHudState}（帧）、
 * {@link QuestHudProgress}（进度弧线）、{@link QuestHudObjectives}（目标列表）、
 * {@link QuestHudHiddenGoals}（隐藏目标语义）四个客户端视图，持有可复用的
 * {@link QuestHudText}/{@link QuestHudHints}，并向服务端同步选择与追踪标记。
 *
 * @see QuestHudState
 * @see QuestHudLayout
 */
@Mod.EventBusSubscriber(modid = "shels_quest_book", value = Dist.CLIENT)
public class QuestHud {

    // 状态模型
    private static final QuestHudMotion HEIGHT = new QuestHudMotion();
    /**
     * Footer hint animator, keyed per quest and stage in drawFrame; only in-game drawing uses it,
     * never the preview path.
     */
    private static final QuestHudHints HINTS = new QuestHudHints();
    private static final QuestHudState STATE = new QuestHudState();
    private static final QuestHudProgress PROGRESS = new QuestHudProgress();
    private static final QuestHudObjectives OBJECTIVES = new QuestHudObjectives();
    /**
     * Row animator used when the drawn quest differs from the live current quest, so the live
     * quest's row state in OBJECTIVES is kept separate from the other quest's rows.
     */
    private static final QuestHudObjectives TEMP_OBJECTIVES = new QuestHudObjectives();
    private static final QuestHudHiddenGoals HIDDEN_GOALS = new QuestHudHiddenGoals();
    private static final QuestHudText TEXT = new QuestHudText();
    /**
     * Separate text state for previews, so preview drawing and in-game drawing each keep their own
     * begin key and per-id text state.
     */
    private static final QuestHudText PREVIEW_TEXT = new QuestHudText();

    /**
     * 内容布局的缓存键：任务、阶段、屏幕尺寸、位置或目标上限任一变化即重算。
     */
    private record LayoutContext(String quest, int stage, int width, int height,
                                 QuestHudPosition position, int objectiveLimit) {
    }

    /**
     * Written only by non-preview frameLayout calls. A frame with a layoutEntry whose context
     * equals this one reuses contentLayout instead of the freshly computed layout.
     */
    private static LayoutContext contentLayoutContext;
    private static QuestHudLayout contentLayout;

    /**
     * Animation clock in milliseconds. It grows by 50 only on ticks where the interface is shown,
     * the game is not paused and the player is alive, so animations freeze otherwise; render adds
     * the partial-tick milliseconds on top.
     */
    private static long animationTime;
    /**
     * Key of the last marker sent. Empty means nothing is tracked on the server side, and clearing
     * it forces the next reconcile to resend even if the key is unchanged.
     */
    private static String markerKey = "";
    /**
     * Starts null, so the first reconcile after reset always sends the selection packet.
     */
    private static String savedSelection;
    /**
     * Set by the first receive; reconcileMarker sends nothing until it is true.
     */
    private static boolean hasSnapshot;
    /**
     * Compared by identity with the current player object; a different object clears markerKey so
     * the marker is sent again.
     */
    private static Object markerPlayer;
    /**
     * Visibility seen on the previous tick; tick compares it with the config to detect a toggle
     * and rerun settingsChanged.
     */
    private static boolean visibleLastTick = true;

    private QuestHud() {
    }

    /**
     * Monotonic wall-clock milliseconds used for STATE timing decisions. Unlike animationTime, it
     * keeps running while paused.
     */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    public static boolean tracking(String id) {
        return STATE.tracking(id);
    }

    public static List<S2CQuestProgressPacket.Entry> entries() {
        return STATE.entries();
    }

    /** 当前 HUD 上可见且尚未完成的目标 ID；待提交时只返回提交点。 */
    public static List<String> trackingObjectiveIds() {
        // Returns at most three ids: the single "$submission" sentinel when a submission point
        // applies, or the unfinished objectives among the rows actually shown.
        S2CQuestProgressPacket.Entry current = STATE.current();
        if (current == null) {
            return List.of();
        }
        // A pending submission point takes precedence over objectives, regardless of status, so
        // only the sentinel is reported.
        if (QuestTrackingTargets.submission(current.displayQuest(), current.status()) != null) {
            return List.of("$submission");
        }
        // Only ACTIVE quests list objectives; READY without a submission point or COMPLETED yields
        // an empty list.
        if (current.status() != QuestProgress.Status.ACTIVE) {
            return List.of();
        }
        // Uses a zero-delta frame. Unless a completion is being presented, the frame must show the
        // current stage with text at least 2% opaque, otherwise the objectives are not considered
        // visible.
        QuestHudState.Frame frame = STATE.frame(0F);
        boolean temporary = STATE.presentingCompletion();
        if (!temporary && (frame.entry() == null
            || frame.entry().stageIndex() != current.stageIndex() || frame.textOpacity() < 0.02F)) {
            return List.of();
        }
        // The layout uses the live window size and configured position, including hidden-notice
        // room, so its row count matches what drawFrame shows.
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        QuestHudLayout layout = layoutFor(current, window.m_85445_(),
            window.m_85446_(), ClientConfig.hudPosition());
        List<QuestDefinition.Objective> objectives = current.displayQuest().objectives();
        // Example: with three rows and counts iron 4/8, husk 1/3, torch 0/4, the result is [iron,
        // husk, torch]; had iron reached 8/8 it would be filtered out, leaving [husk, torch].
        return OBJECTIVES.rows(current, layout.rows(), animationTime,
                temporary || frame.banner() == null)
            .stream().map(row -> objectives.get(row.index()))
            .filter(objective -> current.counts().getOrDefault(objective.id(), 0) < objective.count())
            .map(QuestDefinition.Objective::id).limit(3).toList();
    }

    /** 判断给定任务阶段中的目标当前是否在 HUD 上可见。 */
    public static boolean markerVisible(String questId, int stage, String id) {
        // Quest id and stage must match the current entry before the visible id list is consulted,
        // so markers from another stage report false.
        S2CQuestProgressPacket.Entry current = STATE.current();
        return current != null && current.quest().id().equals(questId)
            && current.stageIndex() == stage && trackingObjectiveIds().contains(id);
    }

    /** 接收 S2C 进度同步：更新进度/隐藏目标语义，再交给 STATE 决策，并同步追踪标记。 */
    public static void receive(S2CQuestProgressPacket packet) {
        // The previous entry, visible ids and frame are captured before any view is updated,
        // because the hidden-goal diff below needs the pre-packet picture.
        S2CQuestProgressPacket.Entry previous = STATE.current();
        List<String> oldObjectives = trackingObjectiveIds();
        QuestHudState.Frame oldFrame = STATE.frame(0F);
        // True only when the old frame was showing the previous quest's same stage with no banner,
        // meaning its objectives were actually on screen.
        boolean oldActive = previous != null && oldFrame.entry() != null
            && oldFrame.banner() == null
            && oldFrame.entry().quest().id().equals(previous.quest().id())
            && oldFrame.entry().stageIndex() == previous.stageIndex();
        // Progress animations receive the new counts first, timed on the animation clock.
        PROGRESS.receive(packet.entries(), animationTime);
        // STATE applies auto-start, auto-switch and visibility settings, wall time and the
        // server's tracked quest to choose the current entry.
        STATE.receive(packet.entries(), ClientConfig.AUTO_START_TRACKING.get(),
            ClientConfig.AUTO_SWITCH_TRACKING.get(), ClientConfig.SHOW_QUEST_HUD.get(),
            now(), packet.trackedQuest());
        // From now on reconcileMarker is allowed to send packets.
        hasSnapshot = true;
        // Only when the HUD is shown and was displaying objectives does the hidden-goal view
        // animate the old-to-new difference; otherwise it just resynchronizes without a notice.
        if (oldActive && ClientConfig.SHOW_QUEST_HUD.get()) {
            HIDDEN_GOALS.receive(previous, STATE.current(), oldObjectives, animationTime);
        } else {
            HIDDEN_GOALS.synchronize(STATE.current());
        }
        // Selection or marker may have changed with the new entry, so the server is updated if the
        // key differs.
        reconcileMarker();
    }

    public static void toggle(String id) {
        // Toggling a tracked quest clears the selection; toggling any other quest selects it.
        boolean wasTracking = STATE.tracking(id);
        if (wasTracking) {
            STATE.clearSelection();
        } else {
            STATE.select(id);
        }
        // The hidden-goal view follows the new current entry, then the server is updated.
        HIDDEN_GOALS.synchronize(STATE.current());
        reconcileMarker();
    }

    /** 将服务端下发的选择应用到 HUD，并强制重新同步追踪标记。 */
    public static void selectFromServer(String id) {
        // An empty id clears the selection.
        if (id.isEmpty()) {
            STATE.clearSelection();
        } else if (!STATE.select(id)) {
            return;
        }
        HIDDEN_GOALS.synchronize(STATE.current());
        // Clearing the key forces a resend even when the derived key is unchanged.
        markerKey = "";
        reconcileMarker();
    }

    public static void settingsChanged() {
        settingsChanged(false);
    }

    /** 按当前配置重新应用 HUD 显示与追踪设置。 */
    public static void settingsChanged(boolean startIfEmpty) {
        // With startIfEmpty, the first quest is selected only if auto-start tracking is enabled.
        if (startIfEmpty && ClientConfig.AUTO_START_TRACKING.get()) {
            STATE.selectFirstIfEmpty();
        }
        // Hiding passes the auto-switch flag to STATE; showing starts a fade-in.
        if (!ClientConfig.SHOW_QUEST_HUD.get()) {
            STATE.hide(ClientConfig.AUTO_SWITCH_TRACKING.get());
        } else {
            STATE.fadeIn();
        }
        // Recording the visibility here keeps tick from calling this method again for the same
        // toggle.
        visibleLastTick = ClientConfig.SHOW_QUEST_HUD.get();
        if (!visibleLastTick) {
            // Hidden-goal notices are discarded while the HUD is hidden.
            HIDDEN_GOALS.reset();
        }
        reconcileMarker();
    }

    /** HUD 显示时，抑制已由 HUD 呈现的任务更新/就绪/完成通知。 */
    public static boolean suppress(S2CQuestNoticePacket packet) {
        // With the HUD hidden, notices are never suppressed.
        if (!ClientConfig.SHOW_QUEST_HUD.get()) return false;
        // Only translatable headings can match; literal headings always pass through.
        if (!(packet.heading().m_214077_() instanceof TranslatableContents heading)) return false;
        String key = heading.m_237508_();
        if (!key.equals("quest.shels_quest_book.toast_updated")
            && !key.equals("quest.shels_quest_book.toast_ready")
            && !key.equals("quest.shels_quest_book.toast_completed")) return false;
        // For the three matching keys, STATE decides from the quest id and wall time whether the
        // HUD already covers this notice.
        return STATE.suppressNotice(packet.questId(), now());
    }

    public static boolean suppress(String questId, Component heading) {
        // Builds a notice with an empty body and a false flag purely to run it through the same
        // filter.
        return suppress(new S2CQuestNoticePacket(questId, Component.m_237119_(), heading, false));
    }

    /**
     * 向服务端同步当前选择与追踪标记；仅在选择或标记内容变化时发送。
     */
    private static void reconcileMarker() {
        // Selection and marker are sent only after a snapshot exists and while player, level and
        // connection are present.
        Minecraft client = Minecraft.m_91087_();
        if (!hasSnapshot || client.f_91074_ == null || client.f_91073_ == null
            || client.m_91403_() == null) return;
        String currentSelection = STATE.selectedId();
        // The selection is synced before the liveness check below, so it is sent even when the
        // marker is not.
        if (!currentSelection.equals(savedSelection)) {
            savedSelection = currentSelection;
            QuestNetworkHandler.sendToServer(new C2SQuestSelectionPacket(currentSelection));
        }
        if (!client.f_91074_.m_6084_()) return;
        // A new player object invalidates the last marker key.
        if (markerPlayer != client.f_91074_) {
            markerPlayer = client.f_91074_;
            markerKey = "";
        }
        S2CQuestProgressPacket.Entry current = STATE.current();
        List<String> objectives = trackingObjectiveIds();
        // Key format is quest id, stage, visible ids, tracking targets and the current level's
        // identifier joined by "#", e.g. "q#1#[iron, husk]#…#…". It is empty unless the quest is
        // ACTIVE or READY.
        String next = current != null
            && (current.status() == QuestProgress.Status.ACTIVE
            || current.status() == QuestProgress.Status.READY)
            ? current.quest().id() + "#" + current.stageIndex() + "#" + objectives + "#"
            + QuestTrackingTargets.of(current.displayQuest(), current.counts(), current.status())
            + "#" + client.f_91073_.m_46472_().m_135782_() : "";
        // An unchanged key sends nothing.
        if (next.equals(markerKey)) return;
        // A move from a non-empty key to an empty one tells the server to clear the marker.
        if (next.isEmpty() && !markerKey.isEmpty()) {
            // 追踪结束：通知服务端清除标记
            QuestNetworkHandler.sendToServer(new C2STrackQuestPacket("", false));
        }
        markerKey = next;
        // Any change to a non-empty key resends the full marker with the visible ids.
        if (!next.isEmpty()) {
            QuestNetworkHandler.sendToServer(new C2STrackQuestPacket(current.quest().id(), true, objectives));
        }
    }

    /** 客户端 tick：推进动画时钟与 STATE，并处理可见性切换与标记同步。 */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing runs without a player and a level.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;

        boolean visible = ClientConfig.SHOW_QUEST_HUD.get();
        // A config toggle since the last tick reapplies the settings.
        if (visibleLastTick != visible) {
            settingsChanged();
        }
        // While hidden, STATE is hidden again every tick.
        if (!visible) {
            STATE.hide(ClientConfig.AUTO_SWITCH_TRACKING.get());
        }
        // At 20 ticks per second, each tick adds 50 ms to the clock. The clock and STATE stay
        // frozen while the interface is hidden, the game is paused or the player is dead.
        if (!minecraft.f_91066_.f_92062_ && !minecraft.m_91104_() && minecraft.f_91074_.m_6084_()) {
            animationTime += 50L;
            // STATE animations advance only while the HUD is visible.
            if (visible) STATE.advance(50L, ClientConfig.AUTO_SWITCH_TRACKING.get());
        }
        // Hidden goals follow the current entry every tick.
        HIDDEN_GOALS.synchronize(STATE.current());
        if (!minecraft.f_91074_.m_6084_()) {
            markerKey = ""; // 死亡后清空，复活时重新发送标记。
        } else reconcileMarker();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Category layout data is cleared as well as the HUD state.
        ClientQuestCategories.reset();
        reset();
    }

    /** 清空全部客户端 HUD 内存态。 */
    public static void reset() {
        // Every view, including the preview text and both row animators, is cleared.
        HEIGHT.reset(); HINTS.reset(); STATE.reset(); PROGRESS.reset(); OBJECTIVES.reset(); TEMP_OBJECTIVES.reset();
        HIDDEN_GOALS.reset(); TEXT.reset();
        PREVIEW_TEXT.reset(); animationTime = 0L; markerKey = "";
        markerPlayer = null;
        contentLayoutContext = null; contentLayout = null;
        // A null selection makes the next reconcile resend it; hasSnapshot false blocks all
        // sending until the next progress packet.
        savedSelection = null; hasSnapshot = false;
    }

    /**
     * 在游戏内绘制 HUD；界面隐藏、玩家死亡或处于布局编辑界面时跳过，暂停时不插值。
     */
    public static void render(GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Skips the same cases as visibleLayout, so both agree on when the HUD exists.
        if (!ClientConfig.SHOW_QUEST_HUD.get() || minecraft.f_91074_ == null
            || !minecraft.f_91074_.m_6084_() || minecraft.f_91073_ == null
            || minecraft.f_91066_.f_92062_
            || minecraft.f_91080_ instanceof QuestHudLayoutScreen) return;
        // Interpolates between ticks: partialTick 0.4 gives 20 ms added to the frame and to the
        // clock; paused or hidden gives 0, so the image holds still.
        float deltaMillis = minecraft.m_91104_() || minecraft.f_91066_.f_92062_
            ? 0.0F : partialTick * 50.0F;
        QuestHudState.Frame frame = STATE.frame(deltaMillis);
        // Draws with the configured position and without preview transforms.
        drawFrame(graphics, frame, screenWidth, screenHeight,
            ClientConfig.hudPosition(), animationTime + (long) deltaMillis, false);
    }

    /** 预览用条目：有当前追踪任务时使用它，否则使用内置示例任务。 */
    public static S2CQuestProgressPacket.Entry previewEntry() {
        S2CQuestProgressPacket.Entry current = STATE.current();
        // The live current quest is preferred so the layout editor shows real content.
        return current != null ? current : Preview.ENTRY;
    }

    /** 在任意窗口规模下返回任务 HUD 的稳态布局（不含运行时展开动画）。 */
    public static QuestHudLayout previewLayout(int screenWidth, int screenHeight,
                                               QuestHudPosition position) {
        // Passes no hidden-notice room and skips the height animation, giving the settled size at
        // any screen size.
        return layoutFor(previewEntry(), screenWidth, screenHeight, position, false);
    }

    /** 在给定位置渲染 HUD 预览。 */
    public static void renderPreview(GuiGraphics graphics, int screenWidth, int screenHeight,
                                     QuestHudPosition position, long time) {
        // Previews the live current quest when one exists, otherwise the sample quest.
        renderPreview(graphics, screenWidth, screenHeight, position, time, previewEntry());
    }

    /** 用内置示例任务渲染皮肤预览。 */
    public static void renderSkinPreview(GuiGraphics graphics, int screenWidth, int screenHeight,
                                         QuestHudPosition position) {
        // Always uses the sample quest at time zero, so the skin preview is the same every time.
        renderPreview(graphics, screenWidth, screenHeight, position, 0L, Preview.ENTRY);
    }

    private static void renderPreview(GuiGraphics graphics, int screenWidth, int screenHeight,
                                      QuestHudPosition position, long time,
                                      S2CQuestProgressPacket.Entry entry) {
        // A fixed frame with no banner, so preview drawing depends on no STATE animation.
        QuestHudState.Frame frame = new QuestHudState.Frame(
            entry, 1F, 1F, null, 0F, 0F);
        drawFrame(graphics, frame, screenWidth, screenHeight, position, time, true);
    }

    private static QuestHudLayout layoutFor(S2CQuestProgressPacket.Entry entry,
                                            int screenWidth, int screenHeight,
                                            QuestHudPosition position) {
        // Hidden-notice room is reserved only while the hidden-goal view is active for this entry
        // on the animation clock.
        return layoutFor(entry, screenWidth, screenHeight, position,
            HIDDEN_GOALS.active(entry, animationTime));
    }

    /** Computes the steady-state layout, optionally with room for the hidden-goal notice. */
    private static QuestHudLayout layoutFor(S2CQuestProgressPacket.Entry entry,
                                            int screenWidth, int screenHeight,
                                            QuestHudPosition position,
                                            boolean hiddenNotice) {
        List<QuestDefinition.Objective> objectives = entry.displayQuest().objectives();
        // Complete means READY, COMPLETED, or objective counts satisfying the quest's objective
        // rule; completion hides nothing here but is passed negated to the layout.
        boolean complete = entry.status() == QuestProgress.Status.READY
            || entry.status() == QuestProgress.Status.COMPLETED
            || entry.displayQuest().objectiveRule().met(objectives,
            objective -> entry.counts().getOrDefault(objective.id(), 0) >= objective.count());
        // The fourth argument is true only for READY quests whose completion mode is not AUTO, the
        // same test drawFrame uses for manualCompletion.
        QuestHudLayout unclamped = QuestHudLayout.of(
            screenWidth, screenHeight, objectives.size(),
            entry.status() == QuestProgress.Status.READY
                && entry.quest().completion() != net.evvavo.shels_quest_book.quest.definition
                .QuestDefinition.CompletionMode.AUTO, !complete, hiddenNotice);
        // The configured position places the unplaced layout for this screen size.
        return position.apply(unclamped, screenWidth, screenHeight);
    }

    public static QuestHudLayout visibleLayout(float partialTickFraction,
                                               int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns null in every case where render would draw nothing.
        if (!ClientConfig.SHOW_QUEST_HUD.get() || minecraft.f_91066_.f_92062_
            || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()
            || minecraft.f_91073_ == null
            || minecraft.f_91080_ instanceof QuestHudLayoutScreen) return null;
        // Paused games use zero delta, so layout queries match the frozen render.
        float delta = minecraft.m_91104_() ? 0F : partialTickFraction * 50F;
        QuestHudState.Frame frame = STATE.frame(delta);
        // A frame without an entry, or with panel opacity below 2%, is treated as invisible,
        // matching drawFrame's early return.
        return frame.entry() == null || frame.panelOpacity() < 0.02F ? null
            : frameLayout(frame, screenWidth, screenHeight,
            ClientConfig.hudPosition(), animationTime + (long) delta, false);
    }

    /**
     * 计算帧布局；非预览时缓存内容布局，并让高度按动画推进且不超出屏幕底部。
     */
    private static QuestHudLayout frameLayout(QuestHudState.Frame frame,
                                              int screenWidth, int screenHeight,
                                              QuestHudPosition position, long renderTime,
                                              boolean preview) {
        // A frame's layoutEntry, when present, drives sizing instead of its displayed entry.
        S2CQuestProgressPacket.Entry entry = frame.layoutEntry() == null
            ? frame.entry() : frame.layoutEntry();
        // Previews never reserve hidden-notice room.
        QuestHudLayout content = layoutFor(entry, screenWidth, screenHeight, position,
            !preview && HIDDEN_GOALS.active(entry, renderTime));
        if (!preview) {
            // The context includes the objective limit setting, so changing it forces a fresh
            // layout.
            LayoutContext current = new LayoutContext(entry.quest().id(),
                entry.stageIndex(), screenWidth, screenHeight, position,
                ClientConfig.HUD_OBJECTIVE_LIMIT.get());
            // A whole-panel fade for a quest other than the cached one restarts the height
            // animation.
            if (frame.wholePanelFade() && (contentLayoutContext == null
                || !current.quest().equals(contentLayoutContext.quest()))) {
                HEIGHT.reset(); // 整体淡入的新任务从头开始高度动画。
            }
            // 同一上下文的布局条目沿用上次缓存的内容布局。
            if (frame.layoutEntry() != null && current.equals(contentLayoutContext)) {
                content = contentLayout;
            } else {
                contentLayout = content;
                contentLayoutContext = current;
            }
        }
        // Compact completion reports the height of a one-objective layout with both flags false
        // instead of the content height.
        int reportedHeight = frame.compactCompletion()
            ? position.apply(QuestHudLayout.of(screenWidth, screenHeight, 1,
            false, false), screenWidth, screenHeight).height() : content.height();
        // Previews return the settled layout with no height animation or clamp.
        if (preview) return content;

        // The animated height moves toward reportedHeight and never drops below 18, the header
        // height.
        int boundedHeight = Math.max(18,
            (int) Math.ceil(HEIGHT.height(reportedHeight, renderTime)));
        // The height is capped to the space below the panel in unscaled units: screen 240, y 200,
        // scale 2 gives (40)/2 = 20.
        boundedHeight = Math.min(boundedHeight, Math.max(1, (int) ((screenHeight - content.y())
            / content.scale())));
        // Only the height differs from the content layout.
        return new QuestHudLayout(content.x(), content.y(), content.width(), content.rows(),
            boundedHeight, content.overflow(), content.scale());
    }

    private static void drawFrame(GuiGraphics graphics, QuestHudState.Frame frame,
                                  int screenWidth, int screenHeight, QuestHudPosition position,
                                  long renderTime, boolean previewTransform) {
        S2CQuestProgressPacket.Entry entry = frame.entry();
        // Nearly transparent panels are skipped entirely.
        if (entry == null || frame.panelOpacity() < 0.02F) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        // Text state is chosen per mode and restarted for the quest and stage key.
        QuestHudText textLayout = previewTransform ? PREVIEW_TEXT : TEXT;
        textLayout.begin(entry.quest().id() + "#" + entry.stageIndex());
        if (!previewTransform) HINTS.begin(entry.quest().id() + "#" + entry.stageIndex());
        List<QuestDefinition.Objective> objectives = entry.displayQuest().objectives();
        // Manual completion means READY with a mode other than AUTO; it selects the footer prompt
        // below.
        boolean manualCompletion = entry.status() == QuestProgress.Status.READY
            && entry.quest().completion() != net.evvavo.shels_quest_book.quest.definition
            .QuestDefinition.CompletionMode.AUTO;
        QuestHudLayout layout = frameLayout(frame, screenWidth, screenHeight,
            position, renderTime, previewTransform);
        // Coordinates below are local to the panel after the translate and scale; right stays
        // false, so left-hand positions are used.
        int x = 0, y = 0, width = layout.width(), height = layout.height();
        boolean right = false;

        // This push is balanced by the pop in the outer finally, even if drawing throws.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(layout.x(), layout.y(), 0F);
        graphics.m_280168_().m_85841_(layout.scale(), layout.scale(), 1F);
        try {
            float panelOpacity = frame.panelOpacity();
            // While a banner is shown, the title fades with the panel instead of the text opacity.
            float textOpacity = frame.banner() != null ? panelOpacity : frame.textOpacity();
            ResourceLocation overlayCategory = entry.quest().categoryId();
            QuestHudColors.Briefing palette = QuestHudColors.current().briefing();
            QuestSkinStyle.Hud hudStyle = UiSkins.questStyle().hud();
            boolean bodyShadow = hudStyle.briefingBodyShadow();
            // The skin's header colour wins; otherwise the category's background colour is used.
            int header = palette.header() == null ? QuestCategoryColors.hudBackground(overlayCategory)
                : palette.header();
            // Non-preview drawing uses the live height animation, capped to the space left below
            // the panel.
            float boundedHeight = previewTransform ? height
                : Math.min(HEIGHT.value(renderTime), (screenHeight - layout.y()) / layout.scale());
            // 面板主体按动画高度纵向缩放，标题栏不受影响。
            graphics.m_280168_().m_85836_();
            // The body is scaled by animated over full body height: height 78 and animated 48 give
            // (48-18)/(78-18) = 0.5; Math.max(1, …) avoids dividing by zero at height 18.
            graphics.m_280168_().m_252880_(0F, y + 18, 0F);
            graphics.m_280168_().m_85841_(1F, Math.max(0F, boundedHeight
                - 18F) / Math.max(1, height - 18), 1F);
            // Drawn at y 0 because the pose already moved down 18 below the header.
            PlayerUiMaterials.HUD_BRIEFING_BODY.draw(graphics, x, 0, width,
                height - 18, color(0xFFFFFF, frame.panelOpacity()));
            graphics.m_280168_().m_85849_();

            // The 18-pixel header strip is never scaled.
            PlayerUiMaterials.HUD_BRIEFING_BASE_GRAY.draw(graphics, x, y, width,
                18, color(header, panelOpacity));
            // Rim, accent, icon and title are drawn only above 2% opacity.
            if (panelOpacity > 0.02F) {
                int ornament = QuestCategoryColors.ornament(overlayCategory);
                int baseRim = palette.frame() == null ? QuestCategoryColors.border(overlayCategory)
                    : palette.frame();
                // The rim and accent are nine-slice draws whose insets keep their corners
                // unstretched.
                PlayerUiMaterials.HUD_BRIEFING_EDGES_GRAY.slice(graphics, x, y, width,
                    18, 0, 1, 0, 1, color(baseRim, panelOpacity));
                PlayerUiMaterials.HUD_BRIEFING_ACCENT_GRAY.slice(graphics, x, y, width,
                    18, 3, 3, 0, 3, color(ornament, panelOpacity));
                QuestCategoryIcons.draw(graphics, overlayCategory,
                    right ? x + width - 17 : x + 8, y + 4, color(ornament, panelOpacity));
                float compactTitleScale = hudStyle.briefingTitleScale();
                graphics.m_280168_().m_85836_();
                // 缩放后的标题文字在标题栏内垂直居中。
                graphics.m_280168_().m_252880_(x + (right ? 8 : 22),
                    y + (18.0F - 9.0F * compactTitleScale) / 2F, 0F);
                graphics.m_280168_().m_85841_(compactTitleScale, compactTitleScale, 1F);
                // Dividing the width by the title scale keeps the 30 reserved pixels in screen
                // space: width 160 at 0.8 gives 162.
                textLayout.draw(graphics, font, "title", entry.quest().text("title"),
                    0, 0, (int) ((width - 30) / compactTitleScale),
                    color(palette.title(), textOpacity), right, true, renderTime);
                graphics.m_280168_().m_85849_();
            }
            // Clips to the animated body, so rows beyond it stay hidden while the panel expands;
            // the inner finally always disables the clip.
            ClipRegion.enable(graphics, x, y + 18,
                x + width, y + boundedHeight);
            try {
                if (frame.textOpacity() > 0.02F) {
                    int rowY = y + QuestHudLayout.CONTENT_TOP;
                    S2CQuestProgressPacket.Entry live = STATE.current();
                    // Primary row behaviour applies only with no banner while the frame shows the
                    // live quest's current stage.
                    boolean usePrimary = frame.banner() == null && live != null
                        && live.quest().id().equals(entry.quest().id())
                        && live.stageIndex() == entry.stageIndex();
                    QuestHudObjectives objectiveRows = live != null
                        && !live.quest().id().equals(entry.quest().id())
                        ? TEMP_OBJECTIVES : OBJECTIVES;
                    // Previews build a fresh row animator each time, so nothing animates or
                    // persists between previews.
                    List<QuestHudObjectives.Row> visibleRows = previewTransform
                        ? new QuestHudObjectives().rows(entry, layout.rows(), renderTime, true)
                        : objectiveRows.rows(entry, layout.rows(), renderTime,
                            usePrimary);
                    for (QuestHudObjectives.Row row : visibleRows) {
                        QuestDefinition.Objective objective = objectives.get(row.index());
                        float objectiveOpacity = frame.textOpacity() * row.opacity();
                        // Faded rows still take their height, so the rows below keep their
                        // positions.
                        if (objectiveOpacity < 0.02F) {
                            rowY += QuestHudLayout.ROW_HEIGHT;
                            continue;
                        }
                        int rawCompleted = entry.counts().getOrDefault(objective.id(), 0);
                        // Clamps the shown count to 0..count: raw 10 of 8 shows 8.
                        int completed = Math.max(0, Math.min(objective.count(), rawCompleted));
                        MutableComponent counter = Component.m_237113_(completed + " / " + objective.count());
                        // The counter reserves its width plus 6 pixels of gap; with numbers off,
                        // the text gets the full width.
                        int counterWidth = ClientConfig.SHOW_OBJECTIVE_NUMBERS.get()
                            ? font.m_92852_(counter) + 6 : 0;
                        textLayout.draw(graphics, font, "objective:" + objective.id(),
                            QuestText.objective(objective), x + 8 + (right ? counterWidth : 0),
                            rowY, width - 16 - counterWidth,
                            color(palette.text(), objectiveOpacity), right, bodyShadow, renderTime);
                        if (counterWidth > 0) {
                            FadingText.draw(graphics, font, counter, right ? x + 8
                                    : x + width - 8 - font.m_92852_(counter), rowY,
                                color(palette.text(), objectiveOpacity), bodyShadow);
                        }
                        // A 2-pixel track sits 11 pixels below the row's text line.
                        PlayerUiMaterials.HUD_PROGRESS_TRACK.draw(graphics, x + 8, rowY + 11,
                            width - 16, 2, color(0xFFFFFF, objectiveOpacity));
                        // Example: 4 of 8 gives a target of 0.5.
                        float targetValue = (float) completed / objective.count();
                        // Outside previews, PROGRESS eases the bar toward the target on the render
                        // clock.
                        float progress = previewTransform ? targetValue
                            : PROGRESS.value(entry, objective.id(), targetValue, renderTime);
                        // Width 160 leaves a 144-pixel track, so 0.5 fills 72 pixels.
                        int fillWidth = Math.round((width - 16) * progress);
                        int fillX = right ? x + width - 8 - fillWidth : x + 8;
                        if (fillWidth > 0) {
                            PlayerUiMaterials.HUD_PROGRESS_FILL_GRAY.draw(graphics, fillX,
                                rowY + 11, fillWidth, 2, color(
                                    completed >= objective.count() ? palette.progressComplete()
                                        : palette.progress(), objectiveOpacity));
                        }
                        // The pulse comes from PROGRESS; previews never glow.
                        float glow = previewTransform ? 0F
                            : PROGRESS.pulse(entry, objective.id(), renderTime);
                        // Draws a soft 4-pixel band over the fill at 45% of the glow, then a
                        // brighter tip up to 7 pixels wide at its end: fill 8..80 gives a tip from
                        // 73 to 80; fill width 3 gives a 3-pixel tip.
                        if (fillWidth > 0 && glow > 0.01F) {
                            PlayerUiMaterials.COMMON_SOLID_GRAY.draw(graphics, fillX,
                                rowY + 10, fillWidth, 4, color(0xFFE4A3,
                                    glow * 0.45F * objectiveOpacity));
                            int wakeX = right ? fillX : Math.max(fillX, fillX + fillWidth - 7);
                            PlayerUiMaterials.COMMON_SOLID_GRAY.draw(graphics, wakeX, rowY + 11,
                                Math.min(fillX + fillWidth, wakeX + 7) - wakeX, 2,
                                color(0xFFF3D4, glow * objectiveOpacity));
                        }
                        // Keeps the 1-pixel indicator on the track: width 160 with a full 144 fill
                        // gives min(143, 144) = 143, the last track pixel.
                        int marker = right ? x + width - 9 - Math.min(width - 17, Math.max(0, fillWidth))
                            : x + 8 + Math.min(width - 17, Math.max(0, fillWidth));
                        PlayerUiMaterials.HUD_PROGRESS_INDICATOR.draw(graphics, marker,
                            rowY + 10, 1, 4, color(0xFFFFFF, objectiveOpacity));
                        rowY += QuestHudLayout.ROW_HEIGHT;
                    }
                    // Details begin a fixed offset below the last row.
                    int detailY = rowY + QuestHudLayout.DETAILS_OFFSET;
                    // Previews use a fixed hidden-goal frame with no objectives instead of the
                    // live view.
                    QuestHudHiddenGoals.Frame hidden = previewTransform
                        ? new QuestHudHiddenGoals.Frame(List.of(), 0F, 1F)
                        : HIDDEN_GOALS.frame(entry, renderTime);
                    float detailOpacity = frame.textOpacity() * hidden.detailsOpacity();
                    boolean ready = entry.status() == QuestProgress.Status.READY
                        || entry.status() == QuestProgress.Status.COMPLETED
                        || entry.displayQuest().objectiveRule().met(objectives,
                        objective -> entry.counts().getOrDefault(objective.id(), 0)
                            >= objective.count());
                    // The details prompt, naming the journal key, appears only when rows
                    // overflowed, fewer rows than objectives fit, and the quest is not yet
                    // complete.
                    Component details = layout.overflow() && layout.rows() < objectives.size()
                        && !ready ? Component.m_237110_(
                        "quest.shels_quest_book.hud.details",
                        new Object[]{QuestKeyBindings.JOURNAL.m_90863_()}) : null;
                    // The details and hidden-goal hints share one y position, each faded by its
                    // own opacity from the hidden-goal frame.
                    hint(graphics, textLayout, "details", details, x + 8, detailY, width - 16,
                        palette.details(), detailOpacity, bodyShadow, renderTime,
                        previewTransform, frame.wholePanelFade());
                    float hiddenOpacity = frame.textOpacity() * hidden.noticeOpacity();
                    Component hiddenText = null;
                    if (!hidden.objectives().isEmpty()) {
                        List<QuestDefinition.Objective> group = hidden.objectives();
                        // A single completed hidden objective is named; several show the first
                        // one's name plus the group size.
                        hiddenText = group.size() == 1
                            ? Component.m_237110_("quest.shels_quest_book.hud.hidden_completed",
                            new Object[]{QuestText.objective(group.get(0))})
                            : Component.m_237110_("quest.shels_quest_book.hud.hidden_completed_many",
                            new Object[]{QuestText.objective(group.get(0)), group.size()});
                    }
                    hint(graphics, textLayout, "hidden_goal", hiddenText, x + 8, detailY,
                        width - 16, palette.goalComplete(), hiddenOpacity, bodyShadow, renderTime,
                        previewTransform, frame.wholePanelFade());
                    // Footer choice: none unless manual completion applies; MANUAL mode asks for
                    // confirmation with the journal key; otherwise the submission text if a
                    // submission point exists, else the quest's active note.
                    Component completion = manualCompletion
                        ? entry.quest().completion() == QuestDefinition.CompletionMode.MANUAL
                        ? Component.m_237110_("quest.shels_quest_book.hud.confirm_manual",
                        new Object[]{QuestKeyBindings.JOURNAL.m_90863_()})
                        : QuestTrackingTargets.submission(entry.displayQuest(), entry.status()) != null
                        ? QuestText.submission(entry.displayQuest(), entry.status())
                        : entry.displayQuest().text("active_note") : null;
                    // Pinned 14 pixels above the panel bottom, but never above 2 pixels under the
                    // last row.
                    hint(graphics, textLayout, "submission", completion, x + 8, Math.max(rowY + 2,
                        y + height - 14), width - 16, palette.ready(), frame.textOpacity(),
                        bodyShadow, renderTime, previewTransform, frame.wholePanelFade());
                }

                // The banner needs a kind, visible opacity and some reveal progress.
                if (frame.banner() != null && frame.bannerOpacity() > 0.02F && frame.reveal() > 0F) {
                    MutableComponent banner = Component.m_237113_(">> ").m_7220_(Component.m_237115_(
                        frame.banner() == QuestHudState.Kind.COMPLETE
                            ? "quest.shels_quest_book.hud.completed"
                            : "quest.shels_quest_book.hud.updated"));
                    // The inset is at least 12 pixels or a tenth of the width: width 160 gives 16.
                    int inset = Math.max(12, width / 10);
                    // Cubic ease-out: reveal 0.5 leaves 0.125 of the travel, reveal 1 leaves none.
                    float travel = (float) Math.pow(1F - frame.reveal(), 3D);
                    // The travel spans the distance to the screen edge plus the panel and inset: x
                    // 4, scale 1, width 160, inset 16 gives 180 pixels at reveal 0.
                    int distance = Math.round((((right ? screenWidth - layout.x() : layout.x())
                        / layout.scale()) + width + inset) * travel);
                    drawTransition(graphics, banner, x + inset + (right ? distance : -distance),
                        y + 18, width - inset - 8,
                        height - 18, palette.text(), frame.bannerOpacity(),
                        right, bodyShadow);
                }
            } finally {
                graphics.m_280618_();
            }
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /** 绘制页脚提示（不触碰 PoseStack/裁剪状态）。 */
    private static void hint(GuiGraphics graphics, QuestHudText textLayout, String id, Component text,
                             int x, int y, int width, int color, float panelOpacity, boolean shadow,
                             long renderTime, boolean preview, boolean wholePanelFade) {
        // Previews draw hint text directly, without HINTS fading or line history.
        if (preview) {
            if (text != null) {
                textLayout.draw(graphics, Minecraft.m_91087_().f_91062_, id, text, x, y, width,
                    color(color, panelOpacity), false, shadow, renderTime);
            }
            return;
        }
        // HINTS supplies the fading lines for this id and is told whether the height animation has
        // settled.
        List<QuestHudHints.Line> lines = HINTS.lines(id, text, color, renderTime,
            !HEIGHT.moving(renderTime), wholePanelFade);
        for (QuestHudHints.Line line : lines) {
            int lineColor = color(line.rgb(), panelOpacity * line.opacity());
            // Lines whose colour comes out invisible are skipped.
            if (!FadingText.visible(lineColor)) continue;
            // The text hash is appended to the id, so outgoing and incoming lines keep separate
            // text state.
            textLayout.draw(graphics, Minecraft.m_91087_().f_91062_,
                id + line.text().hashCode(), line.text(), x, y, width, lineColor, false, shadow, renderTime);
        }
    }

    private static void drawTransition(GuiGraphics graphics, Component text, int x, int y,
                                       int width, int height, int color, float opacity,
                                       boolean rightAlign, boolean shadow) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The text is first cut to the width, then scaled.
        Component fitted = shorten(text, width);
        // The scale is capped by height: 60 gives min(27, 11.7) / 9 = 1.3; it then shrinks further
        // if the fitted text is wider than the area.
        float compactScale = Math.min(height * 0.45F, 11.7F) / 9.0F;
        float scale = Math.min(compactScale, width / (float) Math.max(1, font.m_92852_(fitted)));
        // A non-positive width yields a zero or negative scale, and nothing is drawn.
        if (scale <= 0F) return;

        graphics.m_280168_().m_85836_();
        try {
            // Right alignment offsets by the scaled text width; the text is centred vertically in
            // the area.
            graphics.m_280168_().m_252880_(x + (rightAlign ? width - font.m_92852_(fitted) * scale : 0),
                y + (height - 9.0F * scale) / 2F, 0F);
            graphics.m_280168_().m_85841_(scale, scale, 1F);
            FadingText.draw(graphics, font, fitted, 0, 0, color(color, opacity), shadow);
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /** 超出宽度时截断文字，放得下时追加省略号。 */
    private static Component shorten(Component component, int width) {
        Font font = Minecraft.m_91087_().f_91062_;
        // A non-positive width returns empty text.
        if (width <= 0) return Component.m_237119_();
        if (font.m_92852_(component) <= width) return component;
        // The ellipsis is used only when it fits within the width by itself.
        String ellipsis = width >= font.m_92895_("\u2026") ? "\u2026" : "";
        // The text is cut to the width left after the ellipsis and rebuilt as a literal from the
        // plain string, so the original styling is dropped.
        return Component.m_237113_(font.m_92834_(component.getString(),
            Math.max(0, width - font.m_92895_(ellipsis))) + ellipsis);
    }

    /** 把透明度应用到颜色的 alpha 通道。 */
    private static int color(int rgb, float opacity) {
        // Opacity 0.5 gives round(127.5) = 128, so 0xFFFFFF becomes 0x80FFFFFF; opacity values
        // outside 0..1 are clamped to 0..255.
        return (Math.max(0, Math.min(255, Math.round(opacity * 255F))) << 24) | rgb;
    }

    /**
     * Holder class, so the sample quest is built the first time ENTRY is accessed.
     */
    private static class Preview {
        private static final S2CQuestProgressPacket.Entry ENTRY = create();

        private static S2CQuestProgressPacket.Entry create() {
            QuestDefinition definition = new QuestDefinition("shels_quest_book:hud_preview",
                QuestPrimaryCategory.MAIN, QuestDefinition.CompletionMode.MANUAL, List.of(
                QuestDefinition.Objective.collect("iron", "minecraft:iron_ingot", 8),
                QuestDefinition.Objective.kill("husk", "minecraft:husk", 3),
                QuestDefinition.Objective.craft("torch", "minecraft:torch", 4),
                QuestDefinition.Objective.collect("bread", "minecraft:bread", 3)),
                List.of(), 0, "quest.shels_quest_book.hud.preview");
            // Iron at 4 of 8 and husk at 1 of 3 show half and one-third bars, while torch and
            // bread show empty ones.
            return new S2CQuestProgressPacket.Entry(definition, QuestProgress.Status.ACTIVE,
                Map.of("iron", 4, "husk", 1));
        }
    }
}
