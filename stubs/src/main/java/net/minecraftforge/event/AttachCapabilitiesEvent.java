// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.GenericEvent;

/**
 * Posted on MinecraftForge.EVENT_BUS when an object's capabilities are gathered; listeners add
 * providers under unique keys and listeners to run when the object's capabilities are invalidated.
 */
public class AttachCapabilitiesEvent<T> extends GenericEvent<T> {
    private final T object;
    private final Map<ResourceLocation, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    public AttachCapabilitiesEvent(Class<T> type, T object) {
        super(type);
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public void addCapability(ResourceLocation key, ICapabilityProvider provider) {
        if (capabilities.containsKey(key)) {
            throw new IllegalStateException("Two capabilities attached under " + key);
        }
        capabilities.put(key, provider);
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /** The providers added, in order (host side). */
    public Map<ResourceLocation, ICapabilityProvider> getCapabilities() {
        return Collections.unmodifiableMap(capabilities);
    }

    /** The invalidation listeners added, in order (host side). */
    public List<Runnable> getListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
