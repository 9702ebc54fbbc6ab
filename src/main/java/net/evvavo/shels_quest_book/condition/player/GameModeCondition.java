/*
 * Checks whether the context's player is in a named game mode. The name is validated against four
 * fixed values at construction and compared as a string at test time. The editor offers the same
 * four values as choices.
 */
package net.evvavo.shels_quest_book.condition.player;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class GameModeCondition extends Condition {
    public static final String TYPE = "shels_quest_book:game_mode";

    private final String mode;

    public GameModeCondition(String mode) {
        // Only these four exact lowercase names are accepted, so an authored value such as
        // Survival fails at load rather than silently never matching.
        if (!List.of("survival", "creative", "adventure", "spectator").contains(mode)) {
            throw new IllegalArgumentException("未知游戏模式");
        }
        this.mode = mode;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        // The string from the player's m_46405_ chain is compared case-sensitively with mode; a
        // missing player fails.
        return context.player() != null && context.player().f_8941_.m_9290_()
                .m_46405_().equals(mode);
    }

    @Override
    protected JsonObject writeParameters() {
        var json = new JsonObject();
        json.addProperty("mode", mode);
        return json;
    }

    public static GameModeCondition fromJson(ConditionConfig config) {
        config.fields("mode");
        return new GameModeCondition(config.text("mode"));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringParameter.parameter("mode", "survival").requiredValue().choices(
                AuthoringContent.value("survival"), AuthoringContent.value("creative"),
                AuthoringContent.value("adventure"), AuthoringContent.value("spectator")));
    }
}
