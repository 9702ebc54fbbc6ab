/*
 * Item collection objective whose progress is read from the player's inventory.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.item.QuestItemMatcher;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class CollectItemObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:collect_item";

    public CollectItemObjectiveType() {
        // Validation only builds a QuestItemMatcher and discards it, so whatever that constructor
        // rejects is rejected here. Sampling counts matching stacks capped at the goal: a goal of
        // 16 with 40 matching items samples as 16.
        super(QuestItemMatcher::new, (player, objective) -> QuestObjectiveType.countItems(player, objective));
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
}
