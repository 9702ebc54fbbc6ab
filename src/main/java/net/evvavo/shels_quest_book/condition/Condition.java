/*
 * Base type for every quest condition. Subclasses supply a type id, editor parameters, a test
 * against a ConditionContext and their own JSON fields. The base class turns those fields into a
 * full JSON object with the type added. That JSON is the condition's identity: validate
 * round-trips it through ConditionTypes.parse, and equals and hashCode compare and hash it, so two
 * instances with equal JSON are equal whatever their class.
 */
package net.evvavo.shels_quest_book.condition;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.logic.AlwaysCondition;
import net.evvavo.shels_quest_book.condition.logic.NeverCondition;

public abstract class Condition implements AuthoringContent {

    /**
     * Per-thread count of json() calls currently on the stack, so a writeParameters that calls
     * json() on other conditions raises it. Threads never share a depth.
     */
    private static final ThreadLocal<Integer> WRITE_DEPTH = ThreadLocal.withInitial(() -> 0);

    public static final Condition ALWAYS = new AlwaysCondition();

    public static final Condition NEVER = new NeverCondition();

    public abstract String type();

    public abstract List<AuthoringParameter> editorParameters();

    public abstract boolean test(ConditionContext context);

    protected abstract JsonObject writeParameters();

    public JsonObject json() {
        int depth = WRITE_DEPTH.get();
        // The depth is read before it is incremented, so calls at depths 0 through 32 pass,
        // allowing 33 nested levels.
        if (depth > 32) {
            throw new IllegalArgumentException("条件嵌套超过 32 层");
        }
        WRITE_DEPTH.set(depth + 1);
        try {
            // Copied so that adding type never changes an object the subclass may keep and return
            // again.
            JsonObject json = writeParameters().deepCopy();
            if (json.has("type")) {
                throw new IllegalArgumentException("条件参数不能覆盖 type");
            }
            json.addProperty("type", ConditionTypes.id(type()));
            if (json.toString().length() > 32_767) {
                throw new IllegalArgumentException("条件配置过大");
            }
            return json;
        } finally {
            // The outermost call removes the entry so the thread keeps no value. Because this runs
            // in finally, a throw at any level still restores the caller's depth.
            if (depth == 0) {
                WRITE_DEPTH.remove();
            } else {
                WRITE_DEPTH.set(depth);
            }
        }
    }

    public void validate() {
        ConditionTypes.parse(json());
    }

    public boolean unconditional() {
        return false;
    }

    public static void requireId(String id) {
        if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("标识必须包含有效命名空间：" + id);
        }
    }

    @Override
    public boolean equals(Object value) {
        // Both sides are serialized on every comparison, so a condition whose json() throws for
        // being too deep or too large also throws from equals and hashCode.
        return this == value || value instanceof Condition other && json().equals(other.json());
    }

    @Override
    public int hashCode() {
        return json().hashCode();
    }
}
