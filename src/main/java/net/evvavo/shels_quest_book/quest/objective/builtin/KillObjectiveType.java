/*
 * Entity kill objective with no validation and no sampler, so sample returns null and targets are
 * checked only when matching.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class KillObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:kill";

    public KillObjectiveType() {
        // Any target passes here, including # forms and ids that are not in the entity registry.
        super(objective -> {}, null);
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringContent.text("target", "minecraft:zombie", AuthoringParameter.Editor.ENTITY)
                        .suggestions("shels_quest_book:entity_targets")
                        .tooltip("quest.shels_quest_book.author.help.tag_target"),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("label", "")
                        .editor(AuthoringParameter.Editor.TRANSLATION));
    }

    @Override
    public boolean matchesTarget(QuestDefinition.Objective objective, String actualTarget) {
        // Matches through RegistryTargets against the entity type registry instead of plain string
        // equality. This fits the editor's entity suggestions and tag tooltip.
        return RegistryTargets.matches(ForgeRegistries.ENTITY_TYPES, objective.target(), actualTarget);
    }
}
