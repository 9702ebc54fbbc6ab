/*
 * Block-breaking objective with no validation and no sampler, so sample returns null and
 * matchesTarget is its only runtime check.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class BreakBlockObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:break_block";

    public BreakBlockObjectiveType() {
        // Every objective passes validation, including targets that start with #.
        super(objective -> {}, null);
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringContent.text("target", "minecraft:stone", AuthoringParameter.Editor.BLOCK)
                        .suggestions("shels_quest_book:block_targets")
                        .tooltip("quest.shels_quest_book.author.help.tag_target"),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("label", "")
                        .editor(AuthoringParameter.Editor.TRANSLATION));
    }

    @Override
    public boolean matchesTarget(QuestDefinition.Objective objective, String actualTarget) {
        // Delegates to RegistryTargets with the block registry instead of the base class's string
        // equality.
        return RegistryTargets.matches(ForgeRegistries.BLOCKS, objective.target(), actualTarget);
    }
}
