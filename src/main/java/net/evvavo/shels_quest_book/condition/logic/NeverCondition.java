/*
 * A condition with no parameters that fails for every context; serialization and the editor
 * parameter list are empty.
 */
package net.evvavo.shels_quest_book.condition.logic;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class NeverCondition extends Condition {
    public static final String TYPE = "shels_quest_book:never";

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        return false;
    }

    /**
     * Returns false, the same value test gives, so this condition is not reported as holding
     * independently of the context.
     */
    @Override
    public boolean unconditional() {
        return false;
    }

    @Override
    protected JsonObject writeParameters() {
        return new JsonObject();
    }

    public static NeverCondition fromJson(ConditionConfig config) {
        // No field names are passed, since this type reads none.
        config.fields();
        return new NeverCondition();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of();
    }
}
