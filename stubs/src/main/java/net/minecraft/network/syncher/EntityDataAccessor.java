// Stand-in for Minecraft's EntityDataAccessor: the key of one synched value of an entity class.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    private final int id;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        // The serializer is dropped here, and accessors compare by identity; Minecraft's accessor
        // keeps the serializer and compares by id.
        this.id = id;
    }

    public int m_135015_() {
        return id;
    }

    @Override
    public String toString() {
        return "<entity data: " + id + ">";
    }
}
