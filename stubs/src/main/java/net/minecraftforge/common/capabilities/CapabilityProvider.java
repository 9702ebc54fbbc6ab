// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Base of objects that carry capabilities (entities). The providers are gathered on first use by
 * posting AttachCapabilitiesEvent&lt;B&gt; on MinecraftForge.EVENT_BUS, where B is the class that
 * extends this one directly. After invalidateCaps() every capability reads as absent until
 * reviveCaps().
 *
 * <p>Subclasses save their capabilities with serializeCaps() (one entry per serializable provider,
 * under the provider's key) and load them with deserializeCaps(tag).
 */
public abstract class CapabilityProvider<B extends CapabilityProvider<B>> implements ICapabilityProvider {
    private Map<ResourceLocation, ICapabilityProvider> providers;
    private List<Runnable> listeners = List.of();
    private boolean valid = true;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<ResourceLocation, ICapabilityProvider> providers() {
        // Gathered lazily on first use here, while Forge gathers when the subclass calls
        // gatherCapabilities, usually from its constructor.
        if (providers == null) {
            // Empty while the event runs, so a listener asking this object for a capability
            // gets nothing instead of gathering again.
            providers = Map.of();
            // The base class is found by walking up the hierarchy here, while Forge's takes it as
            // a constructor argument.
            Class<?> base = getClass();
            while (base.getSuperclass() != CapabilityProvider.class) {
                base = base.getSuperclass();
            }
            AttachCapabilitiesEvent event = new AttachCapabilitiesEvent(base, this);
            MinecraftForge.EVENT_BUS.post(event);
            providers = new LinkedHashMap<>(event.getCapabilities());
            listeners = new ArrayList<>(event.getListeners());
        }
        return providers;
    }

    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return getCapability(capability, null);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider provider : providers().values()) {
            LazyOptional<T> result = provider.getCapability(capability, side);
            // A provider that answers null is skipped here, while Forge's dispatcher throws a
            // RuntimeException for it.
            if (result != null && result.isPresent()) return result;
        }
        return LazyOptional.empty();
    }

    /** Makes the capabilities readable again after invalidateCaps(). */
    public void reviveCaps() {
        valid = true;
    }

    /** Marks the capabilities absent and runs the listeners added when they were attached. */
    public void invalidateCaps() {
        valid = false;
        if (providers != null) listeners.forEach(Runnable::run);
    }

    /** The serializable providers' data, each under its key's string form. */
    @SuppressWarnings("unchecked")
    protected CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        providers().forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable) {
                Tag data = ((INBTSerializable<Tag>) serializable).serializeNBT();
                if (data != null) tag.m_128365_(key.toString(), data);
            }
        });
        return tag;
    }

    /** Hands each serializable provider the entry saved under its key, if there is one. */
    @SuppressWarnings("unchecked")
    protected void deserializeCaps(CompoundTag tag) {
        if (tag == null) return;
        providers().forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable && tag.m_128441_(key.toString())) {
                ((INBTSerializable<Tag>) serializable).deserializeNBT(tag.get(key.toString()));
            }
        });
    }
}
