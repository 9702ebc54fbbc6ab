/*
 * Base type for dialogue actions: subclasses supply a type id, editor parameters, an execute
 * method and their parameters as JSON, and the base class turns those into checked, typed JSON and
 * value equality. Flow actions override terminal and targets; actions that return false from
 * serializable cannot be exported. Static factories give code a short way to build the common
 * actions.
 */
package net.evvavo.shels_quest_book.action;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.evvavo.shels_quest_book.action.content.CommandAction;
import net.evvavo.shels_quest_book.action.content.CustomAction;
import net.evvavo.shels_quest_book.action.content.FunctionAction;
import net.evvavo.shels_quest_book.action.content.HudDialogueAction;
import net.evvavo.shels_quest_book.action.flow.BackAction;
import net.evvavo.shels_quest_book.action.flow.CloseAction;
import net.evvavo.shels_quest_book.action.flow.GoToAction;
import net.evvavo.shels_quest_book.action.flow.InteractEntityAction;
import net.evvavo.shels_quest_book.action.flow.OpenQuestsAction;
import net.evvavo.shels_quest_book.action.quest.AcceptQuestAction;
import net.evvavo.shels_quest_book.action.quest.ClearFlagAction;
import net.evvavo.shels_quest_book.action.quest.ConfirmQuestAction;
import net.evvavo.shels_quest_book.action.quest.ScheduleQuestAction;
import net.evvavo.shels_quest_book.action.quest.SetFlagAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDelay;

public abstract class DialogueAction implements AuthoringContent {

    public abstract String type();

    @Override
    public abstract List<AuthoringParameter> editorParameters();

    public abstract ActionResult execute(ActionContext context);

    protected abstract JsonObject writeParameters();

    /**
     * Only terminal actions may return a flow other than STAY or declare targets;
     * DialogueActionTypes enforces both.
     */
    public boolean terminal() { return false; }

    public boolean serializable() { return true; }

    public List<String> targets() { return List.of(); }

    /**
     * Works on a deep copy of the writeParameters output, rejects a type key because json adds its
     * own, and applies the size and depth limits.
     */
    public JsonObject data() {
        JsonObject value = Objects.requireNonNull(writeParameters()).deepCopy();
        if (value.has("type")) throw new IllegalArgumentException("动作参数不能包含 type");
        DialogueActionTypes.checkShape(value);
        return value;
    }

    /**
     * Example: a subclass with type "goto" yields its parameters plus "type":
     * "shels_quest_book:goto"; the shape is checked again because the added key lengthens the
     * text.
     */
    public JsonObject json() {
        if (!serializable()) throw new IllegalStateException("代码回调动作不能序列化或导出；数据包请使用已注册的 Action 类型");
        JsonObject json = data();
        json.addProperty("type", DialogueActionTypes.id(type()));
        DialogueActionTypes.checkShape(json);
        return json;
    }

    /**
     * Serializable actions are round-tripped through the registry parser, which also requires a
     * registered reader; others only get their type id, targets and parameter shape checked.
     */
    public void validate() {
        if (serializable()) DialogueActionTypes.parse(json());
        else { DialogueActionTypes.id(type()); DialogueActionTypes.targets(this); data(); }
    }

    /**
     * Two serializable actions are equal when their full JSON matches; a non-serializable action
     * equals only itself, and hashCode follows the same split.
     */
    @Override public boolean equals(Object other) {
        return this == other || other instanceof DialogueAction action &&
                serializable() && action.serializable() && json().equals(action.json());
    }
    @Override public int hashCode() { return serializable() ? json().hashCode() : System.identityHashCode(this); }

    public static DialogueAction custom(Consumer<ActionContext> action) { return new CustomAction(action); }

    public static DialogueAction accept(String... questIds) { return new AcceptQuestAction(questIds); }

    public static DialogueAction acceptAfter(String questId, QuestDelay delay) {
        return new ScheduleQuestAction(questId, delay);
    }

    public static DialogueAction command(String command) { return new CommandAction(command); }

    public static DialogueAction function(String id) { return new FunctionAction(id); }

    public static DialogueAction hud(String speakerKey, String... lineKeys) { return new HudDialogueAction(speakerKey, lineKeys); }

    public static DialogueAction confirm(String questId) { return new ConfirmQuestAction(questId); }

    public static DialogueAction flag(String flagId, boolean value) {
        return value ? new SetFlagAction(flagId) : new ClearFlagAction(flagId);
    }

    public static DialogueAction goTo(String nodeId) { return new GoToAction(nodeId); }

    public static DialogueAction back() { return new BackAction(); }

    public static DialogueAction close() { return new CloseAction(); }

    public static DialogueAction journal() { return new OpenQuestsAction(); }

    public static DialogueAction interactEntity() { return new InteractEntityAction(); }
}
