/*
 * Mod-bus event whose only method hands a ShopDefinition unchanged to ShopRegistry.register. Any
 * checks on the definition happen in that registry, and the event keeps no state.
 */
package net.evvavo.shels_quest_book.api.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;

/**
 * Mod bus event for registering shops.
 */
public class ShopRegistrationEvent extends Event implements IModBusEvent {

    public void register(ShopDefinition definition) {
        ShopRegistry.register(definition);
    }
}
