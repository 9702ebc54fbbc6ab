// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/**
 * An event with a type argument (such as AttachCapabilitiesEvent&lt;Entity&gt;). A listener whose
 * parameter names the type argument only receives events whose generic type is that class.
 */
public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Type getGenericType() {
        return type;
    }
}
