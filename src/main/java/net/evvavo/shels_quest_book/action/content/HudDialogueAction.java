/*
 * Shows a translated speaker name and message lines on the player's HUD. The constructor copies
 * both lists and checks every key and argument name. fromJson reads four fields, where arguments
 * and queued are optional, and writeParameters always writes all four back. At execute each
 * argument name is resolved once, and the resulting array feeds both the speaker name and every
 * line before DialogueApi gets them as a queue or as a single overwrite.
 */
package net.evvavo.shels_quest_book.action.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.DialogueApi;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.text.DialogueParameters;
import net.evvavo.shels_quest_book.dialogue.text.DialogueTextContext;

/**
 * HUD 对白：messages 为 1–32 条台词，queued 时按队列连续播放，否则只接受一句并覆盖播放；
 * arguments 每一项经 DialogueParameters 求值后作为翻译参数传入说话人名和台词。
 */
public class HudDialogueAction extends DialogueAction {
    public static final String TYPE = "shels_quest_book:hud_dialogue";
    private final String speaker;
    private final List<String> messages;
    private final List<String> arguments;
    private final boolean queued;

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * This shortcut uses no arguments and queued mode, so any count of 1 to 32 lines is accepted.
     */
    public HudDialogueAction(String speaker, String... messages) {
        this(speaker, List.of(messages), List.of(), true);
    }

    public HudDialogueAction(String speaker, List<String> messages, List<String> arguments, boolean queued) {
        Dialogue.requireMessage(speaker);
        this.speaker = speaker;
        // The copies are taken before the checks. List.copyOf throws on a null list or a null
        // element, so such input fails before the size checks below.
        this.messages = List.copyOf(messages);
        this.arguments = List.copyOf(arguments);
        this.queued = queued;
        if (messages.isEmpty() || messages.size() > 32) throw new IllegalArgumentException("HUD messages 需要 1–32 条台词");
        this.messages.forEach(Dialogue::requireMessage);
        // With this rule, in overwrite mode lines[0] in execute always exists and is the only
        // line.
        if (!queued && messages.size() != 1) throw new IllegalArgumentException("覆盖播放只接受一句台词");
        if (arguments.size() > 32) throw new IllegalArgumentException("HUD arguments 最多 32 项");
        // Argument names are checked with DialogueParameters.known, so an unknown name fails when
        // the action is built instead of during playback.
        for (String argument : this.arguments)
            if (!DialogueParameters.known(argument))
                throw new IllegalArgumentException("未知 HUD 文本参数：" + argument);
    }

    public String speaker() {
        return speaker;
    }

    public List<String> messages() {
        return messages;
    }

    public List<String> arguments() {
        return arguments;
    }

    public boolean queued() {
        return queued;
    }

    public static HudDialogueAction fromJson(ActionConfig config) {
        config.fields("speaker", "messages", "arguments", "queued");
        // A missing arguments field becomes an empty list, and a missing queued field becomes
        // true. messages must hold 1 to 32 strings at the JSON level as well.
        return new HudDialogueAction(config.text("speaker"), config.texts("messages", 1, 32),
                config.data().has("arguments") ? config.texts("arguments", 0, 32) : List.of(), config.bool("queued", true));
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        data.addProperty("speaker", speaker);
        JsonArray lines = new JsonArray();
        messages.forEach(lines::add);
        data.add("messages", lines);
        JsonArray args = new JsonArray();
        arguments.forEach(args::add);
        // arguments is written even when it is empty, so the output always carries all four keys.
        data.add("arguments", args);
        data.addProperty("queued", queued);
        return data;
    }

    @Override
    public ActionResult execute(ActionContext context) {
        // speaker 也作为翻译键，与台词共用同一组已求值的参数
        DialogueTextContext textContext = new DialogueTextContext(context.player(), Component.m_237115_(speaker), context.speaker());
        // For example, arguments ["a","b"] give a two-element array, and every message key and the
        // speaker key receive those values in the same positions.
        Object[] args = arguments.stream().map(argument -> DialogueParameters.resolve(argument, textContext)).toArray();
        MutableComponent name = Component.m_237110_(speaker, args);
        Component[] lines = messages.stream().map(message -> Component.m_237110_(message, args)).toArray(Component[]::new);
        // Queued mode sends every line, while overwrite mode sends only lines[0].
        if (queued) DialogueApi.sendHudQueued(context.player(), name, lines);
        else DialogueApi.sendHud(context.player(), name, lines[0]);
        return ActionResult.stay();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("speaker", "", AuthoringParameter.Editor.TRANSLATION),
                AuthoringParameter.parameter("messages", JsonParser.parseString("[\"\"]")).requiredValue(),
                AuthoringParameter.parameter("arguments", new JsonArray()),
                AuthoringParameter.parameter("queued", true));
    }
}
