// Stand-in for Minecraft's Language: the en_us translations of every loaded mod, read from
// assets/<modid>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

public final class Language {
    private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Map<String, Map<String, String>> BY_MOD = new HashMap<>();

    /** The translation of the key, or the key itself when no loaded mod has one. */
    public static synchronized String get(String key) {
        for (ModContainer mod : ModList.get().getContainers()) {
            String found = BY_MOD.computeIfAbsent(mod.getModId(), Language::read).get(key);
            if (found != null) return found;
        }
        return key;
    }

    private static Map<String, String> read(String modId) {
        Map<String, String> out = new HashMap<>();
        String path = "assets/" + modId + "/lang/en_us.json";
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return out;
            Matcher entry = ENTRY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (entry.find()) out.put(unescape(entry.group(1)), unescape(entry.group(2)));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + path, e);
        }
        return out;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            // Only n, t and u escapes are decoded, and any other escaped character is kept bare.
            // So an escaped r gives the letter r, not the carriage return JSON would give.
            switch (next) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'u' -> {
                    out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(next);
            }
        }
        return out.toString();
    }
}
