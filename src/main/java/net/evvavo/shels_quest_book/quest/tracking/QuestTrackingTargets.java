/*
 * Turns a quest stage view and objective progress into the list of locations to mark on the map. A
 * READY quest completed by dialogue yields only its submission location; an ACTIVE quest yields
 * one target per unfinished objective with a location, where objectives without one may borrow the
 * quest's own location once. The visible variants then keep the requested ids, at most three.
 */
package net.evvavo.shels_quest_book.quest.tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestLocation;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

/** 用于生成和过滤任务追踪目标 */
public class QuestTrackingTargets {
    /** 提交任务地点使用的目标 ID */
    public static final String SUBMISSION_ID = "$submission";

    /**
     * Pairs an objective id, or SUBMISSION_ID, with the location to mark.
     */
    public record Target(String objectiveId, QuestLocation location) {}

    private QuestTrackingTargets() {
    }

    @Nullable
    public static QuestLocation submission(QuestDefinition view, QuestProgress.Status status) {
        // Non-null only for READY quests completed by dialogue; the submission location may itself
        // be null.
        return status == QuestProgress.Status.READY && view.completion() == QuestDefinition.CompletionMode.DIALOGUE
                ? view.submissionLocation() : null;
    }

    public static List<Target> of(QuestDefinition view, Map<String, Integer> progress, QuestProgress.Status status) {
        QuestLocation submission = submission(view, status);
        // The submission target replaces all objective targets.
        if (submission != null) return List.of(new Target(SUBMISSION_ID, submission));
        return status == QuestProgress.Status.ACTIVE ? of(view, progress) : List.of();
    }

    public static List<Target> of(QuestDefinition view, Map<String, Integer> progress) {
        ArrayList<Target> targets = new ArrayList<>();
        boolean fallbackUsed = false;
        for (QuestDefinition.Objective objective : view.objectives()) {
            // Objectives absent from the map count as 0, so finished ones, with progress at or
            // above count, are skipped.
            if (progress.getOrDefault(objective.id(), 0) >= objective.count()) continue;
            QuestLocation location = objective.trackingLocation();
            // An earlier objective already marking the quest location blocks the fallback for
            // later ones.
            if (location != null && location.equals(view.location())) fallbackUsed = true;
            // Only the first objective without a location gets the quest location; e.g. with
            // objectives A and B both lacking one, only A gets it.
            if (location == null && !fallbackUsed && view.location() != null) {
                location = view.location();
                fallbackUsed = true;
            }
            if (location != null) targets.add(new Target(objective.id(), location));
        }
        return List.copyOf(targets);
    }

    /**
     * Keeps targets whose ids were requested, in objective order, capped at three.
     */
    public static List<Target> visible(QuestDefinition view, Map<String, Integer> progress, List<String> visibleObjectives) {
        return of(view, progress).stream()
                .filter(target -> visibleObjectives.contains(target.objectiveId()))
                .limit(3)
                .toList();
    }

    /**
     * The submission id must be among the requested ids for the submission target to pass the
     * filter.
     */
    public static List<Target> visible(QuestDefinition view, Map<String, Integer> progress, List<String> visibleObjectives, QuestProgress.Status status) {
        return of(view, progress, status).stream()
                .filter(target -> visibleObjectives.contains(target.objectiveId()))
                .limit(3)
                .toList();
    }
}
