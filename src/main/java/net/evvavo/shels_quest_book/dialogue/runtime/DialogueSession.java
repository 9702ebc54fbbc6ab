/*
 * Tracks one player's walk through a dialogue graph: the current node id, a bounded back-stack of
 * visited ids, a revision counter and closed/executing flags. Callers read current() and
 * revision(), then pass that revision back to select or choose, so a choice made against an older
 * state is rejected. select and enter both push a list of actions through the private execute
 * loop, which runs them in order until one fails or yields a flow that suspends, closes, opens the
 * journal or moves to another node. The outcome is reported as a Selection.
 */
package net.evvavo.shels_quest_book.dialogue.runtime;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.action.flow.CloseAction;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;

public class DialogueSession {
    private Dialogue dialogue;
    private String node;
    /**
     * accepted means the request passed validation and ran; succeeded is false when an action
     * failed or the session was closed during the run; entered is true only when GOTO or BACK
     * changed the node; openJournal is true only for a JOURNAL flow.
     */
    public record Selection(boolean accepted, boolean succeeded, boolean entered, boolean openJournal) {
    }

    /**
     * Node ids left behind by GOTO, oldest first, capped at 128 by dropping the oldest; BACK pops
     * the newest.
     */
    private final ArrayDeque<String> history = new ArrayDeque<>();
    /**
     * Incremented by refresh, abort and every accepted select, so a revision a caller captured
     * earlier stops matching after any of these.
     */
    private int revision;
    private boolean closed;
    /**
     * Set while the execute loop runs, so an action that calls back into select or enter gets a
     * rejected Selection instead of a nested run.
     */
    private boolean executing;

    /**
     * Throws while the dialogue still has an entry selector, so a session always starts at the
     * fixed entryNode.
     */
    public DialogueSession(Dialogue dialogue) {
        if (dialogue.entrySelector() != null) {
            throw new IllegalArgumentException("创建会话前必须先解析动态入口");
        }

        this.dialogue = dialogue;
        this.node = dialogue.entryNode();
    }

    public Dialogue.Node current() {
        return dialogue.nodes().get(node);
    }

    public String nodeId() {
        return node;
    }

    public int revision() {
        return revision;
    }

    public boolean closed() {
        return closed;
    }

    /**
     * Uses Objects.equals on the node at the current id in both versions; if the update lacks that
     * id, the result is true only when current() is also null.
     */
    public boolean matchesCurrent(Dialogue updated) {
        return Objects.equals(current(), updated.nodes().get(node));
    }

    /**
     * Entries for nodes removed by the reload are dropped from history; if the current node itself
     * is gone, the session restarts at the entry node with empty history. The revision bump
     * rejects choices offered before the reload.
     */
    public void refresh(Dialogue updated) {
        dialogue = updated;
        history.removeIf(id -> !updated.nodes().containsKey(id));
        if (!updated.nodes().containsKey(node)) {
            node = updated.entryNode();
            history.clear();
        }
        revision++;
    }

    /**
     * Closes without running any action; the revision bump makes any pending choice fail.
     */
    public void abort() {
        closed = true;
        revision++;
    }

    /**
     * Runs each action through DialogueActionTypes with a context holding only this session and an
     * empty string, and returns whether the choice was accepted, not whether its actions
     * succeeded.
     */
    public boolean choose(int expectedRevision, int index) {
        return select(expectedRevision, index,
                action -> DialogueActionTypes.execute(action, new ActionContext(null, this, "", null))).accepted();
    }

    /**
     * Index -1 closes the session, -2 follows nextNode, and 0 or more picks a choice that must be
     * enabled. With three choices, index 3 is rejected, and -2 is rejected when nextNode is empty.
     * All checks run before the revision bump, so a rejected call changes nothing.
     */
    public Selection select(int expectedRevision, int index, Function<DialogueAction, ActionResult> execute) {
        if (closed || executing || expectedRevision != revision || index < -2 || index >= current().choices().size()
                || index == -2 && current().nextNode().isEmpty()
                || index >= 0 && !current().choices().get(index).enabled()) {
            return new Selection(false, false, false, false);
        }
        // Bumped before any action runs, so resubmitting the same revision is rejected even when
        // the actions suspend.
        revision++;
        if (index == -1) {
            closed = true;
            return new Selection(true, true, false, false);
        }

        // Index -2 becomes a single goTo action, so it takes the same path as choice actions,
        // history included.
        return execute(index == -2
                ? List.of(DialogueAction.goTo(current().nextNode())) : current().choices().get(index).actions(),
                execute, true);
    }

    /**
     * Runs the current node's onEnter actions; unlike select it neither checks nor bumps the
     * revision, and a failure never triggers a trailing close.
     */
    public Selection enter(Function<DialogueAction, ActionResult> execute) {
        return execute(current().onEnter(), execute, false);
    }

    private Selection execute(
            List<DialogueAction> steps,
            Function<DialogueAction, ActionResult> execute,
            boolean allowCloseOnFailure
    ) {
        if (executing || closed) {
            return new Selection(false, false, false, false);
        }

        executing = true;
        try {
            // The closed check after each apply catches an action that closed the session itself;
            // the run then reports accepted but not succeeded. Flows not handled by the switch
            // fall through to the next step.
            for (var step : steps) {
                if (closed) {
                    return new Selection(true, false, false, false);
                }
                var result = Objects.requireNonNull(execute.apply(step));
                if (closed) {
                    return new Selection(true, false, false, false);
                }

                if (!result.succeeded()) {
                    // On failure, a trailing CloseAction is still run, but the session closes only
                    // if it succeeds with a CLOSE flow; either way the result is not succeeded.
                    if (allowCloseOnFailure && !steps.isEmpty()
                            && steps.get(steps.size() - 1) instanceof CloseAction close) {
                        var exit = Objects.requireNonNull(execute.apply(close));
                        if (exit.succeeded() && exit.flow() == ActionResult.Flow.CLOSE) {
                            closed = true;
                        }
                    }
                    return new Selection(true, false, false, false);
                }

                switch (result.flow()) {
                    case SUSPEND -> {
                        return new Selection(true, true, false, false);
                    }
                    case CLOSE, JOURNAL -> {
                        closed = true;
                        return new Selection(true, true, false, result.flow() == ActionResult.Flow.JOURNAL);
                    }
                    case GOTO -> {
                        // A target absent from the dialogue throws, and the finally block still
                        // clears executing.
                        if (!dialogue.nodes().containsKey(result.target())) {
                            throw new IllegalArgumentException("Missing node: " + result.target());
                        }
                        // A GOTO to the node already shown adds no history entry, so BACK does not
                        // stop on a repeat of the same node.
                        if (!node.equals(result.target())) {
                            if (history.size() == 128) {
                                history.removeFirst();
                            }
                            history.addLast(node);
                        }
                        node = result.target();
                        return new Selection(true, true, true, false);
                    }
                    case BACK -> {
                        // BACK with empty history succeeds but stays on the node, with entered
                        // false.
                        if (history.isEmpty()) {
                            return new Selection(true, true, false, false);
                        }
                        node = history.removeLast();
                        return new Selection(true, true, true, false);
                    }
                    default -> {
                    }
                }
            }
            return new Selection(true, true, false, false);
        } finally {
            executing = false;
        }
    }
}
