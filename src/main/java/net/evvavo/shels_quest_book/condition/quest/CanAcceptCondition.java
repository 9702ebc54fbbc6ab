/*
 * A condition that passes when the context reports the named quest as acceptable, with
 * ConditionContext.canAccept making the whole decision. The quest id is its only parameter; it is
 * written and read under the quest key and edited with the quest picker.
 */
package net.evvavo.shels_quest_book.condition.quest;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class CanAcceptCondition extends Condition {

    public static final String TYPE = "shels_quest_book:can_accept";
    private final String quest;

    public CanAcceptCondition(String quest) {
        // The id goes through requireId before being stored, so a quest id read by fromJson meets
        // the same check as one passed in directly.
        requireId(quest);
        this.quest = quest;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        return context.canAccept(quest);
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("quest", quest);
        return parameters;
    }

    public static CanAcceptCondition fromJson(ConditionConfig config) {
        config.fields("quest");
        return new CanAcceptCondition(config.text("quest"));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringContent.text("quest", "", AuthoringParameter.Editor.QUEST));
    }
}
