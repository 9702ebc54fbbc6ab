/*
 * Decides which quest the HUD follows and drives its timed animations. receive compares each
 * progress snapshot with the previous one: it follows or drops the selection, and it queues
 * COMPLETE, UPDATE or REFRESH transitions in pending. advance moves the clocks for the departure
 * fade, the intro fade and the running transition, in that order, and starts queued transitions.
 * frame turns that shared state into opacities and entries for the renderer. Expected per-tick
 * order: receive when data arrives, advance with elapsed milliseconds, then frame with the partial
 * tick.
 */
package net.evvavo.shels_quest_book.client.quest.hud;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

public class QuestHudState {
    /**
     * Phase lengths in milliseconds. They sum to the transition durations: REFRESH is
     * 450+250+350+350 = 1400, COMPLETE is 450+300+350+2700 = 3800 and UPDATE is 450+300+350+3050 =
     * 4150.
     */
    public static final long PROGRESS_WAIT = 450;
    public static final long CONTENT_FADE_OUT = 300;
    public static final long HEIGHT_WAIT = 350;
    public static final long INTRO_DURATION = HEIGHT_WAIT;
    private static final long BANNER_HOLD = 1700;
    private static final long BANNER_FADE_START = 2000;
    private static final long BANNER_END = 2350;
    private static final long CONTENT_RETURN = 2700;
    public static final long COMPLETE_DURATION = 3800;
    public static final long UPDATE_DURATION = 4150;
    private static final long PREVIEW_TIME = 1000;

    public enum Kind { UPDATE, COMPLETE, REFRESH }
    /**
     * temporary marks a completion that is previewed without affecting the selection. It adds
     * PREVIEW_TIME in front of the timeline, and when it finishes the selection is left alone.
     */
    public record Transition(Kind kind, S2CQuestProgressPacket.Entry before,
                             S2CQuestProgressPacket.Entry after, boolean temporary) {
        public Transition(Kind kind, S2CQuestProgressPacket.Entry before, S2CQuestProgressPacket.Entry after) {
            this(kind, before, after, false);
        }
    }
    public record Frame(S2CQuestProgressPacket.Entry entry, float textOpacity, float panelOpacity,
                        Kind banner, float bannerOpacity, float reveal, boolean compactCompletion,
                        S2CQuestProgressPacket.Entry layoutEntry, boolean wholePanelFade) {
        public Frame(S2CQuestProgressPacket.Entry entry, float textOpacity, float panelOpacity,
                     Kind banner, float bannerOpacity, float reveal, boolean compactCompletion,
                     S2CQuestProgressPacket.Entry layoutEntry) {
            this(entry, textOpacity, panelOpacity, banner, bannerOpacity, reveal, compactCompletion, layoutEntry, false);
        }
        public Frame(S2CQuestProgressPacket.Entry entry, float textOpacity, float panelOpacity,
                     Kind banner, float bannerOpacity, float reveal, boolean compactCompletion) {
            this(entry, textOpacity, panelOpacity, banner, bannerOpacity, reveal, compactCompletion, null);
        }
        /**
         * Derives compactCompletion: true while a COMPLETE or UPDATE banner is revealing and the
         * text is essentially invisible (≤ 0.02).
         */
        public Frame(S2CQuestProgressPacket.Entry entry, float textOpacity, float panelOpacity,
                     Kind banner, float bannerOpacity, float reveal) {
            this(entry, textOpacity, panelOpacity, banner, bannerOpacity, reveal,
                    (banner == Kind.COMPLETE || banner == Kind.UPDATE) && reveal > 0 && textOpacity <= 0.02f);
        }
    }

    /**
     * selected is "" when nothing is tracked. displayed is the entry shown when no transition
     * runs.
     */
    private List<S2CQuestProgressPacket.Entry> entries = List.of();
    private String selected = "";
    private S2CQuestProgressPacket.Entry displayed;
    private final ArrayDeque<Transition> pending = new ArrayDeque<>();
    private Transition transition;
    /**
     * Milliseconds into the current transition.
     */
    private long age;
    /**
     * Intro fade clock; INTRO_DURATION means fully shown, 0 means starting to fade in.
     */
    private long introAge = INTRO_DURATION;
    /**
     * Text opacity captured when a transition began, used to fade out from that level without a
     * jump.
     */
    private float transitionStartAlpha = 1;
    private boolean initialized;
    /**
     * Snapshot of the panel being faded out. selectionAge runs 0 to 250 during that fade, and 250
     * means no fade is active.
     */
    private Frame departing;
    private long selectionAge = 250;
    /**
     * Quest id to expiry time (now + 10 s), used by suppressNotice and purged in receive.
     */
    private final Map<String, Long> notices = new HashMap<>();

