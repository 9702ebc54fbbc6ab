/*
 * Checks the context's player's m_6144_ state against an expected boolean. The expected value is
 * stored as value, which defaults to true in the no-argument constructor, in fromJson and in the
 * editor.
 */
package net.evvavo.shels_quest_book.condition.player;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class SneakingCondition extends Condition {
    public static final String TYPE = "shels_quest_book:sneaking";

    /**
     * Expected result of m_6144_; false makes the condition require the opposite state.
     */
    private final boolean value;

    public SneakingCondition() {
        this(true);
    }

    public SneakingCondition(boolean value) {
        this.value = value;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        // A missing player fails for either value, so value false does not pass when there is no
        // player.
        return context.player() != null && context.player().m_6144_() == value;
    }

    @Override
    protected JsonObject writeParameters() {
        var json = new JsonObject();
        json.addProperty("value", value);
        return json;
    }

    public static SneakingCondition fromJson(ConditionConfig config) {
        config.fields("value");
        // An absent value key defaults to true, matching the no-argument constructor.
        return new SneakingCondition(config.bool("value", true));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringParameter.parameter("value", true));
    }
}
