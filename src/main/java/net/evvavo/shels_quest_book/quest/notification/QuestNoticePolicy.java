/*
 * Picks the toast heading, if any, for a quest progress change, and ranks headings so that several
 * changes can merge into one. update returns one of three heading keys, or an empty string for no
 * notice.
 */
package net.evvavo.shels_quest_book.quest.notification;

import java.util.Map;

import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

public class QuestNoticePolicy {
    private QuestNoticePolicy() {}

    /**
     * Ties go to next. Unknown headings, the empty one included, rank 0. So prefer("",
     * "toast_updated") gives "toast_updated", while prefer("toast_ready", "toast_updated") keeps
     * "toast_ready".
     */
    public static String prefer(String previous, String next) {
        return priority(next) >= priority(previous) ? next : previous;
    }

    private static int priority(String heading) {
        return switch (heading) {
            case "toast_completed" -> 3;
            case "toast_ready" -> 2;
            case "toast_updated" -> 1;
            default -> 0;
        };
    }

    public static String update(QuestDefinition quest, QuestProgress.Status old, QuestProgress.Status next,
                                Map<String, Integer> previous, Map<String, Integer> values) {
        return update(quest, old, next, previous, values, 0, 0);
    }

    public static String update(QuestDefinition quest, QuestProgress.Status old, QuestProgress.Status next,
                                Map<String, Integer> previous, Map<String, Integer> values,
                                int previousStage, int nextStage) {
        if (next == QuestProgress.Status.COMPLETED && old != QuestProgress.Status.COMPLETED) {
            return "toast_completed";
        }
        // Ready only counts when nextStage is the last stage: with stageCount 3, nextStage 2
        // passes because 2 + 1 == 3.
        if (nextStage + 1 == quest.stageCount()
                && next == QuestProgress.Status.READY
                && old != QuestProgress.Status.READY) {
            return "toast_ready";
        }
        if (!quest.stages().isEmpty()) {
            // previousStage must be a valid index into stages. A stage with advance notices off
            // also silences the objective check below.
            if (!quest.stages().get(previousStage).notifyOnAdvance()) {
                return "";
            }
            if (previousStage != nextStage) {
                return "toast_updated";
            }
        }
        // An objective counts only if it crosses its goal in this change, with missing ids read as
        // 0. With count 5, previous 4 and now 5 triggers; previous 5 and now 6 does not.
        boolean objectiveCompleted = quest.objectivesAt(previousStage).stream()
                .anyMatch(objective -> previous.getOrDefault(objective.id(), 0) < objective.count()
                        && values.getOrDefault(objective.id(), 0) >= objective.count());
        return objectiveCompleted ? "toast_updated" : "";
    }
}