    public String selectedId() { return selected; }
    public List<S2CQuestProgressPacket.Entry> entries() { return entries; }
    public S2CQuestProgressPacket.Entry current() { return find(entries, selected); }
    public boolean tracking(String id) { return !selected.isEmpty() && selected.equals(id); }
    public boolean presentingCompletion() { return transition != null && transition.temporary(); }

    public static boolean eligible(S2CQuestProgressPacket.Entry entry) {
        return entry != null && (entry.status() == QuestProgress.Status.ACTIVE
                || entry.status() == QuestProgress.Status.READY);
    }

    private static S2CQuestProgressPacket.Entry find(List<S2CQuestProgressPacket.Entry> entries, String id) {
        return entries.stream().filter(entry -> entry.quest().id().equals(id)).findFirst().orElse(null);
    }

    /**
     * A lower category weight means higher priority, because callers take the minimum.
     */
    private static int priority(S2CQuestProgressPacket.Entry entry) {
        return ClientQuestCategories.primaryCategory(entry.quest().categoryId()).weight();
    }

    /**
     * The eligible quest with the lowest weight, or null.
     */
    private S2CQuestProgressPacket.Entry candidate() {
        return entries.stream().filter(QuestHudState::eligible)
                .min(Comparator.comparingInt(QuestHudState::priority)).orElse(null);
    }

    public void receive(List<S2CQuestProgressPacket.Entry> snapshot,
                        boolean selectFirst, boolean followNew, boolean animate, long now) {
        receive(snapshot, selectFirst, followNew, animate, now, null);
    }

    public void receive(List<S2CQuestProgressPacket.Entry> snapshot,
                        boolean selectFirst, boolean followNew, boolean animate, long now,
                        String configuredTarget) {
        // Only on the first snapshot with a configured target: automatic picking is skipped and
        // that target is selected after the snapshot is processed.
        boolean configuredFirst = !initialized && configuredTarget != null;
        var previousEntries = entries;
        var previous = current();
        String previousSelected = selected;
        entries = List.copyOf(snapshot);
        notices.entrySet().removeIf(entry -> entry.getValue() < now);
        boolean completedSelected = false;

        if (!selected.isEmpty()) {
            var updated = current();
            // A tracked quest that vanished is dropped at once. One that turned AVAILABLE or
            // LOCKED is kept only while its COMPLETE transition is running or queued.
            if (updated == null || updated.status() == QuestProgress.Status.AVAILABLE || updated.status() == QuestProgress.Status.LOCKED) {
                boolean completionCompleted = transition != null && transition.kind() == Kind.COMPLETE
                        && transition.after().quest().id().equals(selected)
                        || pending.stream().anyMatch(item -> item.kind() == Kind.COMPLETE
                        && item.after().quest().id().equals(selected));
                if (updated == null || !completionCompleted) clearSelection();
            } else if (previous != null && eligible(previous)) {
                // A change is only animated if the quest was eligible in the previous snapshot.
                if (updated.status() == QuestProgress.Status.COMPLETED) {
                    completedSelected = true;
                    remember(selected, now);
                    if (animate) enqueue(new Transition(Kind.COMPLETE, previous, updated));
                    else finishCompleted(followNew);
                } else if (previous.stageIndex() != updated.stageIndex()
                        || !stageId(previous).equals(stageId(updated))) {
                    remember(selected, now);
                    // A stage that opts out of advance notifications gets the shorter REFRESH
                    // instead of the UPDATE banner. Without animation everything jumps straight to
                    // the new stage.
                    if (animate) enqueue(new Transition(previous.stage() != null
                            && !previous.stage().notifyOnAdvance() ? Kind.REFRESH : Kind.UPDATE, previous, updated));
                    else {
                        transition = null;
                        pending.clear();
                        displayed = updated;
                        introAge = INTRO_DURATION;
                    }
                } else if (transition == null) displayed = updated;
            }
        }

        // Auto-pick does not run in the snapshot where the tracked quest completed. After the
        // first snapshot, only quests that newly became eligible are considered, so a quest the
        // player left alone is not re-picked.
        if (selected.isEmpty() && selectFirst && !completedSelected && !configuredFirst) {
            var candidate = !initialized ? candidate() : entries.stream().filter(QuestHudState::eligible)
                    .filter(entry -> !eligible(find(previousEntries, entry.quest().id())))
                    .min(Comparator.comparingInt(QuestHudState::priority)).orElse(null);
            if (candidate != null) select(candidate.quest().id());
        }
        if (animate && !previousSelected.isEmpty()) {
            for (var updated : entries) {
                var old = find(previousEntries, updated.quest().id());
                // Other quests that went from eligible to COMPLETED get a temporary completion
                // preview. find returns null for quests new to this snapshot, and eligible(null)
                // is false, so those are skipped.
                if (updated.quest().id().equals(previousSelected) || !eligible(old)
                        || updated.status() != QuestProgress.Status.COMPLETED) continue;
                remember(updated.quest().id(), now);
                enqueue(new Transition(Kind.COMPLETE, old, updated, true));
            }
        }
        if (configuredFirst) select(configuredTarget);
        initialized = true;
    }

