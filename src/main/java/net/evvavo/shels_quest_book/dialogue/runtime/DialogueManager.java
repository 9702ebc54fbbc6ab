/*
 * Keeps at most one server-side dialogue per player in a static map keyed by the player's m_20148_
 * value, and drives it from opening through choices and message reads to its end. open evaluates
 * the provider, replaces any running dialogue, resolves the entry node, runs on_start callbacks
 * and entry actions, then hands over to finish, which either closes the ended session or sends the
 * current page. choose and read come from the client; the session id, the revision and the page
 * revision, plus the executing and suspended flags, filter out stale or reentrant requests.
 * Sessions leave the map through the private close (stopped also clears it afterwards), which
 * posts Ended and runs end callbacks. Forge handlers close sessions on logout, death and server
 * stop, and recheck availability every server tick.
 */
package net.evvavo.shels_quest_book.dialogue.runtime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.api.event.DialogueEvent;
import net.evvavo.shels_quest_book.content.callback.LifecycleCallbacks;
import net.evvavo.shels_quest_book.content.callback.LifecycleRunner;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.text.DialogueMessageCache;
import net.evvavo.shels_quest_book.dialogue.text.DialogueMessagePage;
import net.evvavo.shels_quest_book.dialogue.text.DialogueParameters;
import net.evvavo.shels_quest_book.dialogue.text.DialogueSpeakerNames;
import net.evvavo.shels_quest_book.dialogue.text.DialogueTextContext;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CDialoguePacket;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;
import net.evvavo.shels_quest_book.shop.runtime.ShopSessions;

