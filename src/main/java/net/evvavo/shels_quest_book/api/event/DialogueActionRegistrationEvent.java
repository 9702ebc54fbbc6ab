/*
 * Mod-bus event whose one method forwards a dialogue action type ID, the editor instance and the
 * factory that builds actions from ActionConfig to DialogueActionTypes.register.
 */
package net.evvavo.shels_quest_book.api.event;

import java.util.function.Function;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;

/**
 * Mod bus event for registering custom dialogue action types.
 */
public class DialogueActionRegistrationEvent extends Event implements IModBusEvent {
    /**
     * QuestRegistrationEvent.registerActionType calls the same method, so an ID registered through
     * either event lands in the same registry.
     */
    public void registerActionType(String id, DialogueAction editorDefinition,
                                   Function<ActionConfig, DialogueAction> factory) {
        DialogueActionTypes.register(id, editorDefinition, factory);
    }
}
