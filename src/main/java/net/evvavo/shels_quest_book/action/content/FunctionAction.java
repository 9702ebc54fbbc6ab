/*
 * Runs a datapack function named by a resource id. The constructor checks the id with
 * Condition.requireId, and JSON reads and writes the single "function" field. execute looks the
 * function up on the player's server at each run and executes it with a source built from the
 * player.
 */
package net.evvavo.shels_quest_book.action.content;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerFunctionManager;
import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;

public class FunctionAction extends DialogueAction {
    public static final String TYPE = "shels_quest_book:function";
    private final String function;

    @Override
    public String type() {
        return TYPE;
    }

    public FunctionAction(String function) {
        Condition.requireId(function);
        this.function = function;
    }

    public String function() {
        return function;
    }

    public static FunctionAction fromJson(ActionConfig config) {
        config.fields("function");
        return new FunctionAction(config.text("function"));
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        data.addProperty("function", function);
        return data;
    }

    @Override
    public ActionResult execute(ActionContext context) {
        ServerFunctionManager functions = context.player().m_20194_().m_129890_();
        // The lookup is deferred to execute, so building the action succeeds even when no such
        // function exists. An absent function then throws IllegalArgumentException instead of
        // returning failed().
        Optional<CommandFunction> definition = functions.m_136118_(ResourceLocation.parse(function));
        if (definition.isEmpty()) throw new IllegalArgumentException("数据包函数不存在：" + function);
        // Uses the same source-building call chain as CommandAction, including the argument 2.
        functions.m_136112_(definition.get(), context.player().m_20203_().m_81325_(2).m_81324_());
        return ActionResult.stay();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringContent.text("function", "", AuthoringParameter.Editor.TEXT));
    }
}
