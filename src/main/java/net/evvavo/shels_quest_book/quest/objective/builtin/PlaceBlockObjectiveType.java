/*
 * Block placement objective that, unlike the break objective, checks its target during validation.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class PlaceBlockObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:place_block";

    public PlaceBlockObjectiveType() {
        super(objective -> {
            // No data keys other than location are allowed. count is left free, unlike objectives
            // that go through single.
            fields(objective);
            // Targets starting with # skip the lookup. Any other target must resolve to a
            // registered block, so a misspelt id fails validation with its target in the message.
            if (!objective.target().startsWith("#") && !ForgeRegistries.BLOCKS.containsKey(id(objective))) {
                throw new IllegalArgumentException("未知放置方块：" + objective.target());
            }
        }, null);
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringContent.text("target", "minecraft:stone", AuthoringParameter.Editor.BLOCK)
                        .suggestions("shels_quest_book:block_targets")
                        .tooltip("quest.shels_quest_book.author.help.tag_target"),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("label", "放置指定方块")
                        .requiredValue().editor(AuthoringParameter.Editor.TRANSLATION));
    }

    @Override
    public boolean matchesTarget(QuestDefinition.Objective objective, String actualTarget) {
        // Delegates to RegistryTargets with the block registry, as the break objective does.
        return RegistryTargets.matches(ForgeRegistries.BLOCKS, objective.target(), actualTarget);
    }
}
