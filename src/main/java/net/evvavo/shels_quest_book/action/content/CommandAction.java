/*
 * Wraps one single-line command as a dialogue action. The constructor checks the text and strips
 * one leading slash before storing it. fromJson reads the single "command" field, and
 * writeParameters writes the stored text back under the same key, so a JSON round trip never
 * brings the slash back. execute sends the text to the server's command dispatcher with a source
 * built from the player.
 */
package net.evvavo.shels_quest_book.action.content;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;

/**
 * 以玩家为执行者、权限等级 2 且不输出反馈的方式执行单条指令；指令语法错误会转为 IllegalArgumentException。
 */
public class CommandAction extends DialogueAction {
    public static final String TYPE = "shels_quest_book:command";
    private final String command;

    @Override
    public String type() {
        return TYPE;
    }

    public CommandAction(String command) {
        // Null, blank, over-4096-character and CR or LF input is rejected before any normalizing,
        // so the stored value is always a single line.
        if (command == null || command.isBlank() || command.length() > 4096 || command.contains("\n") || command.contains("\r"))
            throw new IllegalArgumentException("command 必须为单行指令，最多 4096 字符，可带开头斜杠");
        // Only one slash is removed: "/say hi" becomes "say hi", while "//say" becomes "/say" and
        // is rejected by the next check.
        String normalized = command.startsWith("/") ? command.substring(1) : command;
        if (normalized.isBlank() || normalized.startsWith("/"))
            throw new IllegalArgumentException("command 需要有效指令文本，可带一个开头斜杠");
        this.command = normalized;
    }

    public String command() {
        return command;
    }

    public static CommandAction fromJson(ActionConfig config) {
        config.fields("command");
        return new CommandAction(config.text("command"));
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        data.addProperty("command", command);
        return data;
    }

    @Override
    public ActionResult execute(ActionContext context) {
        CommandSourceStack source = context.player().m_20203_().m_81325_(2).m_81324_();
        // A syntax error is rethrown unchecked with the original exception kept as the cause. On
        // success the result is always stay().
        try {
            context.player().m_20194_().m_129892_().m_82094_().execute(command, source);
            return ActionResult.stay();
        } catch (CommandSyntaxException error) {
            throw new IllegalArgumentException("回调指令执行失败", error);
        }
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringContent.text("command", "", AuthoringParameter.Editor.TEXT));
    }
}
