/*
 * Sets one named flag to false in the player's quest data and returns stay. The flag id is checked
 * in the constructor and is the only parameter, read from and written to the flag field.
 */
package net.evvavo.shels_quest_book.action.quest;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

/**
 * 显式清除一个标记。
 */
public class ClearFlagAction extends DialogueAction {
    public static final String TYPE = "shels_quest_book:clear_flag";
    private final String flag;

    @Override
    public String type() { return TYPE; }

    public ClearFlagAction(String flag) {
        Condition.requireId(flag);
        this.flag = flag;
    }

    public String flag() { return flag; }

    public static ClearFlagAction fromJson(ActionConfig config) {
        config.fields("flag");
        return new ClearFlagAction(config.text("flag"));
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        data.addProperty("flag", flag);
        return data;
    }

    @Override
    public ActionResult execute(ActionContext context) {
        // The flag is cleared by writing false to it, not by removing it. The result is stay
        // whether or not the flag was set before.
        QuestManager.get(context.player()).setFlag(flag, false);
        return ActionResult.stay();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        // The editor offers one flag field with the flag picker and an empty default.
        return List.of(AuthoringContent.text("flag", "", AuthoringParameter.Editor.FLAG));
    }
}
