// Stand-in for Minecraft's Property: a named block state property with a fixed list of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Properties in this stub are equal only to themselves, while Minecraft's compare by name and
 * values, so an equal but separate property is not found in a state here.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    /** The property's name, as written in block state tags. */
    public String m_61708_() {
        return name;
    }

    /** Every value the property can take, in order; the first is a new state's value. */
    public List<T> m_6908_() {
        return values;
    }

    /** The name of one value. */
    public String m_6940_(T value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : String.valueOf(value);
    }

    /** The value of the given name, if the property has one. */
    public Optional<T> m_6215_(String valueName) {
        return values.stream().filter(v -> m_6940_(v).equals(valueName)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
