/*
 * Mod-bus event that forwards a shop value type ID and its ShopValueType to
 * ShopValueTypes.register. It has no checks or state of its own, so the ID rules are those of that
 * registry.
 */
package net.evvavo.shels_quest_book.api.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;
import net.evvavo.shels_quest_book.shop.value.ShopValueType;

/**
 * Mod bus event for registering shop value types.
 */
public class ShopValueRegistrationEvent extends Event implements IModBusEvent {

    public void register(String id, ShopValueType type) {
        ShopValueTypes.register(id, type);
    }
}
