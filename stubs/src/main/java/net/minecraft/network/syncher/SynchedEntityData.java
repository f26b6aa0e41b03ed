// Stand-in for Minecraft's SynchedEntityData: an entity's synched values, kept by accessor.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    /** The next free id per entity class; a subclass goes on from its superclass's ids. */
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** A new accessor for a value of the entity class, numbered after those of its superclasses. */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_ID) {
            int id = 0;
            for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
                if (NEXT_ID.containsKey(c)) {
                    id = NEXT_ID.get(c);
                    break;
                }
            }
            // There is no upper bound here; Minecraft throws once an id would pass 254.
            NEXT_ID.put(owner, id + 1);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    /** Gives the value its starting value; each accessor once per entity. */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        if (values.containsKey(accessor.m_135015_())) {
            throw new IllegalArgumentException("Duplicate id value for " + accessor.m_135015_() + " in " + entity);
        }
        values.put(accessor.m_135015_(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.m_135015_())) {
            throw new IllegalArgumentException("Unknown data item " + accessor.m_135015_() + " for " + entity);
        }
        return (T) values.get(accessor.m_135015_());
    }

    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        m_135370_(accessor);
        // The value is only stored here; Minecraft's set also marks the value dirty and calls the
        // entity's onSyncedDataUpdated when it changes.
        values.put(accessor.m_135015_(), value);
    }

    /** The values to send a client's copy of the entity. */
    public List<DataValue<?>> m_252804_() {
        // This returns every value and never null; Minecraft returns only values changed from
        // their defaults, or null when there are none.
        List<DataValue<?>> sent = new ArrayList<>();
        values.forEach((id, value) -> sent.add(new DataValue<>(id, value)));
        return sent;
    }

    /** Takes the values the server sent. */
    public void m_135356_(List<DataValue<?>> sent) {
        for (DataValue<?> value : sent) values.put(value.id(), value.value());
    }

    /** One synched value as sent, by its accessor's id. */
    public record DataValue<T>(int id, T value) {
    }
}
