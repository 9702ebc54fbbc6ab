/*
 * Passes when the player's level shows the configured weather: clear, rain or thunder. The
 * constructor accepts only those three strings. test maps each one to the level's m_46471_ and
 * m_46470_ flags. The same string is written to JSON and offered as editor choices.
 */
package net.evvavo.shels_quest_book.condition.world;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class WeatherCondition extends Condition {
    public static final String TYPE = "shels_quest_book:weather";
    private final String weather;

    public WeatherCondition(String weather) {
        // The match is exact and case-sensitive: "Rain" or "storm" throw here when the condition
        // is built.
        if (!List.of("clear", "rain", "thunder").contains(weather)) throw new IllegalArgumentException("天气必须为 clear/rain/thunder");
        this.weather = weather;
    }
    public String weather() { return weather; }

    @Override public String type() { return TYPE; }

    @Override public boolean test(ConditionContext context) {
        // Without a player no level can be read, so the condition fails.
        if (context.player() == null) return false;
        ServerLevel level = context.player().m_284548_();
        return switch (weather) {
            // Clear holds only when both flags are false.
            case "clear" -> !level.m_46471_() && !level.m_46470_();
            // Rain depends on m_46471_ alone and ignores m_46470_, so rain and thunder conditions
            // can both pass when both flags are set.
            case "rain" -> level.m_46471_();
            // The constructor allows only three values, so only "thunder" reaches this branch.
            default -> level.m_46470_();
        };
    }
    @Override protected JsonObject writeParameters() { JsonObject json = new JsonObject(); json.addProperty("weather", weather); return json; }

    public static WeatherCondition fromJson(ConditionConfig config) {
        config.fields("weather");
        return new WeatherCondition(config.text("weather"));
    }

    @Override public List<AuthoringParameter> editorParameters() {
        // These choices match the constructor's allowed values, so anything picked in the editor
        // builds without error.
        return List.of(AuthoringParameter.parameter("weather", "clear").requiredValue()
            .choices(AuthoringContent.value("clear"), AuthoringContent.value("rain"), AuthoringContent.value("thunder")));
    }
}
