/*
 * Decides whether a quest objective's conditions let it proceed, and treats any runtime failure
 * during the test as a refusal. Both public entry points go through one evaluator that takes the
 * context lazily, so an objective with no conditions never builds a context. Each failing
 * objective is logged once, tracked in a shared, weakly keyed set.
 */
package net.evvavo.shels_quest_book.quest.runtime;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

/**
 * 目标条件的共享判定：条件不成立即拒绝。
 * 求值出错按不成立处理；每个目标只报错一次。
 */
public class QuestObjectiveConditions {
    /**
     * The keys are weak, so objective definitions that are no longer referenced drop out of the
     * set instead of being held forever.
     */
    private static final Set<QuestDefinition.Objective> REPORTED =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    private QuestObjectiveConditions() {
    }

    /**
     * 目标是否放行：未配置任何条件时免费放行，不触碰上下文构造。
     */
    public static boolean allows(ServerPlayer player, QuestDefinition.Objective objective) {
        return evaluate(objective, () -> ConditionContext.forPlayer(player));
    }

    /**
     * 以既有上下文判定目标是否放行。
     */
    public static boolean allows(ConditionContext context, QuestDefinition.Objective objective) {
        return evaluate(objective, () -> context);
    }

    private static boolean evaluate(
            QuestDefinition.Objective objective,
            java.util.function.Supplier<ConditionContext> context) {
        if (objective.conditions().unconditional()) {
            return true;
        }
        try {
            return objective.conditions().test(context.get());
        } catch (RuntimeException e) {
            // Set.add returns false for an objective that has already been logged, so repeated
            // failures stay quiet but are still refused.
            if (REPORTED.add(objective)) {
                ShelsQuestBook.LOGGER.error("任务目标 {} 的条件执行失败", objective.id(), e);
            }
            return false;
        }
    }
}
