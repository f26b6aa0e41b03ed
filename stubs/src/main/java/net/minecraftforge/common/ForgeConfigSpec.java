// Stand-in for Forge's ForgeConfigSpec: named, commented config values that answer their defaults until loaded.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String[]> sectionComments;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String[]> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    /** Whether values have been loaded; until then every value answers its default. */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads values by their dotted paths, the section names then the value's ("section.value"). A
     * value that is missing, of the wrong type or out of range is given its default.
     */
    public void load(Map<String, ?> byPath) {
        for (ConfigValue<?> value : values) {
            value.take(byPath.get(String.join(".", value.getPath())));
        }
        loaded = true;
    }

    /** Each value's spec by its dotted path ("section.value"). */
    public Map<String, Object> getSpec() {
        // Forge's getSpec gives a nested config keyed section by section, not this flat map keyed
        // by the dotted path.
        Map<String, Object> specs = new LinkedHashMap<>();
        for (ConfigValue<?> value : values) {
            specs.put(String.join(".", value.getPath()), new ValueSpec(value));
        }
        return Collections.unmodifiableMap(specs);
    }

    /** Every value, in the order defined. */
    public List<ConfigValue<?>> getValues() {
        return Collections.unmodifiableList(values);
    }

    /** The comment given to a section when it was pushed, or an empty array. */
    public String[] getSectionComment(List<String> path) {
        return sectionComments.getOrDefault(path, new String[0]);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String[]> sectionComments = new HashMap<>();
        private final List<String> current = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            comment = lines.clone();
            return this;
        }

        /** Opens a section; a pending comment becomes the section's. */
        public Builder push(String path) {
            current.addAll(Arrays.asList(path.split("\\.")));
            if (comment.length > 0) {
                sectionComments.put(List.copyOf(current), comment);
                comment = new String[0];
            }
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop past the root of the config");
            }
            current.remove(current.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue, comment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max, comment()));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ListValue<T>(path(path), defaultValue, elementValidator, comment()));
        }

        public ForgeConfigSpec build() {
            if (!current.isEmpty()) {
                throw new IllegalStateException("Config section " + current + " was pushed but not popped");
            }
            return new ForgeConfigSpec(new ArrayList<>(values), Map.copyOf(sectionComments));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> other : values) {
                if (other.getPath().equals(value.getPath())) {
                    throw new IllegalArgumentException("Config value " + value.getPath() + " is defined twice");
                }
            }
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> full = new ArrayList<>(current);
            full.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(full);
        }

        private String[] comment() {
            String[] taken = comment;
            comment = new String[0];
            return taken;
        }
    }

    /** What a value allows: its comment, default and which values pass. */
    public static class ValueSpec {
        private final ConfigValue<?> value;

        ValueSpec(ConfigValue<?> value) {
            this.value = value;
        }

        /** Whether the value would be kept if loaded (of the right type, within range). */
        public boolean test(Object candidate) {
            return value.valid(candidate);
        }
    }

    /** One config value: its path, default and comment, and the loaded value. */
    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String[] comment;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String[] comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public List<String> getPath() {
            return path;
        }

        public String[] getComment() {
            return comment.clone();
        }

        /** The loaded or set value; the default while the spec is not loaded. */
        public T get() {
            return spec != null && spec.isLoaded() && value != null ? value : defaultValue;
        }

        /** Sets the value in memory; {@link #save()} writes it to the config file. */
        public void set(T newValue) {
            // Forge's set stores the value without checking it; this stub throws for a number out
            // of range or a list with a rejected element.
            if (!accepts(newValue)) {
                throw new IllegalArgumentException("Value " + newValue + " is not valid for " + path);
            }
            value = newValue;
        }

        private void take(Object raw) {
            T read = convert(raw);
            // An out-of-range whole number falls back to the default here, where Forge's load
            // correction clamps it to the nearer bound. For example, 15 against a range of 0 ~ 10
            // becomes the default here, but 10 in Forge.
            value = read != null && accepts(read) ? read : defaultValue;
        }

        boolean valid(Object raw) {
            T read = convert(raw);
            return read != null && accepts(read);
        }

        /** The raw loaded object as this value's type, or null when it cannot be. */
        abstract T convert(Object raw);

        /** Whether a value of the right type is allowed (range, elements). */
        abstract boolean accepts(T candidate);

        /** A line describing the allowed values for the file, or null. */
        public String getRangeComment() {
            return null;
        }

        @Override
        public String toString() {
            return String.join(".", path) + "=" + get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String[] comment) {
            super(path, defaultValue, comment);
        }

        @Override
        Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }

        @Override
        boolean accepts(Boolean candidate) {
            return candidate != null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max, String[] comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            boolean whole = raw instanceof Integer || raw instanceof Long || raw instanceof Short
                    || raw instanceof Byte;
            if (whole && ((Number) raw).longValue() >= Integer.MIN_VALUE
                    && ((Number) raw).longValue() <= Integer.MAX_VALUE) {
                return ((Number) raw).intValue();
            }
            return null;
        }

        @Override
        boolean accepts(Integer candidate) {
            return candidate != null && candidate >= min && candidate <= max;
        }

        @Override
        public String getRangeComment() {
            // This always prints both bounds. Forge's range text for an int with a bound at the
            // integer limit reads "> min" or "< max" instead.
            return "Range: " + min + " ~ " + max;
        }
    }

    private static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator,
                String[] comment) {
            super(path, defaultValue, comment);
            this.elementValidator = elementValidator;
        }

        @Override
        @SuppressWarnings("unchecked")
        List<? extends T> convert(Object raw) {
            return raw instanceof List<?> list ? (List<? extends T>) Collections.unmodifiableList(new ArrayList<>(list)) : null;
        }

        @Override
        boolean accepts(List<? extends T> candidate) {
            // One rejected element makes the whole list fall back to the default here, where
            // Forge's correction drops only the rejected elements and keeps the rest.
            return candidate != null && candidate.stream().allMatch(elementValidator);
        }
    }
}
