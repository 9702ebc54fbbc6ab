/*
 * Advancement objective: the target must be a plain advancement id, the goal exactly 1, and the
 * data may hold nothing besides location.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.minecraft.advancements.Advancement;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class AdvancementObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:advancement";

    public AdvancementObjectiveType() {
        super(objective -> {
            exact(objective);
            single(objective);
        }, (player, objective) -> {
            // An unknown advancement id samples as 0 instead of failing. Otherwise the result is 1
            // only when the player's progress on that advancement reports done.
            Advancement advancement = player.m_20194_().m_129889_().m_136041_(id(objective));
            return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_() ? 1 : 0;
        });
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        // count defaults to 1 and is required, matching the rule that single enforces.
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringContent.text("target", "minecraft:story/mine_stone", AuthoringParameter.Editor.ADVANCEMENT),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("label", "达成指定进度")
                        .requiredValue().editor(AuthoringParameter.Editor.TRANSLATION));
    }
}