@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class DialogueManager {

    /**
     * Since events and callbacks can open or close dialogues at any point, code compares
     * SESSIONS.get(...) == active after such steps to detect that its session was replaced or
     * removed meanwhile.
     */
    private static final Map<UUID, ActiveDialogue> SESSIONS = new HashMap<>();
    /**
     * Players inside reset; open refuses them, so a listener reacting to the reset cannot start a
     * new dialogue during it.
     */
    private static final Set<UUID> RESETTING = new HashSet<>();

    private DialogueManager() {
    }

    /**
     * With an empty dialogue id, close skips quest advancement and read skips reading marks, since
     * both check isEmpty.
     */
    public static boolean open(ServerPlayer player, Function<ServerPlayer, Dialogue> provider) {
        return open(player, provider, null, "");
    }

    public static boolean open(ServerPlayer player, Function<ServerPlayer, Dialogue> provider, Entity speaker) {
        return open(player, provider, speaker, "");
    }

    /**
     * Returns true if the new session is still live afterwards, or if it already ended with
     * FINISHED during entry processing.
     */
    public static boolean open(ServerPlayer player, Function<ServerPlayer, Dialogue> provider, Entity speaker,
                               String dialogueId) {
        if (RESETTING.contains(player.m_20148_())) {
            return false;
        }
        if (!DialogueActors.canStart(player, speaker)) {
            return false;
        }
        // The provider runs before the old session is closed, so a provider that fails or returns
        // null leaves the running dialogue untouched.
        Dialogue graph = evaluate(player, provider);
        if (graph == null) {
            return false;
        }
        // The old dialogue ends as REPLACED, or as FINISHED if its session had already closed.
        close(player, DialogueEvent.EndReason.REPLACED, true);
        // Listeners or end callbacks of the old session may have opened another dialogue; that one
        // is kept and this open fails.
        if (SESSIONS.containsKey(player.m_20148_())) {
            return false;
        }
        // Checked again because the close above posted events and ran callbacks that may have
        // changed whether the speaker can start.
        if (!DialogueActors.canStart(player, speaker)) {
            return false;
        }
        // The id is created before resolveEntry so the text context carries the same id the
        // ActiveDialogue will use.
        UUID sessionId = UUID.randomUUID();
        try {
            graph = graph.resolveEntry(new DialogueTextContext(
                    player,
                    DialogueSpeakerNames.defaultName(speaker == null ? null : speaker.m_5446_()),
                    speaker,
                    dialogueId,
                    "",
                    -1,
                    sessionId
            ));
        } catch (RuntimeException error) {
            // A failing entry resolution aborts the open; the old dialogue is already closed at
            // this point.
            ShelsQuestBook.LOGGER.error("无法选择玩家 {} 的对话入口 {}", player.m_20148_(), dialogueId, error);
            return false;
        }
        ActiveDialogue active = new ActiveDialogue(
                sessionId,
                new DialogueSession(graph),
                provider,
                speaker,
                dialogueId,
                player,
                graph.callbacks()
        );
        // Registered before acquire and Started so handlers that inspect, refresh or close the
        // player's dialogue see this session.
        SESSIONS.put(player.m_20148_(), active);
        // While executing is set, refresh, read and choose return early, so nothing resends or
        // acts while entry work runs.
        active.executing = true;
        boolean journal = false;
        try {
            DialogueActors.acquire(speaker, active.id(), player);
            MinecraftForge.EVENT_BUS.post(new DialogueEvent.Started(
                    player, active.id(), dialogueId, speaker
            ));
            // Nothing more runs if a Started listener replaced or closed the session, or if
            // available closed it because the speaker or player is no longer usable.
            if (SESSIONS.get(player.m_20148_()) != active || !available(player, active)) {
            } else {
                // The extra argument tells the runner whether this session is still the player's
                // current one; a false result while it still is ends the dialogue with ERROR.
                boolean started = LifecycleRunner.run(active.callbacks, "dialogue:" + active.dialogueId(),
                        callbackContext(active, "on_start", ""), () -> SESSIONS.get(player.m_20148_()) == active);
                if (!started && SESSIONS.get(player.m_20148_()) == active) {
                    close(player, DialogueEvent.EndReason.ERROR, true);
                } else if (SESSIONS.get(player.m_20148_()) == active) {
                    // enterNodes returns whether the quest journal should be synced once the
                    // dialogue ends.
                    journal = enterNodes(player, active);
                }
            }
        } catch (RuntimeException error) {
            ShelsQuestBook.LOGGER.error("对话入口动作执行失败", error);
            // Only this session is closed; if it was already replaced, the replacement must
            // survive.
            if (SESSIONS.get(player.m_20148_()) == active) {
                close(player, DialogueEvent.EndReason.ERROR, true);
            }
        } finally {
            // Cleared in finally so an exception cannot leave the session blocking refresh, read
            // and choose forever.
            active.executing = false;
        }
        // finish closes the session as FINISHED if entry actions already ended the graph,
        // otherwise it sends the first page.
        finish(player, active, journal, DialogueEvent.EndReason.FINISHED);
        return SESSIONS.get(player.m_20148_()) == active || active.endedReason == DialogueEvent.EndReason.FINISHED;
    }

    public static void close(ServerPlayer player) {
        close(player, DialogueEvent.EndReason.CLOSED, true);
    }

    /**
     * RESETTING.add returns false for a reset already in progress, so a nested reset is ignored; a
     * RESET end skips quest progress and all callbacks in close.
     */
    public static void reset(ServerPlayer player) {
        if (!RESETTING.add(player.m_20148_())) {
            return;
        }
        try {
            close(player, DialogueEvent.EndReason.RESET, true);
        } finally {
            RESETTING.remove(player.m_20148_());
        }
    }

    public static void speakerUnavailable(Entity speaker) {
        // Iterates over a copy because close removes map entries; the identity check skips entries
        // already replaced earlier in the loop.
        for (ActiveDialogue active : List.copyOf(SESSIONS.values())) {
            if (active.speaker() == speaker && SESSIONS.get(active.player().m_20148_()) == active) {
                close(active.player(), DialogueEvent.EndReason.SPEAKER_UNAVAILABLE, true);
            }
        }
    }

    public static void speakerRelocated(Entity speaker) {
        DialogueActors.relocated(speaker);
    }

    /**
     * Stores one runnable that close runs only if this session ends as FINISHED and no other
     * dialogue was opened by then; a second registration, a closed session or a different session
     * is refused.
     */
    public static boolean afterClose(ServerPlayer player, DialogueSession session, Runnable action) {
        ActiveDialogue active = SESSIONS.get(player.m_20148_());
        if (active == null || active.session() != session || session.closed() || active.afterClose != null) {
            return false;
        }
        active.afterClose = Objects.requireNonNull(action);
        return true;
    }


    /**
     * revision is the session's revision and page is the page revision the client must echo in
     * read.
     */
    public record SessionInfo(String dialogue, String node, UUID session, int revision,
                              int page, String speaker) {
    }

    /**
     * While suspended, read, choose and refresh ignore the session, but it stays in the map and
     * keeps its speaker.
     */
    public static boolean suspend(ServerPlayer player, DialogueSession session) {
        ActiveDialogue active = SESSIONS.get(player.m_20148_());
        if (active == null || active.session() != session || session.closed() || active.suspended) {
            return false;
        }
        active.suspended = true;
        return true;
    }

    public static boolean suspended(ServerPlayer player, UUID session) {
        ActiveDialogue active = SESSIONS.get(player.m_20148_());
        return active != null && active.id().equals(session) && active.suspended
                && !active.session().closed();
    }

    /**
     * Clearing the flag alone would leave the client stale, so refresh re-evaluates the provider
     * and resends the page.
     */
    public static void resume(ServerPlayer player, UUID session) {
        ActiveDialogue active = SESSIONS.get(player.m_20148_());
        if (active == null || !active.id().equals(session) || !active.suspended) {
            return;
        }
        active.suspended = false;
        refresh(player);
    }

    /**
     * Closes as CLOSED only when the given id names the player's suspended, still open session.
     */
    public static void discardSuspended(ServerPlayer player, UUID session) {
        if (suspended(player, session)) {
            close(player, DialogueEvent.EndReason.CLOSED, true);
        }
    }

    /**
     * Returns null both when no dialogue exists and when its session has already closed.
     */
    public static SessionInfo inspect(ServerPlayer player) {
        ActiveDialogue active = SESSIONS.get(player.m_20148_());
        return active == null || active.session().closed() ? null : new SessionInfo(
                active.dialogueId(),
                active.session().nodeId(),
                active.id(),
                active.session().revision(),
                active.pageRevision,
                active.session().current().speaker()
        );
    }

    /**
     * Drops the request unless it targets the live, idle session, the current page revision, a
     * cached page for the current node and an existing message index.
     */
    public static void read(ServerPlayer player, UUID session, int page, int message) {
        ActiveDialogue active = SESSIONS.get(player.m_20148_());
        if (active == null || active.suspended || active.executing || active.messages.resolving()
                || active.session().closed() || !active.id().equals(session) || active.pageRevision != page
                || !active.messages.matches(page, active.session().nodeId())
                || message < 0 || message >= active.messages.current().readKeys().size()) {
            return;
        }
        if (!available(player, active)) {
            return;
        }
        List<String> messages = active.messages.current().readKeys();
        // A new page restarts read progress, so acknowledgements from an earlier page never carry
        // over.
        if (active.ackPage != page) {
            active.ackPage = page;
            active.readAck = -1;
        }
        // Messages must be acknowledged in order; skipping ahead is ignored
        if (message > active.readAck + 1) {
            return;
        }
        // Example: readAck 0 and message 2 is ignored above because 2 > 0 + 1; message 1 raises
        // readAck to 1; re-reading message 0 keeps it at 1 through max.
        active.readAck = Math.max(active.readAck, message);
        // Reading marks are stored per dialogue id and node, so anonymous dialogues record
        // nothing.
        if (!active.dialogueId().isEmpty()) {
            QuestManager.get(player).reading().mark(active.dialogueId(),
                    active.session().nodeId(), messages.get(message), messages);
        }
        // The refresh resends the page, which now carries the new readAck.
        refresh(player);
    }

    private static void close(ServerPlayer player, DialogueEvent.EndReason reason,
                              boolean notifyClient) {
        // Removing the entry first makes every identity check in code still running for this
        // session fail, and lets callbacks below open a new dialogue.
        ActiveDialogue active = SESSIONS.remove(player.m_20148_());
        if (active == null) {
            return;
        }
        ShopSessions.dialogueClosed(player, active.id());
        DialogueActors.release(active.speaker(), active.id());
        // A replaced session that had already reached its end counts as finished, so quest
        // progress and on_complete still run.
        if (reason == DialogueEvent.EndReason.REPLACED && active.session().closed()) {
            reason = DialogueEvent.EndReason.FINISHED;
        }
        active.endedReason = reason;
        if (!active.session().closed()) {
            active.session().abort();
        }
        // Logout and server stop pass false since no client should receive a packet then.
        if (notifyClient) {
            send(player, active);
        }
        MinecraftForge.EVENT_BUS.post(new DialogueEvent.Ended(
                player, active.id(), active.dialogueId(), active.speaker(), reason
        ));
        // A reset ends after the Ended event: no quest progress, no callbacks and no afterClose.
        if (reason == DialogueEvent.EndReason.RESET) {
            return;
        }
        if (reason == DialogueEvent.EndReason.FINISHED && !active.dialogueId().isEmpty()) {
            QuestManager.advance(player, "dialogue", active.dialogueId(), 1);
        }
        // The reason name goes to callbacks lowercased, for example SPEAKER_UNAVAILABLE becomes
        // "speaker_unavailable".
        String ended = reason.name().toLowerCase(Locale.ROOT);
        if (reason == DialogueEvent.EndReason.FINISHED) {
            LifecycleRunner.run(active.callbacks, "dialogue:" + active.dialogueId(),
                    callbackContext(active, "on_complete", ended));
        }
        LifecycleRunner.run(active.callbacks, "dialogue:" + active.dialogueId(),
                callbackContext(active, "on_end", ended));
        // afterClose is skipped if a callback above already opened another dialogue for the
        // player.
        if (reason == DialogueEvent.EndReason.FINISHED && active.afterClose != null
                && !SESSIONS.containsKey(player.m_20148_())) {
            try {
                active.afterClose.run();
            } catch (RuntimeException error) {
                ShelsQuestBook.LOGGER.error("对话结束后的交互执行失败", error);
            }
        }
    }

    /**
     * Builds the context for lifecycle callbacks, passing the callback event name and the
     * lowercased end reason, with two empty strings in the remaining text fields.
     */
    private static ActionContext callbackContext(ActiveDialogue active, String event, String reason) {
        return new ActionContext(active.player(), active.session(),
                active.dialogueId(), active.speaker(), "", "", event, reason);
    }

    /**
     * Validates the choice against a freshly evaluated dialogue before and after the Choosing
     * event, then runs the selection with its actions and enters any new nodes.
     */
    public static void choose(ServerPlayer player, UUID sessionId, int revision, int choice) {
        ActiveDialogue active = SESSIONS.get(player.m_20148_());
        if (active == null || active.suspended || active.executing || active.messages.resolving()
                || !active.id().equals(sessionId)) {
            return;
        }
        if (!available(player, active)) {
            return;
        }
        // A choice of -1 means the player escaped the dialogue
        if (choice != -1) {
            // Real choices need the revision the client saw; the escape skips this check and the
            // re-evaluation below.
            if (revision != active.session().revision()) {
                return;
            }
            Dialogue updated = evaluate(player, active.provider());
            if (updated == null) {
                close(player, DialogueEvent.EndReason.RELOAD, true);
                return;
            }
            // If conditions changed the current node since the client rendered it, the player gets
            // the new state and nothing is selected.
            if (!active.session().matchesCurrent(updated)) {
                active.refresh(updated);
                send(player, active);
                return;
            }
        }
        // An index outside the choice list, including -1, leaves selected null, and session.select
        // decides whether to accept it.
        Dialogue.Choice selected = choice >= 0 && choice < active.session().current().choices().size()
                ? active.session().current().choices().get(choice)
                : null;
        if (selected != null) {
            if (!selected.enabled()) {
                refresh(player);
                return;
            }
            // A cancelled Choosing event skips the choice; the page is resent only if the session
            // survived the listeners.
            if (MinecraftForge.EVENT_BUS.post(new DialogueEvent.Choosing(
                    player, active.id(), active.dialogueId(), active.speaker(), selected
            ))) {
                if (SESSIONS.get(player.m_20148_()) == active) {
                    refresh(player);
                }
                return;
            }
            // Choosing listeners may have changed the session or the world, so the session,
            // revision and current node are checked again.
            if (SESSIONS.get(player.m_20148_()) != active || revision != active.session().revision()) {
                return;
            }
            Dialogue checked = evaluate(player, active.provider());
            if (checked == null) {
                close(player, DialogueEvent.EndReason.ERROR, true);
                return;
            }
            if (!active.session().matchesCurrent(checked)) {
                refresh(player);
                return;
            }
        }

        active.executing = true;
        boolean journal = false;
        boolean chosenPosted = false;
        try {
            // The escape passes the current revision, so a stale client revision never blocks
            // leaving the dialogue.
            DialogueSession.Selection result = active.session().select(
                    choice == -1 ? active.session().revision() : revision,
                    choice,
                    step -> execute(player, active, step)
            );
            if (!result.accepted()) {
                // A rejected selection returns here; finally still clears executing but finish is
                // not called.
                return;
            }
            journal = result.openJournal();
            // A new node gets a new page revision, which invalidates the message cache key and
            // read progress of the old page.
            if (result.entered()) {
                active.pageRevision++;
            }
            if (selected != null) {
                chosenPosted = true;
                MinecraftForge.EVENT_BUS.post(new DialogueEvent.Chosen(
                        player, active.id(), active.dialogueId(), active.speaker(),
                        selected, result.succeeded()
                ));
            }
            // If a Chosen listener replaced or closed the session, no entry actions run for the
            // new node.
            if (SESSIONS.get(player.m_20148_()) != active) {
            } else if (result.entered() && !active.session().closed()) {
                journal |= enterNodes(player, active);
            }
        } catch (RuntimeException error) {
            ShelsQuestBook.LOGGER.error("玩家 {} 的对话选项执行失败", player.m_20148_(), error);
            // A choice that throws before Chosen was posted still produces a Chosen event
            // reporting failure.
            if (selected != null && !chosenPosted) {
                MinecraftForge.EVENT_BUS.post(new DialogueEvent.Chosen(
                        player, active.id(), active.dialogueId(), active.speaker(), selected, false
                ));
            }
            if (SESSIONS.get(player.m_20148_()) == active) {
                close(player, DialogueEvent.EndReason.ERROR, true);
            }
        } finally {
            active.executing = false;
        }
        // If the session closed during the selection, an escape ends it as ESCAPE and anything
        // else as FINISHED.
        finish(player, active, journal,
                choice == -1 ? DialogueEvent.EndReason.ESCAPE : DialogueEvent.EndReason.FINISHED);
    }

    /**
     * Each action is refused when the session is gone or the speaker unavailable, and its result
     * counts as failed if the action itself replaced the session.
     */
    private static ActionResult execute(ServerPlayer player, ActiveDialogue active, DialogueAction action) {
        if (SESSIONS.get(player.m_20148_()) != active || active.session().closed()) {
            return ActionResult.failed();
        }
        if (!available(player, active)) {
            return ActionResult.failed();
        }
        ActionResult result = DialogueActionTypes.execute(action,
                new ActionContext(player, active.session(), active.dialogueId(), active.speaker()));
        return SESSIONS.get(player.m_20148_()) == active ? result : ActionResult.failed();
    }

    /**
     * Entry actions may move the session to another node; each move bumps the page revision and
     * enters the next node. The exception thrown after 32 moves is a RuntimeException, so open and
     * choose catch it and end the session with ERROR.
     */
    private static boolean enterNodes(ServerPlayer player, ActiveDialogue active) {
        // Entry actions may jump to further nodes; bail out after 32 jumps to break loops
        for (int i = 0; i < 32; i++) {
            if (SESSIONS.get(player.m_20148_()) != active || active.session().closed()) {
                return false;
            }
            DialogueSession.Selection result = active.session().enter(step -> execute(player, active, step));
            if (!result.entered()) {
                // Once no further node is entered, that last selection's openJournal is the
                // result.
                return result.openJournal();
            }
            active.pageRevision++;
        }
        throw new IllegalArgumentException("入口动作连续跳转超过 32 次，可能存在循环");
    }

    private static void finish(ServerPlayer player, ActiveDialogue active, boolean journal,
                               DialogueEvent.EndReason reason) {
        // Nothing is done for a session that was replaced or closed during the preceding work.
        if (SESSIONS.get(player.m_20148_()) != active) {
            return;
        }
        if (!available(player, active)) {
            return;
        }
        if (active.session().closed()) {
            close(player, reason, true);
            // The journal sync is skipped if close callbacks opened another dialogue.
            if (journal && !SESSIONS.containsKey(player.m_20148_())) {
                QuestManager.sync(player, true);
            }
        } else {
            refresh(player);
        }
    }

    public static void refresh(ServerPlayer player) {
        ActiveDialogue active = SESSIONS.get(player.m_20148_());
        if (active == null || active.session().closed()) {
            return;
        }
        if (active.suspended || active.executing || active.messages.resolving()) {
            return;
        }
        if (!available(player, active)) {
            return;
        }
        // Every refresh re-runs the provider so choices and text reflect current conditions; a
        // null graph ends the dialogue with RELOAD.
        Dialogue updated = evaluate(player, active.provider());
        if (updated == null) {
            close(player, DialogueEvent.EndReason.RELOAD, true);
            return;
        }
        active.refresh(updated);
        send(player, active);
    }

    /**
     * Returns false after closing the session with the reason DialogueActors reports; callers must
     * stop then, since the session may be gone.
     */
    private static boolean available(ServerPlayer player, ActiveDialogue active) {
        DialogueEvent.EndReason reason = DialogueActors.unavailable(player, active.speaker());
        if (reason == null) {
            return true;
        }
        if (SESSIONS.get(player.m_20148_()) == active) {
            close(player, reason, true);
        }
        return false;
    }

    private static void send(ServerPlayer player, ActiveDialogue active) {
        S2CDialoguePacket packet;
        DialogueSession session = active.session();
        if (!session.closed()) {
            try {
                // A reentrant send while the page is being resolved sends nothing.
                if (active.messages.resolving()) {
                    return;
                }
                Dialogue.Node node = session.current();
                // Text and parameters are resolved lazily and cached under the page revision and
                // node id, so repeated sends of one page reuse the resolved messages.
                DialogueMessagePage messages = active.messages.getOrResolve(active.pageRevision, session.nodeId(), () -> {
                    DialogueTextContext context = new DialogueTextContext(
                            player,
                            DialogueSpeakerNames.resolve(node.speaker(), active.speaker()),
                            active.speaker(),
                            active.dialogueId(),
                            session.nodeId(),
                            -1,
                            active.id()
                    );
                    Object[] arguments = node.arguments().stream()
                            .map(id -> DialogueParameters.resolve(id, context))
                            .toArray();
                    return DialogueMessagePage.resolve(node, context, arguments);
                });
                // Resolving parameters can run code that closes or replaces the session, so the
                // packet is dropped then.
                if (SESSIONS.get(player.m_20148_()) != active || session.closed()) {
                    return;
                }
                packet = new S2CDialoguePacket(active.id(), session.revision(), false,
                        messages.speaker(),
                        messages.texts(),
                        node.choices().stream().map(option -> messages.translate(option.text())).toList(),
                        node.choices().stream().map(Dialogue.Choice::enabled).toList(),
                        session.nodeId(),
                        active.pageRevision,
                        active.ackPage == active.pageRevision ? active.readAck : -1);
            } catch (RuntimeException error) {
                ShelsQuestBook.LOGGER.error("无法解析玩家 {} 的对话台词或参数", player.m_20148_(), error);
                // Resolution errors end the dialogue with ERROR, and that close sends its own
                // packet.
                close(player, DialogueEvent.EndReason.ERROR, true);
                return;
            }
        } else {
            // A closed session sends a packet flagged as closed with an empty speaker component
            // and empty lists.
            packet = new S2CDialoguePacket(active.id(), session.revision(), true,
                    Component.m_237119_(), List.of(),
                    List.of());
        }
        QuestNetworkHandler.sendToClientPlayer(player, packet);
    }

    /**
     * Turns provider exceptions into a logged null, which open treats as failure and choose and
     * refresh treat as an ending.
     */
    private static Dialogue evaluate(ServerPlayer player, Function<ServerPlayer, Dialogue> provider) {
        try {
            return provider.apply(player);
        } catch (RuntimeException error) {
            ShelsQuestBook.LOGGER.error("无法生成玩家 {} 的对话", player.m_20148_(), error);
            return null;
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The client has left, so no closing packet is sent.
            close(player, DialogueEvent.EndReason.LOGOUT, false);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, only in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // available closes any session whose speaker or player became unusable; the copy allows
        // close to modify the map during the loop.
        for (ActiveDialogue active : List.copyOf(SESSIONS.values())) {
            if (SESSIONS.get(active.player().m_20148_()) == active) {
                available(active.player(), active);
            }
        }
        DialogueActors.tick();
    }

    /**
     * Lowest priority lets other handlers cancel the death first; a cancelled death leaves the
     * dialogue open.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !event.isCanceled()) {
            close(player, DialogueEvent.EndReason.DEATH, true);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Each session is closed without a packet, then the map and actor state are cleared.
        for (ActiveDialogue active : List.copyOf(SESSIONS.values())) {
            close(active.player(), DialogueEvent.EndReason.SERVER_STOP, false);
        }
        SESSIONS.clear();
        DialogueActors.clear();
    }

    /**
     * Mutable per-session state that only this manager reads and writes.
     */
    private static class ActiveDialogue {
        private final UUID id;
        private final DialogueSession session;
        private final Function<ServerPlayer, Dialogue> provider;
        private final Entity speaker;
        private final String dialogueId;
        private final ServerPlayer player;
        private final LifecycleCallbacks callbacks;
        /**
         * Increases whenever the current node changes; the client echoes it in read, and it keys
         * the message cache.
         */
        private int pageRevision;
        private final DialogueMessageCache messages = new DialogueMessageCache();
        /**
         * ackPage is the page that readAck belongs to; readAck is the highest message acknowledged
         * in order on it, -1 for none.
         */
        private int ackPage = -1;
        private int readAck = -1;
        /**
         * Set while entry actions or a selection run, so requests arriving meanwhile are ignored.
         */
        private boolean executing;
        private boolean suspended;
        private Runnable afterClose;
        /**
         * Set by close and read by open to report success when the dialogue finished during entry.
         */
        private DialogueEvent.EndReason endedReason;

        private ActiveDialogue(UUID id, DialogueSession session,
                               Function<ServerPlayer, Dialogue> provider, Entity speaker,
                               String dialogueId, ServerPlayer player, LifecycleCallbacks callbacks) {
            this.id = id;
            this.session = session;
            this.provider = provider;
            this.speaker = speaker;
            this.dialogueId = dialogueId;
            this.player = player;
            this.callbacks = callbacks;
        }

        UUID id() {
            return id;
        }

        DialogueSession session() {
            return session;
        }

        Function<ServerPlayer, Dialogue> provider() {
            return provider;
        }

        Entity speaker() {
            return speaker;
        }

        String dialogueId() {
            return dialogueId;
        }

        ServerPlayer player() {
            return player;
        }

        /**
         * The page revision only changes when the node id does, so re-sending the same node keeps
         * its read progress and cached messages.
         */
        void refresh(Dialogue updated) {
            String previous = session.nodeId();
            session.refresh(updated);
            if (!previous.equals(session.nodeId())) {
                pageRevision++;
            }
        }
    }
}
