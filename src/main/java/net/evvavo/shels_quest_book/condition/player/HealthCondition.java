/*
 * Checks whether the context's player's health lies within an inclusive range. The bounds are
 * validated at construction and written back as min and max. Absent bounds in configuration
 * default to 0 and Double.MAX_VALUE, which leaves that side open.
 */
package net.evvavo.shels_quest_book.condition.player;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class HealthCondition extends Condition {
    public static final String TYPE = "shels_quest_book:health";

    private final double minimum;
    private final double maximum;

    public HealthCondition(double minimum, double maximum) {
        // NaN and infinities are rejected, and the range must be non-negative and ordered; min
        // equal to max is allowed and matches one exact health value.
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum)
                || minimum < 0 || minimum > maximum) throw new IllegalArgumentException("生命值范围无效");
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public double minimum() {
        return minimum;
    }

    public double maximum() {
        return maximum;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        // Both ends are inclusive; with min 5 and max 10, health 10.0 passes and 10.5 fails. A
        // missing player fails.
        return context.player() != null && context.player().m_21223_() >= minimum
                && context.player().m_21223_() <= maximum;
    }

    @Override
    protected JsonObject writeParameters() {
        var json = new JsonObject();
        json.addProperty("min", minimum);
        json.addProperty("max", maximum);
        return json;
    }

    public static HealthCondition fromJson(ConditionConfig config) {
        config.fields("min", "max");
        return new HealthCondition(
                config.number("min", 0.0), config.number("max", Double.MAX_VALUE));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        // The default min is given as an Integer while max is a Double; both are read back through
        // config.number.
        return List.of(AuthoringParameter.parameter("min", Integer.valueOf(0)),
                AuthoringParameter.parameter("max", Double.valueOf(Double.MAX_VALUE)));
    }
}
