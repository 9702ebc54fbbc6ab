/*
 * Crafting objective that shares the collect objective's item validation but has no sampler, so
 * sample returns null and matchesTarget is its only runtime check.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;
import net.evvavo.shels_quest_book.quest.item.QuestItemMatcher;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class CraftItemObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:craft_item";

    public CraftItemObjectiveType() {
        // Building a QuestItemMatcher is the whole validation, and the built matcher is discarded.
        super(QuestItemMatcher::new, null);
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringContent.text("target", "minecraft:apple", AuthoringParameter.Editor.ITEM)
                        .suggestions("shels_quest_book:item_targets")
                        .tooltip("quest.shels_quest_book.author.help.tag_target"),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("data.check_nbt", false),
                AuthoringParameter.parameter("data.nbt", "{}"),
                AuthoringParameter.parameter("label", "")
                        .editor(AuthoringParameter.Editor.TRANSLATION));
    }

    @Override
    public boolean matchesTarget(QuestDefinition.Objective objective, String actualTarget) {
        // Compares only the target against the item registry through RegistryTargets. The
        // check_nbt and nbt data fields play no part in this method.
        return RegistryTargets.matches(ForgeRegistries.ITEMS, objective.target(), actualTarget);
    }
}
