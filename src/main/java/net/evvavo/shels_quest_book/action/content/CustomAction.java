/*
 * Lets code supply an in-memory callback as an action. The public constructor wraps a Consumer
 * whose result is always stay(). checked wraps a Predicate and maps false to failed(). The action
 * reports itself non-serializable, writes an empty parameter object and offers no editor
 * parameters.
 */
package net.evvavo.shels_quest_book.action.content;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;

public class CustomAction extends DialogueAction {
    public static final String TYPE = "shels_quest_book:custom";
    private final Function<ActionContext, ActionResult> executor;
    /**
     * Kept only for identity. equals and hashCode compare it by reference, so two actions built
     * from the same lambda instance are equal, but two separately written identical lambdas are
     * not.
     */
    private final Object callback;
    /**
     * Separates a checked action from a plain one built from the same object, so the two never
     * compare equal.
     */
    private final boolean checked;

    public CustomAction(Consumer<ActionContext> callback) {
        this(context -> {
            callback.accept(context);
            return ActionResult.stay();
        }, callback, false);
    }

    /**
     * Both executor and callback are null-checked here, so a null callback fails at construction
     * rather than at execute.
     */
    private CustomAction(Function<ActionContext, ActionResult> executor, Object callback, boolean checked) {
        this.executor = Objects.requireNonNull(executor);
        this.callback = Objects.requireNonNull(callback);
        this.checked = checked;
    }

    /**
     * 回调返回 false 时动作结果为失败。
     */
    public static CustomAction checked(Predicate<ActionContext> callback) {
        Objects.requireNonNull(callback);
        return new CustomAction(context -> callback.test(context) ? ActionResult.stay() : ActionResult.failed(), callback, true);
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean serializable() {
        return false;
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of();
    }

    @Override
    protected JsonObject writeParameters() {
        return new JsonObject();
    }

    @Override
    public ActionResult execute(ActionContext context) {
        return executor.apply(context);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CustomAction action
                && callback == action.callback && checked == action.checked;
    }

    @Override
    public int hashCode() {
        // Mirrors equals by combining the callback's identity hash with the flag, so actions that
        // compare equal hash alike.
        return 31 * System.identityHashCode(callback) + Boolean.hashCode(checked);
    }
}
