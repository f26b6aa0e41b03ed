// Stand-in for Controllable's Value: a value a listener may read and replace.
package com.mrcrayfish.controllable.event;

/**
 * This stub has no setter, unlike Controllable's Value, which a listener can also set.
 */
public final class Value<T> {
    private T value;

    public Value(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