    private static String stageId(S2CQuestProgressPacket.Entry entry) {
        return entry.stage() == null ? "" : entry.stage().id();
    }

    /**
     * A transition begins at once only when idle; otherwise advance begins it after the current
     * one and the intro fade.
     */
    private void enqueue(Transition value) {
        pending.addLast(value);
        if (transition == null) begin();
    }

    private void begin() {
        var peek = pending.peekFirst();
        if (peek != null && peek.temporary()) captureDeparture();
        // frame(0) still reflects the old state here, so the next transition starts from the
        // visible text opacity, or 0 if a departure fade is running.
        transitionStartAlpha = departing != null && selectionAge < 250 ? 0 : frame(0).textOpacity();
        transition = pending.pollFirst();
        age = 0;
    }

    /**
     * Returns false for missing or ineligible quests and true if the quest is already tracked.
     */
    public boolean select(String id) {
        var entry = find(entries, id);
        if (!eligible(entry)) return false;
        if (tracking(id)) return true;
        // During a completion, retainCompletions puts the running one first as temporary and it is
        // popped back. Adding PREVIEW_TIME to age for a non-temporary one keeps the animation at
        // the same visual point.
        if (transition != null && transition.kind() == Kind.COMPLETE) {
            boolean skipPreview = !transition.temporary();
            retainCompletions();
            transition = pending.removeFirst();
            if (skipPreview) age += PREVIEW_TIME;
            selected = id;
            displayed = entry;
            return true;
        }
        // Otherwise the old panel fades out, queued completions survive as previews and the new
        // quest fades in from introAge 0.
        captureDeparture();
        retainCompletions();
        selected = id;
        displayed = entry;
        transition = null;
        age = 0;
        introAge = 0;
        return true;
    }

    private void captureDeparture() {
        var frame = frame(0);
        // Text and banner opacity are replaced by the panel opacity so the whole panel fades
        // evenly. Nothing is captured when the panel is already invisible.
        departing = frame.entry() == null || frame.panelOpacity() <= 0.02f ? null
                : new Frame(frame.entry(), frame.panelOpacity(), frame.panelOpacity(), frame.banner(),
                frame.panelOpacity(), frame.reveal(), frame.compactCompletion(),
                frame.layoutEntry(), true);
        selectionAge = departing == null ? 250 : 0;
    }

    /**
     * Unlike select, this leaves introAge unchanged.
     */
    public void clearSelection() {
        captureDeparture();
        retainCompletions();
        selected = "";
        displayed = null;
        transition = null;
        age = 0;
    }

