// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Posted before a data reload; listeners added here take part in it, in order. */
public class AddReloadListenerEvent extends Event {
    private final List<SimpleJsonResourceReloadListener> listeners = new ArrayList<>();

    /**
     * Takes only a SimpleJsonResourceReloadListener here, while Forge's accepts any
     * PreparableReloadListener.
     */
    public void addListener(SimpleJsonResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** Host side: the listeners added, in order. */
    public List<SimpleJsonResourceReloadListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
