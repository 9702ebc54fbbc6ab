/*
 * Registers each built-in dialogue action type with DialogueActionTypes, pairing a sample instance
 * with a JSON reader. It runs from the static initializer of DialogueActionTypes, so the types
 * exist once that class is loaded; a second call would throw on the first duplicate id. The
 * entries cover dialogue flow, quest and flag state, and content such as commands, functions, HUD
 * lines and encyclopedia entries.
 */
package net.evvavo.shels_quest_book.action;

import java.util.List;

import net.evvavo.shels_quest_book.action.content.CommandAction;
import net.evvavo.shels_quest_book.action.content.FunctionAction;
import net.evvavo.shels_quest_book.action.content.HudDialogueAction;
import net.evvavo.shels_quest_book.action.content.UnlockEncyclopediaAction;
import net.evvavo.shels_quest_book.action.flow.BackAction;
import net.evvavo.shels_quest_book.action.flow.CloseAction;
import net.evvavo.shels_quest_book.action.flow.GoToAction;
import net.evvavo.shels_quest_book.action.flow.InteractEntityAction;
import net.evvavo.shels_quest_book.action.flow.OpenQuestsAction;
import net.evvavo.shels_quest_book.action.flow.OpenShopAction;
import net.evvavo.shels_quest_book.action.quest.AcceptAvailableQuestsAction;
import net.evvavo.shels_quest_book.action.quest.AcceptQuestAction;
import net.evvavo.shels_quest_book.action.quest.ClearFlagAction;
import net.evvavo.shels_quest_book.action.quest.ConfirmQuestAction;
import net.evvavo.shels_quest_book.action.quest.ScheduleQuestAction;
import net.evvavo.shels_quest_book.action.quest.SetFlagAction;
import net.evvavo.shels_quest_book.quest.definition.QuestDelay;

/**
 * Package-private, so only code in this package, such as the registry initializer, can reach it.
 */
class BuiltinActionTypes {
    private BuiltinActionTypes() {}

    /**
     * For each line, register checks that the sample instance's type canonicalizes to the given id
     * and stores its editor parameters in the authoring schema; parsed actions are built through
     * the method reference, so the sample's arguments only need to yield a valid instance.
     */
    static void register() {
        DialogueActionTypes.register("shels_quest_book:back", new BackAction(), BackAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:close", new CloseAction(), CloseAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:open_quests", new OpenQuestsAction(), OpenQuestsAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:open_shop", new OpenShopAction("example:shop"), OpenShopAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:goto", new GoToAction("start"), GoToAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:interact_entity", new InteractEntityAction(), InteractEntityAction::fromJson);

        DialogueActionTypes.register("shels_quest_book:set_flag", new SetFlagAction("example:flag"), SetFlagAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:clear_flag", new ClearFlagAction("example:flag"), ClearFlagAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:confirm_quest", new ConfirmQuestAction("example:quest"), ConfirmQuestAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:accept_quest", new AcceptQuestAction("example:quest"), AcceptQuestAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:accept_available_quests", new AcceptAvailableQuestsAction(List.of("example:quest")), AcceptAvailableQuestsAction::fromJson);
        // As with the other entries, this instance serves the type check and editor schema, while
        // actions loaded from JSON come from ScheduleQuestAction::fromJson.
        DialogueActionTypes.register("shels_quest_book:schedule_quest", new ScheduleQuestAction("example:quest", new QuestDelay(QuestDelay.Unit.REAL_SECONDS, 60)), ScheduleQuestAction::fromJson);

        DialogueActionTypes.register("shels_quest_book:command", new CommandAction("say hello"), CommandAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:function", new FunctionAction("example:function"), FunctionAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:hud_dialogue", new HudDialogueAction("example.speaker", "example.message"), HudDialogueAction::fromJson);
        DialogueActionTypes.register("shels_quest_book:unlock_encyclopedia", new UnlockEncyclopediaAction("example:entry"), UnlockEncyclopediaAction::fromJson);
    }
}
