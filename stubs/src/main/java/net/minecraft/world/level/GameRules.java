// Stand-in for Minecraft's GameRules: named rule values of a level, starting at their defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    /** How many layers of snow fall may pile up to. */
    public static final Key<IntegerValue> f_254637_ = new Key<>("snowAccumulationHeight", 1);
    /** How many random block ticks a chunk section gets per tick. */
    public static final Key<IntegerValue> f_46143_ = new Key<>("randomTickSpeed", 3);

    private final Map<Key<?>, Integer> values = new HashMap<>();

    public int m_46215_(Key<IntegerValue> key) {
        // Nothing writes to values, so every rule keeps its default here, unlike Minecraft, where
        // a rule's value can be changed.
        return values.getOrDefault(key, key.defaultValue);
    }

    /** The name of a rule and its default. */
    public static final class Key<T> {
        private final String id;
        private final int defaultValue;

        Key(String id, int defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** The kind of a rule that holds a whole number. */
    public static final class IntegerValue {
    }
}
