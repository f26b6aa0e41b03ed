// Stand-in for Minecraft's MutableComponent: literal text or a translation key with arguments, its formatting (kept, never drawn), followed by appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;

public class MutableComponent implements Component {
    private static final Pattern PLACE = Pattern.compile("%(?:(\\d+)\\$)?s|%%");
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formatting = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** The literal text, or null for a translation. */
    public String literal() {
        return text;
    }

    /** The translation key, or null for literal text. */
    public String key() {
        return key;
    }

    public Object[] args() {
        return args;
    }

    /** A translation's key and arguments, or literal contents. */
    @Override
    public ComponentContents m_214077_() {
        // Literal contents hold no text here, so any two are equal; Minecraft's literal contents
        // keep the text.
        return key == null ? new Literal() : new TranslatableContents(key, args);
    }

    /** Literal text as contents. */
    private record Literal() implements ComponentContents {
    }

    public List<Component> m_7360_() {
        return siblings;
    }

    public MutableComponent m_7220_(Component other) {
        siblings.add(other);
        return this;
    }

    /** Appends literal text. */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** Adds a colour or style to the text. */
    public MutableComponent m_130940_(ChatFormatting format) {
        formatting.add(format);
        return this;
    }

    /** The colours and styles added, in order. */
    public List<ChatFormatting> formatting() {
        return formatting;
    }

    /**
     * The text as plain characters: literal text as it is; a translation through the loaded mods'
     * en_us files, its %s and %1$s filled with the arguments, or, without a translation, as its
     * key followed by its arguments in brackets.
     */
    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            String pattern = Language.get(key);
            // With no translation, this stub adds the arguments in brackets after the key;
            // Minecraft's component shows only the key when the key has no %s in it.
            if (pattern.equals(key)) {
                out.append(key);
                if (args.length > 0) {
                    out.append('[');
                    for (int i = 0; i < args.length; i++) {
                        if (i > 0) out.append(", ");
                        out.append(arg(i));
                    }
                    out.append(']');
                }
            } else {
                fill(pattern, out);
            }
        }
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    private String arg(int i) {
        return i >= args.length ? "" : args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
    }

    private void fill(String pattern, StringBuilder out) {
        Matcher place = PLACE.matcher(pattern);
        int next = 0;
        int end = 0;
        while (place.find()) {
            out.append(pattern, end, place.start());
            if (place.group().equals("%%")) out.append('%');
            else out.append(arg(place.group(1) != null ? Integer.parseInt(place.group(1)) - 1 : next++));
            end = place.end();
        }
        out.append(pattern.substring(end));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
                && Arrays.equals(args, m.args) && siblings.equals(m.siblings) && formatting.equals(m.formatting);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings, formatting);
    }

    @Override
    public String toString() {
        return getString();
    }
}