    /**
     * Only completions survive, all turned temporary with the running one first. UPDATE and
     * REFRESH transitions are discarded.
     */
    private void retainCompletions() {
        var retained = new ArrayDeque<Transition>();
        if (transition != null && transition.kind() == Kind.COMPLETE) {
            retained.add(new Transition(Kind.COMPLETE, transition.before(), transition.after(), true));
        }
        for (var item : pending) if (item.kind() == Kind.COMPLETE) {
            retained.add(new Transition(Kind.COMPLETE, item.before(), item.after(), true));
        }
        pending.clear();
        pending.addAll(retained);
    }

    public void selectFirstIfEmpty() {
        if (selected.isEmpty() && candidate() != null) select(candidate().quest().id());
    }

    /**
     * True if the quest is tracked, was noticed within the last 10 s, or has a running or queued
     * transition.
     */
    public boolean suppressNotice(String id, long now) {
        return tracking(id) || notices.getOrDefault(id, Long.MIN_VALUE) >= now
                || transition != null && transition.after().quest().id().equals(id)
                || pending.stream().anyMatch(item -> item.after().quest().id().equals(id));
    }

    private void remember(String id, long now) { notices.put(id, now + 10_000); }

    /**
     * A departure fade consumes time first and passes only the leftover on. While it lasts nothing
     * else advances.
     */
    public void advance(long elapsedMillis, boolean followNew) {
        elapsedMillis = Math.max(0, elapsedMillis);
        if (selectionAge < 250) {
            long applied = Math.min(elapsedMillis, 250 - selectionAge);
            selectionAge += applied;
            elapsedMillis -= applied;
            if (selectionAge < 250) return;
            departing = null;
        }
        if (transition == null) {
            introAge = Math.min(INTRO_DURATION, introAge + Math.max(0, elapsedMillis));
            // Queued transitions wait until the intro fade has finished.
            if (introAge >= INTRO_DURATION && !pending.isEmpty()) begin();
            return;
        }
        age += Math.max(0, elapsedMillis);
        long duration = (transition.kind() == Kind.REFRESH ? 1400 : transition.kind() == Kind.COMPLETE
                ? COMPLETE_DURATION : UPDATE_DURATION) + (transition.temporary() ? PREVIEW_TIME : 0);
        if (age < duration) return;
        var finished = transition;
        if (finished.kind() == Kind.COMPLETE) {
            // A real completion moves the selection to the best candidate when followNew is set
            // and clears it otherwise. It does this without select, so there is no departure fade,
            // and the next panel fades in from introAge 0.
            if (!finished.temporary()) selected = followNew && candidate() != null ? candidate().quest().id() : "";
            displayed = current();
            if (!pending.isEmpty()) begin(); else { transition = null; introAge = 0; }
        } else {
            displayed = finished.after();
            transition = null;
            introAge = INTRO_DURATION;
            if (!pending.isEmpty()) begin();
            else {
                // With nothing queued, the live snapshot is preferred over the transition's after
                // entry when it is still eligible, since it may be newer.
                if (eligible(current())) displayed = current();
                introAge = INTRO_DURATION;
            }
        }
    }

    private void finishCompleted(boolean followNew) {
        clearSelection();
        if (followNew && candidate() != null) select(candidate().quest().id());
    }

    /**
     * Either branch ends with no departure fade, no transitions and displayed set to the current
     * entry.
     */
    public void hide(boolean followNew) {
        if (current() != null && current().status() == QuestProgress.Status.COMPLETED) finishCompleted(followNew);
        else {
            transition = null;
            pending.clear();
            displayed = current();
            introAge = INTRO_DURATION;
        }
        departing = null;
        selectionAge = 250;
        transition = null;
        pending.clear();
        displayed = current();
    }

    public void fadeIn() { introAge = 0; departing = null; selectionAge = 250; }

