// Stand-in for Minecraft's StateDefinition: every state of one block, one per combination of its property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    /** Makes the state of the given index; its values follow from the index. */
    public interface Factory<O, S> {
        S create(O owner, StateDefinition<O, S> definition, int index);
    }

    private final O owner;
    private final List<Property<?>> properties;
    /** The index step of each property: a state's value index for property i is index / strides[i] % count. */
    private final int[] strides;
    private final List<S> states;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.strides = new int[properties.size()];
        int count = 1;
        for (int i = properties.size() - 1; i >= 0; i--) {
            strides[i] = count;
            count *= properties.get(i).m_6908_().size();
        }
        List<S> made = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            made.add(factory.create(owner, this, index));
        }
        this.states = List.copyOf(made);
    }

    /** The first state: every property at its first value. */
    public S m_61090_() {
        return states.get(0);
    }

    /** Every state, in index order. */
    public List<S> m_61056_() {
        return states;
    }

    List<Property<?>> properties() {
        return properties;
    }

    /** The value the state of the given index has for the property. */
    <T extends Comparable<T>> T value(int index, Property<T> property) {
        int i = slot(property);
        List<T> values = property.m_6908_();
        return values.get(index / strides[i] % values.size());
    }

    /** The state that differs from the state of the given index only in the property's value. */
    <T extends Comparable<T>> S with(int index, Property<T> property, T value) {
        int i = slot(property);
        List<T> values = property.m_6908_();
        int wanted = values.indexOf(value);
        if (wanted < 0) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        int current = index / strides[i] % values.size();
        return states.get(index + (wanted - current) * strides[i]);
    }

    private int slot(Property<?> property) {
        int i = properties.indexOf(property);
        if (i < 0) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return i;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** Adds properties; each name may appear once. */
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                // Only a repeated name is rejected here, while Minecraft also rejects names or
                // value names outside its allowed pattern and properties with fewer than two
                // values.
                if (properties.stream().anyMatch(p -> p.m_61708_().equals(property.m_61708_()))) {
                    throw new IllegalArgumentException(owner + " has property " + property + " twice");
                }
                properties.add(property);
            }
            return this;
        }

        /** Builds the definition, making every state. */
        public StateDefinition<O, S> m_61101_(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
