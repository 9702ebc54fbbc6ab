/*
 * A condition that passes while a named quest is in progress at a specific stage. It looks up the
 * quest definition through the context, then requires both an ACTIVE or READY status and a stage
 * id equal to the configured one. Quest and stage round-trip through JSON under their own keys.
 */
package net.evvavo.shels_quest_book.condition.quest;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

public class QuestStageCondition extends Condition {

    public static final String TYPE = "shels_quest_book:quest_stage";
    private final String quest;
    private final String stage;

    public QuestStageCondition(String quest, String stage) {
        requireId(quest);
        // Stage ids must be one or more lowercase letters, digits, underscores, dots, slashes or
        // hyphens: "part_2/intro" passes, while "Intro" or an empty string is rejected.
        if (stage == null || !stage.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("阶段 ID 无效");
        }
        this.quest = quest;
        this.stage = stage;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        QuestDefinition definition = context.quest(quest);
        // An unknown quest fails the check, and a quest with any status other than ACTIVE or READY
        // fails even if its stage id still equals the configured one.
        return definition != null
            && (context.progress().status(definition) == QuestProgress.Status.ACTIVE
                || context.progress().status(definition) == QuestProgress.Status.READY)
            && context.progress().stageId(definition).equals(stage);
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("quest", quest);
        parameters.addProperty("stage", stage);
        return parameters;
    }

    public static QuestStageCondition fromJson(ConditionConfig config) {
        config.fields("quest", "stage");
        return new QuestStageCondition(config.text("quest"), config.text("stage"));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
            AuthoringContent.text("quest", "", AuthoringParameter.Editor.QUEST),
            AuthoringContent.text("stage", "", AuthoringParameter.Editor.STAGE)
        );
    }
}
