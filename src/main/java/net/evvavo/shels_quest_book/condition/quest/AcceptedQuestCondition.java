/*
 * A condition that compares whether the player's progress has an accepted quest against a stored
 * boolean. That boolean defaults to true both in the no-argument constructor and when read from
 * JSON, and it round-trips through the value key.
 */
package net.evvavo.shels_quest_book.condition.quest;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class AcceptedQuestCondition extends Condition {

    public static final String TYPE = "shels_quest_book:accepted_quest";
    private final boolean value;

    public AcceptedQuestCondition() {
        this(true);
    }

    public AcceptedQuestCondition(boolean value) {
        this.value = value;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        // With value false the check inverts: it passes only when hasAcceptedQuest() returns
        // false.
        return context.progress().hasAcceptedQuest() == value;
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("value", value);
        return parameters;
    }

    public static AcceptedQuestCondition fromJson(ConditionConfig config) {
        config.fields("value");
        // An absent value key yields true, matching the no-argument constructor.
        return new AcceptedQuestCondition(config.bool("value", true));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringParameter.parameter("value", true));
    }
}
