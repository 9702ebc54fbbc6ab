// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

/**
 * An entity's data slots. A class defines its slot keys once (m_135353_, ids following those of
 * its superclasses); each entity defines a default per slot (m_135372_), then gets and sets it.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_IDS) {
            int id = NEXT_IDS.computeIfAbsent(owner, SynchedEntityData::firstId);
            NEXT_IDS.put(owner, id + 1);
            return new EntityDataAccessor<>(id);
        }
    }

    /** Ids of a class start after the highest id its superclasses have given out. */
    private static int firstId(Class<?> owner) {
        for (Class<?> parent = owner.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
            Integer next = NEXT_IDS.get(parent);
            if (next != null) return next;
        }
        return 0;
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.id())) throw new IllegalArgumentException("Entity data " + key.id() + " is defined twice");
        values.put(key.id(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Entity data " + key.id() + " is not defined for " + entity);
        return (T) values.get(key.id());
    }

    /**
     * Only the value is stored here. When the value changes, Minecraft's set also marks the slot
     * dirty for sending to clients and tells the entity through onSyncedDataUpdated.
     */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        m_135370_(key);
        values.put(key.id(), value);
    }
}
