package net.evvavo.shels_quest_book.api.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaCategory;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;
import net.evvavo.shels_quest_book.encyclopedia.registry.EncyclopediaRegistry;

public class EncyclopediaRegistrationEvent extends Event implements IModBusEvent {

    /**
     * There are separate overloads for categories and entries. Both forward to
     * EncyclopediaRegistry with no checks of their own.
     */
    public void register(EncyclopediaCategory category) {
        EncyclopediaRegistry.register(category);
    }

    public void register(EncyclopediaEntry entry) {
        EncyclopediaRegistry.register(entry);
    }
}
