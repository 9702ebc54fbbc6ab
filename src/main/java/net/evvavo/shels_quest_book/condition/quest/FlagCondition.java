/*
 * A condition that compares one named flag in the player's progress with an expected boolean. The
 * one-argument constructor and fromJson both default that boolean to true, and writeParameters
 * always emits both flag and value, so the output reads back unchanged.
 */
package net.evvavo.shels_quest_book.condition.quest;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class FlagCondition extends Condition {

    public static final String TYPE = "shels_quest_book:flag";
    private final String flag;
    private final boolean value;

    public FlagCondition(String flag) {
        this(flag, true);
    }

    public FlagCondition(String flag, boolean value) {
        requireId(flag);
        this.flag = flag;
        this.value = value;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        // Equality rather than a plain read lets value false express a negated check:
        // FlagCondition("x", false) passes exactly when progress().flag("x") is false.
        return context.progress().flag(flag) == value;
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("flag", flag);
        parameters.addProperty("value", value);
        return parameters;
    }

    public static FlagCondition fromJson(ConditionConfig config) {
        config.fields("flag", "value");
        return new FlagCondition(config.text("flag"), config.bool("value", true));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        // The editor offers the flag picker with an empty default and a value switch that starts
        // at true.
        return List.of(
            AuthoringContent.text("flag", "", AuthoringParameter.Editor.FLAG), AuthoringParameter.parameter("value", true)
        );
    }
}
