/*
 * Dialogue objective that rejects # targets and has no sampler.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class DialogueObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:dialogue";

    public DialogueObjectiveType() {
        // exact is the inherited helper. Because matchesTarget is not overridden, the observed
        // dialogue id must equal the target string exactly, as in my_story:intro.
        super(DialogueObjectiveType::exact, null);
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringContent.text("target", "my_story:intro", AuthoringParameter.Editor.DIALOGUE),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("label", "完成对话")
                        .requiredValue().editor(AuthoringParameter.Editor.TRANSLATION));
    }
}
