/*
 * A condition with no parameters that passes for every context, so its JSON parameters and editor
 * parameter list are both empty.
 */
package net.evvavo.shels_quest_book.condition.logic;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class AlwaysCondition extends Condition {
    public static final String TYPE = "shels_quest_book:always";

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        return true;
    }

    /**
     * Reports that the result does not depend on the context, consistent with test returning true.
     */
    @Override
    public boolean unconditional() {
        return true;
    }

    @Override
    protected JsonObject writeParameters() {
        return new JsonObject();
    }

    public static AlwaysCondition fromJson(ConditionConfig config) {
        // No field names are passed, since this type reads none.
        config.fields();
        return new AlwaysCondition();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of();
    }
}
