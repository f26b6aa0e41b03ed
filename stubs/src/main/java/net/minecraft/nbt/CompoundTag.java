// Stand-in for Minecraft's CompoundTag: a map from names to values (numbers, strings, arrays, lists and compounds), each with its tag type id.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public class CompoundTag implements Tag {
    static final byte ID = 10;
    /** The type id that {@link #m_128425_} takes for "any number". */
    private static final int ANY_NUMERIC = 99;

    /** Values are Byte, Integer, Long, Double, String, byte[], int[], long[], ListTag or CompoundTag. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The tag type id of a stored value. */
    private static int idOf(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof Short) return 2;
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof Float) return 5;
        if (value instanceof Double) return 6;
        if (value instanceof byte[]) return 7;
        if (value instanceof String) return 8;
        if (value instanceof int[]) return 11;
        if (value instanceof long[]) return 12;
        if (value instanceof Tag tag) return tag.m_7060_();
        return 0;
    }

    // --- writing ---

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public void m_128356_(String key, long value) {
        values.put(key, value);
    }

    public void m_128347_(String key, double value) {
        values.put(key, value);
    }

    /** A boolean is kept as a byte, 1 or 0. */
    public void m_128379_(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void m_128359_(String key, String value) {
        values.put(key, Objects.requireNonNull(value, "null string"));
    }

    public void m_128382_(String key, byte[] value) {
        values.put(key, value);
    }

    public void m_128385_(String key, int[] value) {
        values.put(key, value);
    }

    public void m_128388_(String key, long[] value) {
        values.put(key, value);
    }

    /** A UUID is kept as an array of four ints, most significant first. */
    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** Puts a list or compound; returns the tag it replaced, if that was one. */
    @Nullable
    public Tag m_128365_(String key, Tag tag) {
        // A null tag throws NullPointerException here; Minecraft throws IllegalArgumentException
        // naming the key.
        Object old = values.put(key, Objects.requireNonNull(tag, "null tag"));
        // A previous number, string or array gives null here. In Minecraft every value is a tag,
        // so whatever was there is returned.
        return old instanceof Tag previous ? previous : null;
    }

    public void m_128473_(String key) {
        values.remove(key);
    }

    // --- reading: a missing key or a value of another type reads as zero, empty or false ---

    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    /** Whether the key holds a value of the given type id (99: any number). */
    public boolean m_128425_(String key, int type) {
        int id = idOf(values.get(key));
        return id == type || (type == ANY_NUMERIC && id >= 1 && id <= 6);
    }

    public Set<String> m_128431_() {
        // Keys follow insertion order here; Minecraft's compound keeps a hash map, so its order is
        // not insertion order.
        return values.keySet();
    }

    public boolean m_128403_(String key) {
        return values.get(key) instanceof int[] ints && ints.length == 4;
    }

    public UUID m_128342_(String key) {
        if (!(values.get(key) instanceof int[] ints) || ints.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found "
                    + (values.get(key) instanceof int[] other ? other.length : 0) + ".");
        }
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL,
                (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public int m_128451_(String key) {
        // A stored double is cut toward zero here, so -1.5 reads as -1; Minecraft's double tags
        // round down and give -2.
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public long m_128454_(String key) {
        return values.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    public double m_128459_(String key) {
        return values.get(key) instanceof Number n ? n.doubleValue() : 0.0;
    }

    public boolean m_128471_(String key) {
        return values.get(key) instanceof Number n && n.byteValue() != 0;
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public byte[] m_128463_(String key) {
        return values.get(key) instanceof byte[] a ? a : new byte[0];
    }

    public int[] m_128465_(String key) {
        return values.get(key) instanceof int[] a ? a : new int[0];
    }

    public long[] m_128467_(String key) {
        return values.get(key) instanceof long[] a ? a : new long[0];
    }

    /** The compound under the key, or a new empty one (not stored) when there is none. */
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /**
     * The list under the key when its elements are of the given type id (or it is empty);
     * otherwise a new empty list, not stored.
     */
    public ListTag m_128437_(String key, int type) {
        if (values.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    // --- the tag itself ---

    @Override
    public byte m_7060_() {
        return ID;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, copyOf(value)));
        return copy;
    }

    private static Object copyOf(Object value) {
        if (value instanceof Tag tag) return tag.m_6426_();
        if (value instanceof byte[] a) return a.clone();
        if (value instanceof int[] a) return a.clone();
        if (value instanceof long[] a) return a.clone();
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CompoundTag other) || !values.keySet().equals(other.values.keySet())) return false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!Objects.deepEquals(entry.getValue(), other.values.get(entry.getKey()))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            hash += entry.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {entry.getValue()});
        }
        return hash;
    }

    @Override
    public String toString() {
        // Minecraft writes SNBT, with suffixes such as 1b and 5L, typed arrays such as [I;1,2] and
        // escaped strings; this text has none of those.
        StringBuilder out = new StringBuilder("{");
        values.forEach((key, value) -> {
            if (out.length() > 1) out.append(',');
            out.append(key).append(':');
            if (value instanceof byte[] a) out.append(Arrays.toString(a));
            else if (value instanceof int[] a) out.append(Arrays.toString(a));
            else if (value instanceof long[] a) out.append(Arrays.toString(a));
            else if (value instanceof String s) out.append('"').append(s).append('"');
            else out.append(value);
        });
        return out.append('}').toString();
    }
}
