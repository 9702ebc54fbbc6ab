/*
 * Reward type whose data is a random pool of other rewards. validate parses the pool and validates
 * every candidate through QuestRewardTypes. resolve draws from the pool with the player's random
 * source and expands each draw into concrete rewards, and grant passes each resolved reward back
 * to QuestRewardTypes.grant in a new context with the same player and quest.
 */
package net.evvavo.shels_quest_book.quest.reward.builtin;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;
import net.evvavo.shels_quest_book.quest.reward.QuestRewardType;
import net.evvavo.shels_quest_book.quest.reward.RandomRewardPool;

public class RandomRewardType extends QuestRewardType {
    public static final String TYPE = "shels_quest_book:random";

    /**
     * @return 返回奖励类型在各类编辑器中展示和校验的参数声明
     */
    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringParameter.parameter("rolls", 1).requiredValue(),
                AuthoringParameter.parameter("entries", new JsonArray()).requiredValue(),
                AuthoringContent.text("icon.item", "minecraft:chest", AuthoringParameter.Editor.ITEM)
        );
    }

    @Override
    public void validate(QuestDefinition.Reward reward) {
        RandomRewardPool.fromJson(reward.data()).entries().forEach(entry -> QuestRewardTypes.validate(entry.reward()));
    }

    @Override
    public List<QuestDefinition.Reward> resolve(QuestRewardTypes.Context context) {
        var actual = new ArrayList<QuestDefinition.Reward>();
        // A candidate drawn n times goes through QuestRewardTypes.multiply with n, so repeated
        // draws of one candidate become one set of multiplied rewards.
        for (var draw : RandomRewardPool.fromJson(context.reward().data()).drawCounts(context.player().m_217043_()::m_188503_)) {
            actual.addAll(QuestRewardTypes.multiply(draw.reward(), draw.times()));
        }
        return List.copyOf(actual);
    }

    @Override
    public void grant(QuestRewardTypes.Context context) {
        // grant calls resolve itself, so each call parses the pool again and rolls fresh draws.
        for (QuestDefinition.Reward reward : resolve(context)) {
            QuestRewardTypes.grant(new QuestRewardTypes.Context(context.player(), context.quest(), reward));
        }
    }
}
