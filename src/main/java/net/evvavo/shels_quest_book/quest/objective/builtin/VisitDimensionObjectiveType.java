/*
 * Defines an objective met while the ResourceLocation reached from the player by
 * m_284548_().m_46472_().m_135782_() equals id(objective). The check applies the inherited exact
 * and then single helpers.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class VisitDimensionObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:visit_dimension";

    /**
     * Equality is between ResourceLocation values rather than strings, and the result is 1 on a
     * match and null otherwise, never 0.
     */
    public VisitDimensionObjectiveType() {
        super(objective -> {
            exact(objective);
            single(objective);
        }, (player, objective) -> player.m_284548_().m_46472_().m_135782_()
                .equals(id(objective)) ? 1 : null);
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringContent.text("target", "minecraft:the_nether", AuthoringParameter.Editor.DIMENSION),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("label", "前往指定维度")
                        .requiredValue()
                        .editor(AuthoringParameter.Editor.TRANSLATION));
    }
}
