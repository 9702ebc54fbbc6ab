/*
 * Base for quest reward types. Each subclass declares its editor parameters, checks a reward's
 * data in validate and gives it to a player in grant. resolve turns a reward into the list
 * actually handed out, and multiply repeats a reward a given number of times; both have defaults
 * that subclasses may override. The static helpers serve subclasses: multiplyQuantity scales one
 * numeric field instead of copying the whole reward, and positive checks that a field is an
 * integer in a range.
 */
package net.evvavo.shels_quest_book.quest.reward;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;

/**
 * 任务奖励类型。
 */
public abstract class QuestRewardType implements AuthoringContent {
    /**
     * 返回奖励类型在各类编辑器中展示和校验的参数声明。
     */
    @Override
    public abstract List<AuthoringParameter> editorParameters();

    /**
     * 使用当前类型的参数校验规则。
     */
    public abstract void validate(QuestDefinition.Reward reward);

    public abstract void grant(QuestRewardTypes.Context context);

    /**
     * 将奖励折算成最终发放的奖励，默认原样返回。
     */
    public List<QuestDefinition.Reward> resolve(QuestRewardTypes.Context context) {
        return List.of(context.reward());
    }

    /**
     * 按倍数复制奖励。
     */
    public List<QuestDefinition.Reward> multiply(QuestDefinition.Reward reward, int times) {
        // nCopies returns times references to the same reward object, gives an empty list for
        // zero, and throws for a negative times.
        return Collections.nCopies(times, reward);
    }

    /**
     * 按倍数放大奖励的数量字段，超出整数上限时拆分为多份奖励。
     */
    protected static List<QuestDefinition.Reward> multiplyQuantity(
            QuestDefinition.Reward reward,
            int times,
            String quantity,
            int fallback
    ) {
        // Zero or negative multipliers are rejected here, unlike the default multiply, which
        // accepts zero.
        if (times < 1) {
            throw new IllegalArgumentException("奖励倍数必须为正整数");
        }
        JsonObject data = reward.data();
        // Multiplying as a long avoids int overflow; a count of 2,000,000,000 times 2 gives
        // 4,000,000,000, which the loop splits into 2,147,483,647 and 1,852,516,353.
        long total = (long) (data.has(quantity) ? data.get(quantity).getAsInt() : fallback) * times;
        ArrayList<QuestDefinition.Reward> result = new ArrayList<>();
        // A total of zero or less, such as a missing field with fallback 0, yields an empty list.
        while (total > 0) {
            int amount = (int) Math.min(Integer.MAX_VALUE, total);
            // Each part gets its own deep copy, so setting the quantity on one part does not
            // change the others or the source data.
            JsonObject copy = data.deepCopy();
            copy.addProperty(quantity, amount);
            result.add(new QuestDefinition.Reward(reward.id(), reward.type(), copy));
            total -= amount;
        }
        return List.copyOf(result);
    }

    /**
     * 校验结构化奖励中的正整数参数和32位整数边界。
     */
    protected static void positive(JsonObject data, String key, int maximum) {
        JsonElement json = data.get(key);
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("奖励 " + key + " 必须为整数");
        }

        int value;
        try {
            // intValueExact throws for fractions such as 1.5 and for values outside the int range
            // instead of truncating them.
            value = json.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new IllegalArgumentException("奖励 " + key + " 超出整数范围或不是整数", exception);
        }

        if (value < 1 || value > maximum) {
            throw new IllegalArgumentException("奖励 " + key + " 必须为 1～" + maximum);
        }
    }
}
