/*
 * Passes when the day-time of the player's level falls in an inclusive tick window within the
 * 24000-tick day. The window may wrap past tick 0. contains does the math on its own, so it can be
 * tested without a player, and test feeds it the level's m_46468_ value.
 */
package net.evvavo.shels_quest_book.condition.world;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class TimeCondition extends Condition {
    public static final String TYPE = "shels_quest_book:time";
    private final int start;
    private final int end;

    public TimeCondition(int start, int end) {
        // Both bounds must lie in 0 to 23999 inclusive. fromJson checks them too, but a direct
        // call gets the same guard.
        if (start < 0 || start > 23999 || end < 0 || end > 23999) throw new IllegalArgumentException("时间必须在 0–23999 内");
        this.start = start; this.end = end;
    }

    public int start() { return start; }
    public int end() { return end; }
    public boolean contains(long rawTime) {
        // floorMod keeps the result in 0 to 23999 even for negative input: -1000 gives 23000, and
        // 30000 gives 6000.
        long time = Math.floorMod(rawTime, 24000L);
        // When start is greater than end, the window wraps midnight. With start 23000 and end
        // 1000, times 23500 and 500 pass and 12000 fails. When start equals end, only that one
        // tick passes.
        return start <= end ? time >= start && time <= end : time >= start || time <= end;
    }

    @Override public String type() { return TYPE; }
    @Override public boolean test(ConditionContext context) { return context.player() != null && contains(context.player().m_284548_().m_46468_()); }
    @Override protected JsonObject writeParameters() { JsonObject json = new JsonObject(); json.addProperty("start", start); json.addProperty("end", end); return json; }

    public static TimeCondition fromJson(ConditionConfig config) {
        config.fields("start", "end");
        return new TimeCondition(config.integer("start", 0, 23999), config.integer("end", 0, 23999));
    }

    @Override public List<AuthoringParameter> editorParameters() {
        // The editor defaults to a window from tick 0 to tick 12000.
        return List.of(AuthoringContent.coordinate("start", 0), AuthoringContent.coordinate("end", 12000));
    }
}
