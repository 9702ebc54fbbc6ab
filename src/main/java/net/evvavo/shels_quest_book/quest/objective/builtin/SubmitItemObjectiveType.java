/*
 * Defines a quest objective for handing in items. A QuestItemMatcher is built from the objective
 * in the constructor slot where the other objective types put their throwing checks, and the
 * result comes from the inherited countItems helper for the player. The editor offers target with
 * item suggestions, a required count defaulting to 1, and data.check_nbt and data.nbt defaulting
 * to false and {}.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.item.QuestItemMatcher;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class SubmitItemObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:submit_item";

    public SubmitItemObjectiveType() {
        super(QuestItemMatcher::new, (player, objective) -> countItems(player, objective));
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
                AuthoringParameter.parameter("label", "").editor(AuthoringParameter.Editor.TRANSLATION));
    }
}
