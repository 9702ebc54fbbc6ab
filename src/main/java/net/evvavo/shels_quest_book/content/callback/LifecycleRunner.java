/*
 * Executes the actions registered for a context's event in order, stopping at the first failure,
 * non-STAY flow or exception, or when the caller's current check turns false. A static per-player
 * set of owner#event keys blocks re-entry of the same callback and caps nesting at 16. The key is
 * cleared in finally after a still-present player is resynced through QuestManager and
 * DialogueManager.
 */
package net.evvavo.shels_quest_book.content.callback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

/** Runs lifecycle callback actions with a recursion guard, then synchronizes player state. */
public class LifecycleRunner {
    /**
     * Keys of callbacks currently executing, per player UUID; a player's entry is removed once its
     * set empties.
     */
    private static final Map<UUID, Set<String>> RUNNING = new HashMap<>();
    private LifecycleRunner() {}

    /**
     * Overload whose current check is always true, so the run is never cancelled between actions.
     */
    public static boolean run(LifecycleCallbacks callbacks, String owner, ActionContext context) {
        return run(callbacks, owner, context, () -> true);
    }

    public static boolean run(LifecycleCallbacks callbacks, String owner,
                              ActionContext context, BooleanSupplier current) {
        // Events with no actions succeed at once and skip both the guard and the sync.
        var actions = callbacks.actions(context.event());
        if (actions.isEmpty()) return true;
        var player = context.player();
        var running = RUNNING.computeIfAbsent(player.m_20148_(), uuid -> new HashSet<>());
        String key = owner + "#" + context.event();
        // Fails when this owner's event is already running for the player (re-entry from one of
        // its own actions) or 16 callbacks are already nested; the key is then not added, so
        // finally never removes it.
        if (running.size() >= 16 || !running.add(key)) {
            ShelsQuestBook.LOGGER.error("\u963b\u6b62\u9012\u5f52\u751f\u547d\u5468\u671f\u56de\u8c03\uff1a\u73a9\u5bb6 {}\uff0c{}", player.m_20148_(), key);
            return false;
        }
        try {
            for (var action : actions) {
                // current is checked before each action, so a caller can abandon the run midway;
                // actions already executed stay applied.
                if (!current.getAsBoolean()) return false;
                var result = DialogueActionTypes.execute(action, context);
                // Every action must succeed and keep flow at STAY; anything else aborts the
                // remaining actions.
                if (!result.succeeded() || result.flow() != ActionResult.Flow.STAY) {
                    ShelsQuestBook.LOGGER.error("\u751f\u547d\u5468\u671f\u56de\u8c03\u52a8\u4f5c\u5931\u8d25\uff1a\u73a9\u5bb6 {}\uff0c{}\uff0c{}",
                            player.m_20148_(), key, action.type());
                    return false;
                }
            }
            return true;
        } catch (RuntimeException error) {
            ShelsQuestBook.LOGGER.error("\u751f\u547d\u5468\u671f\u56de\u8c03\u6267\u884c\u5f02\u5e38\uff1a\u73a9\u5bb6 " + player.m_20148_() + "\uff0c" + key, error);
            return false;
        } finally {
            try {
                // Players that have already left are not synchronized.
                if (!player.m_213877_()) {
                    QuestManager.sync(player, false);
                    DialogueManager.refresh(player);
                }
            } catch (RuntimeException error) {
                ShelsQuestBook.LOGGER.error("\u751f\u547d\u5468\u671f\u56de\u8c03\u540e\u7684\u72b6\u6001\u540c\u6b65\u5931\u8d25\uff1a\u73a9\u5bb6 " + player.m_20148_() + "\uff0c" + key, error);
            } finally {
                // The key is released even if syncing throws, so the same callback can run again
                // later.
                running.remove(key);
                if (running.isEmpty()) RUNNING.remove(player.m_20148_());
            }
        }
    }
}
