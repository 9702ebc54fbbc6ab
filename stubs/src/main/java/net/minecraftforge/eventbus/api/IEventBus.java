// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * An event bus. Listeners of a type also receive its subtypes; they run by priority, then in
 * the order they were added.
 */
public interface IEventBus {
    /** Registers the static (for a Class) or instance @SubscribeEvent methods of the target. */
    void register(Object target);

    /** The event type is resolved from the lambda or method reference. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    /** Host-side form with the event type given. */
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                       Consumer<T> consumer);

    /** Runs the listeners; returns true when the event ends cancelled. */
    boolean post(Event event);
}
