/*
 * Defines an objective met while RegistryTargets.matches accepts the objective's target against
 * the value m_204166_ gives for the player's position. The registry from
 * m_6632_(Registries.f_256952_) is passed along with them, and the check is only the inherited
 * single helper.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class VisitBiomeObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:visit_biome";

    public VisitBiomeObjectiveType() {
        // m_6632_ yields an Optional. When it is empty, or matches returns false, orElse gives
        // null; otherwise map turns the registry into 1. So this lambda returns 1 or null, never
        // 0.
        super(objective -> single(objective), (player, objective) -> player.m_284548_().m_9598_()
                .m_6632_(Registries.f_256952_)
                .filter(registry -> RegistryTargets.matches(
                        registry,
                        objective.target(),
                        player.m_284548_().m_204166_(player.m_20183_())))
                .map(registry -> 1)
                .orElse(null));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringContent.text("target", "minecraft:plains", AuthoringParameter.Editor.BIOME)
                        .suggestions("shels_quest_book:biome_targets")
                        .tooltip("quest.shels_quest_book.author.help.tag_target"),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("label", "前往指定生物群系").requiredValue().editor(AuthoringParameter.Editor.TRANSLATION));
    }
}
