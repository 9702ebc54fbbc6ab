/*
 * Checks whether the context's player's level value f_36078_ lies within an inclusive integer
 * range. The one-argument constructor and absent configuration keys default the upper bound to
 * Integer.MAX_VALUE, which leaves it open. The bounds are written back as min and max.
 */
package net.evvavo.shels_quest_book.condition.player;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class LevelCondition extends Condition {
    public static final String TYPE = "shels_quest_book:level";

    private final int minimum;
    private final int maximum;

    public LevelCondition(int minimum) {
        this(minimum, Integer.MAX_VALUE);
    }

    public LevelCondition(int minimum, int maximum) {
        // Negative minimums and reversed ranges are rejected; min equal to max matches exactly one
        // level.
        if (minimum < 0 || minimum > maximum) throw new IllegalArgumentException("等级范围无效");
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public int minimum() {
        return minimum;
    }

    public int maximum() {
        return maximum;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        // Both ends are inclusive; with min 10 and max 20, level 20 passes and 21 fails. A missing
        // player fails.
        return context.player() != null && context.player().f_36078_ >= minimum
                && context.player().f_36078_ <= maximum;
    }

    @Override
    protected JsonObject writeParameters() {
        var json = new JsonObject();
        json.addProperty("min", minimum);
        json.addProperty("max", maximum);
        return json;
    }

    public static LevelCondition fromJson(ConditionConfig config) {
        config.fields("min", "max");
        // Both keys are bounded to 0..Integer.MAX_VALUE, so ordering is the only range rule left
        // for the constructor to enforce.
        return new LevelCondition(
                config.integer("min", 0, 0, Integer.MAX_VALUE),
                config.integer("max", Integer.MAX_VALUE, 0, Integer.MAX_VALUE));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringParameter.parameter("min", Integer.valueOf(0)),
                AuthoringParameter.parameter("max", Integer.valueOf(Integer.MAX_VALUE)));
    }
}
