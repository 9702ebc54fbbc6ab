/*
 * Mod-bus event whose one method forwards a condition type ID, the instance shown in the editor
 * and the factory that builds conditions from ConditionConfig to ConditionTypes.register.
 */
package net.evvavo.shels_quest_book.api.event;

import java.util.function.Function;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionTypes;

/**
 * Mod bus event for registering custom condition types.
 */
public class ConditionRegistrationEvent extends Event implements IModBusEvent {

    /**
     * QuestRegistrationEvent.registerConditionType makes the same call, so both routes feed one
     * registry.
     */
    public void registerConditionType(String id, Condition editorDefinition, Function<ConditionConfig, Condition> factory) {
        ConditionTypes.register(id, editorDefinition, factory);
    }
}
