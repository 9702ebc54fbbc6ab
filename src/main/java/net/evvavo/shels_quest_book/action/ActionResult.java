/*
 * Describes an action's outcome and what the dialogue flow should do next, with a constructor that
 * rejects inconsistent combinations.
 */
package net.evvavo.shels_quest_book.action;

import java.util.Objects;

public record ActionResult(boolean succeeded, Flow flow, String target) {
    public ActionResult {
        Objects.requireNonNull(flow);
        Objects.requireNonNull(target);
        // Parses as (flow == GOTO) == target.isBlank(), so it fails for GOTO with a blank target
        // or any other flow with a non-blank one; since a failure must also use STAY, the only
        // failing result accepted is the one failed() builds.
        if (flow == Flow.GOTO == target.isBlank() || !succeeded && flow != Flow.STAY)
            throw new IllegalArgumentException("动作返回的流程结果无效");
    }

    public enum Flow { STAY, GOTO, BACK, CLOSE, JOURNAL, SUSPEND }

    public static ActionResult stay() { return new ActionResult(true, Flow.STAY, ""); }
    public static ActionResult failed() { return new ActionResult(false, Flow.STAY, ""); }
    public static ActionResult goTo(String nodeId) { return new ActionResult(true, Flow.GOTO, nodeId); }
    public static ActionResult back() { return new ActionResult(true, Flow.BACK, ""); }
    public static ActionResult close() { return new ActionResult(true, Flow.CLOSE, ""); }
    public static ActionResult journal() { return new ActionResult(true, Flow.JOURNAL, ""); }
    public static ActionResult suspend() { return new ActionResult(true, Flow.SUSPEND, ""); }
}
