// Stand-in for Forge's ModelData: an unchangeable map from model properties to values, built by a builder.
package net.minecraftforge.client.model.data;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public final class ModelData {
    /** No values. */
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) {
        this.values = values;
    }

    /** The property's value, null when it has none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) values.get(property);
    }

    /** A builder starting from these values. */
    public Builder derive() {
        return new Builder(values);
    }

    /** Collects values and makes model data of them. */
    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values = new IdentityHashMap<>();

        private Builder(Map<ModelProperty<?>, Object> start) {
            values.putAll(start);
        }

        /**
         * Nothing is checked here, unlike Forge, whose builder throws when the property's
         * predicate rejects the value.
         */
        public <T> Builder with(ModelProperty<T> property, T value) {
            values.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(Collections.unmodifiableMap(new IdentityHashMap<>(values)));
        }
    }
}
