/*
 * Reward type that gives a player experience, counted as points or as levels depending on the unit
 * field. validate requires a positive int amount and a unit of points or levels, with points as
 * the default when the field is absent. grant reads the same fields to choose which player method
 * receives the amount.
 */
package net.evvavo.shels_quest_book.quest.reward.builtin;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;
import net.evvavo.shels_quest_book.quest.reward.QuestRewardType;

public class ExperienceRewardType extends QuestRewardType {
    public static final String TYPE = "shels_quest_book:experience";

    /**
     * @return 返回奖励类型在各类编辑器中展示和校验的参数声明
     */
    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringParameter.parameter("amount", 5).requiredValue(),
                AuthoringParameter.parameter("unit", "points")
                        .choices(AuthoringContent.value("points"), AuthoringContent.value("levels"))
        );
    }

    @Override
    public void validate(QuestDefinition.Reward reward) {
        positive(reward.data(), "amount", Integer.MAX_VALUE);
        String unit = reward.data().has("unit") ? reward.data().get("unit").getAsString() : "points";
        if (!unit.equals("points") && !unit.equals("levels")) {
            throw new IllegalArgumentException("经验单位必须为 points 或 levels");
        }
    }

    @Override
    public void grant(QuestRewardTypes.Context context) {
        JsonObject data = context.reward().data();
        // Anything other than levels, including a missing unit, takes the second branch, matching
        // the points default in validate.
        if (data.has("unit") && data.get("unit").getAsString().equals("levels")) {
            context.player().m_6749_(data.get("amount").getAsInt());
        } else {
            context.player().m_6756_(data.get("amount").getAsInt());
        }
    }

    @Override
    public List<QuestDefinition.Reward> multiply(QuestDefinition.Reward reward, int times) {
        // Multiplying scales amount instead of repeating the reward; with fallback 0, a reward
        // that has no amount multiplies to an empty list.
        return multiplyQuantity(reward, times, "amount", 0);
    }
}