    /**
     * Phases are checked in order: departure fade, idle intro, then the transition timeline split
     * into consecutive windows.
     */
    public Frame frame(float partialTick) {
        if (departing != null && selectionAge < 250) {
            float remaining = 1 - clamp((selectionAge + partialTick) / 250f);
            return new Frame(departing.entry(), departing.textOpacity() * remaining,
                    departing.panelOpacity() * remaining, departing.banner(),
                    departing.bannerOpacity() * remaining, departing.reveal(),
                    departing.compactCompletion(), departing.layoutEntry(), true);
        }
        if (transition == null) {
            float progress = clamp((introAge + partialTick) / INTRO_DURATION);
            return new Frame(displayed, progress, progress, null, 0, 0f, false, null,
                    introAge < INTRO_DURATION);
        }
        float elapsed = age + Math.max(0, partialTick);
        // The old quest, status and stage combined with the new counts, so the old panel shows
        // updated progress before it is swapped.
        var before = new S2CQuestProgressPacket.Entry(transition.before().quest(), transition.before().status(),
                transition.after().counts(), transition.before().stageIndex(), transition.before().firstCompleted());
        // A temporary preview first fades in over INTRO_DURATION and then holds until
        // PREVIEW_TIME.
        if (transition.temporary()) {
            if (elapsed < PREVIEW_TIME) {
                float fade = clamp(elapsed / INTRO_DURATION);
                return new Frame(before, fade, fade, null, 0, 0f, false, transition.before(), true);
            }
            elapsed -= PREVIEW_TIME;
        }
        if (elapsed < PROGRESS_WAIT) {
            return new Frame(before, transition.temporary() ? 1 : transitionStartAlpha, 1,
                    transition.kind() == Kind.REFRESH ? null : transition.kind(), 0, 0f, false, transition.before());
        }
        elapsed -= PROGRESS_WAIT;
        // REFRESH fades the text out over 250 ms, swaps to the new stage (the live entry if its
        // stage index matches), then waits 350 ms and fades in over 350 ms.
        if (transition.kind() == Kind.REFRESH) {
            boolean panel = elapsed >= 250;
            var entry = panel ? transition.after() : before;
            if (panel && current() != null && current().stageIndex() == entry.stageIndex()) {
                entry = current();
            }
            return new Frame(entry, panel ? clamp((elapsed - 250 - INTRO_DURATION)
                    / INTRO_DURATION) : transitionStartAlpha * (1 - clamp(elapsed / 250f)), 1,
                    null, 0, 0f, false, panel ? null : transition.before());
        }
        float startAlpha = transition.temporary() ? 1 : transitionStartAlpha;
        if (elapsed < CONTENT_FADE_OUT) return new Frame(before, startAlpha * (1 - clamp(elapsed / CONTENT_FADE_OUT)),
                1, transition.kind(), 0, 0f, false, transition.before());
        elapsed -= CONTENT_FADE_OUT;
        // Text is hidden for HEIGHT_WAIT with compactCompletion set.
        if (elapsed < HEIGHT_WAIT) return new Frame(before, 0, 1, transition.kind(), 0, 0f, true,
                transition.before());
        elapsed -= HEIGHT_WAIT;
        var panel = before;
        float textAlpha = 0;
        // For UPDATE, the new stage replaces the panel at BANNER_END and its text fades in from
        // CONTENT_RETURN.
        boolean afterPanel = transition.kind() == Kind.UPDATE && elapsed >= BANNER_END;
        if (afterPanel) {
            panel = transition.after();
            if (current() != null && current().stageIndex() == panel.stageIndex()) panel = current();
            textAlpha = clamp((elapsed - CONTENT_RETURN) / (float)INTRO_DURATION);
        }
        // The banner fades in over 300 ms, holds until 2000 and fades out by 2350.
        float banner = elapsed < 300 ? clamp(elapsed / 300f)
                : elapsed < BANNER_FADE_START ? 1 : 1 - clamp((elapsed - BANNER_FADE_START) / 350f);
        float reveal = clamp(elapsed / 400f);
        if (afterPanel) reveal = 0;
        // For COMPLETE, the panel opacity collapses over 350 ms after the banner ends, reaching 0
        // at 2700.
        float collapse = transition.kind() == Kind.COMPLETE
                ? 1 - clamp((elapsed - BANNER_END) / (float)INTRO_DURATION) : 1;
        return new Frame(panel, textAlpha, collapse, transition.kind(), banner, reveal,
                !afterPanel, afterPanel ? null : transition.before());
    }

    private static float clamp(float value) { return Math.max(0, Math.min(1, value)); }

     /**
      * initialized becomes false, so the next receive is treated as a first snapshot.
      */
     public void reset() {
        clearSelection();
        transition = null;
        pending.clear();
        entries = List.of();
        initialized = false;
        notices.clear();
        introAge = INTRO_DURATION;
        departing = null;
        selectionAge = 250;
    }
}
