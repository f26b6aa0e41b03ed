// Stand-in for Forge's ModConfig: a mod's config spec bound to its TOML file, which it reads and writes.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;

public class ModConfig {
    /** When a config loads: COMMON and CLIENT at start, SERVER with each world (from serverconfig/). */
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final ForgeConfigSpec spec;
    private final String fileName;
    private Path file;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        // Drops the type and the container, unlike Forge, whose ModConfig keeps them and reports
        // them through getType() and getModId().
        this.spec = spec;
        this.fileName = fileName;
    }

    /** A config named {@code modid-type.toml}. */
    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container) {
        this(type, spec, container, container.getModId() + "-" + type.extension() + ".toml");
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Loads the spec from {@code directory/fileName}; a missing file is first written with the
     * defaults. Values that are missing or invalid in the file get their defaults, and the file is
     * written back in full.
     */
    public void load(Path directory) {
        file = directory.resolve(fileName);
        try {
            if (Files.exists(file)) {
                spec.load(read(Files.readString(file, StandardCharsets.UTF_8)));
            } else {
                spec.load(Map.of());
            }
            save();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load config " + file, e);
        }
    }

    /** Writes the spec's current values to the file it was loaded from. */
    public void save() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, write(spec), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save config " + file, e);
        }
    }

    /** The spec as TOML: a [section] per path, comments as # lines. */
    static String write(ForgeConfigSpec spec) {
        StringBuilder out = new StringBuilder();
        List<String> section = List.of();
        for (ForgeConfigSpec.ConfigValue<?> value : spec.getValues()) {
            List<String> path = value.getPath();
            List<String> parent = path.subList(0, path.size() - 1);
            if (!parent.equals(section)) {
                section = parent;
                out.append('\n');
                for (String line : spec.getSectionComment(parent)) {
                    out.append('#').append(line).append('\n');
                }
                out.append('[').append(String.join(".", parent)).append("]\n");
            }
            String indent = "\t".repeat(Math.max(0, parent.size()));
            for (String line : value.getComment()) {
                out.append(indent).append('#').append(line).append('\n');
            }
            if (value.getRangeComment() != null) {
                out.append(indent).append('#').append(value.getRangeComment()).append('\n');
            }
            out.append(indent).append(path.get(path.size() - 1)).append(" = ").append(literal(value.get()))
                    .append('\n');
        }
        return out.toString().stripLeading();
    }

    private static String literal(Object value) {
        if (value instanceof String s) {
            // Escapes only backslash and double quote, unlike TOML, where a newline or another
            // control character inside a string must be escaped too; such a value is written raw
            // and breaks the line-by-line read below.
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        if (value instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            for (Object each : list) {
                parts.add(literal(each));
            }
            return "[" + String.join(", ", parts) + "]";
        }
        return String.valueOf(value);
    }

    /** Reads the TOML this class writes: sections, key = value, strings, numbers, booleans, arrays. */
    static Map<String, Object> read(String text) {
        Map<String, Object> values = new LinkedHashMap<>();
        String section = "";
        StringBuilder pending = new StringBuilder();
        for (String rawLine : text.split("\r?\n")) {
            String line = stripComment(rawLine).trim();
            if (pending.length() > 0) {
                pending.append(' ').append(line);
                if (!balanced(pending)) {
                    continue;
                }
                line = pending.toString();
                pending.setLength(0);
            }
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[") && !line.contains("=")) {
                section = line.substring(1, line.lastIndexOf(']')).trim();
                continue;
            }
            if (!balanced(new StringBuilder(line))) {
                pending.append(line);
                continue;
            }
            int equals = line.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String key = line.substring(0, equals).trim();
            values.put(section.isEmpty() ? key : section + "." + key, parse(line.substring(equals + 1).trim()));
        }
        return values;
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && (i == 0 || line.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (c == '#' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static boolean balanced(CharSequence text) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (!quoted && c == '[') {
                depth++;
            } else if (!quoted && c == ']') {
                depth--;
            }
        }
        return depth <= 0;
    }

    private static Object parse(String literal) {
        if (literal.startsWith("\"") && literal.endsWith("\"") && literal.length() >= 2) {
            return literal.substring(1, literal.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        if (literal.startsWith("[") && literal.endsWith("]")) {
            List<Object> list = new ArrayList<>();
            String inner = literal.substring(1, literal.length() - 1);
            StringBuilder item = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < inner.length(); i++) {
                char c = inner.charAt(i);
                if (c == '"' && (i == 0 || inner.charAt(i - 1) != '\\')) {
                    quoted = !quoted;
                }
                if (c == ',' && !quoted) {
                    addItem(list, item);
                } else {
                    item.append(c);
                }
            }
            addItem(list, item);
            return list;
        }
        if (literal.equals("true") || literal.equals("false")) {
            return Boolean.valueOf(literal);
        }
        // Hex, octal and binary integers such as 0x1F, and TOML's inf and nan, fail both parses
        // and come back as strings, unlike a TOML reader.
        String number = literal.replace("_", "");
        try {
            return Long.valueOf(number);
        } catch (NumberFormatException notWhole) {
            try {
                return Double.valueOf(number);
            } catch (NumberFormatException notNumber) {
                return literal;
            }
        }
    }

    private static void addItem(List<Object> list, StringBuilder item) {
        String text = item.toString().trim();
        item.setLength(0);
        if (!text.isEmpty()) {
            list.add(parse(text));
        }
    }
}
