// Stand-in for Minecraft's RecipeManager: the crafting recipes read from data/<namespace>/recipes/*.json on the class path, plus vanilla's repair recipe.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RecipeManager {
    /** A recipe file's place on the class path: data/namespace/recipes/path.json. */
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/recipes/(.+)\\.json");

    /** The crafting recipes by id, read the first time one is asked for. */
    private Map<ResourceLocation, Recipe<CraftingContainer>> crafting;

    /** The recipe with the id, of any type. */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(recipes().get(id));
    }

    /** The first recipe of the type whose ingredients the container holds. */
    @SuppressWarnings("unchecked")
    public <C, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        // Every type but crafting finds nothing here; Minecraft also keeps smelting, stonecutting,
        // smithing and other recipe types.
        if (type != RecipeType.f_44107_) return Optional.empty();
        for (Recipe<CraftingContainer> recipe : recipes().values()) {
            if (recipe.m_5818_((CraftingContainer) container, level)) return Optional.of((T) recipe);
        }
        return Optional.empty();
    }

    private synchronized Map<ResourceLocation, Recipe<CraftingContainer>> recipes() {
        // Read once and kept for good; Minecraft reads its recipes again whenever the data packs
        // reload.
        if (crafting == null) {
            crafting = new LinkedHashMap<>();
            ResourceLocation repair = new ResourceLocation("minecraft", "repair_item");
            crafting.put(repair, new RepairItemRecipe(repair, CraftingBookCategory.MISC));
            for (Map.Entry<String, String> file : files().entrySet()) {
                Matcher name = FILE.matcher(file.getKey());
                if (!name.matches()) continue;
                ResourceLocation id = new ResourceLocation(name.group(1), name.group(2));
                // Forge's "conditions" key is not read, and a malformed file throws and stops all
                // loading here, where Minecraft logs the error and skips just that recipe.
                Recipe<CraftingContainer> recipe = read(Json.parse(file.getValue()));
                if (recipe != null) crafting.put(id, recipe);
            }
        }
        return crafting;
    }

    // --- reading ------------------------------------------------------------------------------

    /** A shaped or shapeless crafting recipe from its JSON; null for other types. */
    @SuppressWarnings("unchecked")
    private static Recipe<CraftingContainer> read(Object json) {
        Map<String, Object> root = (Map<String, Object>) json;
        String type = String.valueOf(root.get("type"));
        Result result = result((Map<String, Object>) root.get("result"));
        switch (type) {
            case "minecraft:crafting_shaped" -> {
                List<String> pattern = new ArrayList<>();
                for (Object row : (List<Object>) root.get("pattern")) pattern.add((String) row);
                Map<Character, Ingredient> key = new LinkedHashMap<>();
                ((Map<String, Object>) root.get("key")).forEach((k, v) -> key.put(k.charAt(0), ingredient(v)));
                // Minecraft rejects a pattern with more than three rows or columns (by default),
                // rows of unequal width, a space or multi-character key, or key symbols the
                // pattern never uses; this stub checks none of these.
                return new Shaped(shrink(pattern), key, result);
            }
            case "minecraft:crafting_shapeless" -> {
                List<Ingredient> ingredients = new ArrayList<>();
                for (Object each : (List<Object>) root.get("ingredients")) ingredients.add(ingredient(each));
                // Minecraft rejects a shapeless recipe with no ingredients or more than nine; this
                // stub accepts any number.
                return new Shapeless(ingredients, result);
            }
            default -> {
                return null;
            }
        }
    }

    private static Result result(Map<String, Object> json) {
        Object count = json.get("count");
        // Forge's "nbt" on the result is not read here, and an unknown item id is not rejected
        // when the recipe is read, as Minecraft does.
        return new Result(new ResourceLocation((String) json.get("item")), count instanceof Number n ? n.intValue() : 1);
    }

    /** What a recipe makes: the item by id, looked up when asked for, so items registered later count. */
    private record Result(ResourceLocation item, int count) {
        ItemStack stack() {
            return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(item), count);
        }
    }

    /** An ingredient: {"item": id}, {"tag": id}, or a list of those. */
    @SuppressWarnings("unchecked")
    private static Ingredient ingredient(Object json) {
        List<ResourceLocation> items = new ArrayList<>();
        List<ResourceLocation> tags = new ArrayList<>();
        List<Object> options = json instanceof List<?> list ? (List<Object>) list : List.of(json);
        for (Object option : options) {
            Map<String, Object> map = (Map<String, Object>) option;
            // An entry with both "item" and "tag" adds both here, and one with neither adds
            // nothing; Minecraft rejects both cases.
            if (map.get("item") instanceof String item) items.add(new ResourceLocation(item));
            if (map.get("tag") instanceof String tag) tags.add(new ResourceLocation(tag));
        }
        return new Ingredient(items, tags);
    }

    /** The pattern without its blank outer rows and columns. */
    private static List<String> shrink(List<String> pattern) {
        int width = pattern.stream().mapToInt(String::length).max().orElse(0);
        int top = 0, bottom = pattern.size() - 1, left = width, right = -1;
        while (top <= bottom && pattern.get(top).isBlank()) top++;
        while (bottom >= top && pattern.get(bottom).isBlank()) bottom--;
        for (int row = top; row <= bottom; row++) {
            String line = pattern.get(row);
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) != ' ') {
                    left = Math.min(left, col);
                    right = Math.max(right, col);
                }
            }
        }
        List<String> shrunk = new ArrayList<>();
        for (int row = top; row <= bottom; row++) {
            String line = String.format("%-" + width + "s", pattern.get(row));
            shrunk.add(line.substring(left, right + 1));
        }
        return shrunk;
    }

    /** Every recipe file on the class path, by its path, with its text. */
    private static Map<String, String> files() {
        Map<String, String> found = new LinkedHashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = RecipeManager.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path data = Paths.get(root.toURI());
                    try (Stream<Path> paths = Files.walk(data)) {
                        for (Path path : (Iterable<Path>) paths::iterator) {
                            String name = "data/" + data.relativize(path).toString().replace('\\', '/');
                            // The first copy of a path on the class path wins here, while
                            // Minecraft lets a later data pack override a recipe with the same id.
                            if (FILE.matcher(name).matches()) found.putIfAbsent(name, Files.readString(path));
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                        if (!FILE.matcher(entry.getName()).matches()) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            found.putIfAbsent(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the recipes", e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Could not read the recipes", e);
        }
        return found;
    }

    // --- the recipes ----------------------------------------------------------------------------

    /** A recipe whose ingredients lie in the grid in a shape, anywhere in it, or mirrored left to right. */
    private record Shaped(List<String> pattern, Map<Character, Ingredient> key, Result result)
            implements Recipe<CraftingContainer> {

        @Override
        public boolean m_5818_(CraftingContainer grid, Level level) {
            int width = pattern.get(0).length(), height = pattern.size();
            for (int dx = 0; dx <= grid.m_39347_() - width; dx++) {
                for (int dy = 0; dy <= grid.m_39346_() - height; dy++) {
                    if (matches(grid, dx, dy, false) || matches(grid, dx, dy, true)) return true;
                }
            }
            return false;
        }

        private boolean matches(CraftingContainer grid, int dx, int dy, boolean mirrored) {
            int width = pattern.get(0).length(), height = pattern.size();
            for (int x = 0; x < grid.m_39347_(); x++) {
                for (int y = 0; y < grid.m_39346_(); y++) {
                    int px = x - dx, py = y - dy;
                    Ingredient wanted = Ingredient.EMPTY;
                    if (px >= 0 && py >= 0 && px < width && py < height) {
                        char c = pattern.get(py).charAt(mirrored ? width - 1 - px : px);
                        // A symbol missing from the key counts as a blank here; Minecraft refuses
                        // such a recipe when reading it.
                        wanted = key.getOrDefault(c, Ingredient.EMPTY);
                    }
                    if (!wanted.test(grid.m_8020_(x + y * grid.m_39347_()))) return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack m_8043_(RegistryAccess registries) {
            return result.stack();
        }

        /** The ingredients row by row, an empty one for each blank. */
        @Override
        public List<Ingredient> m_7527_() {
            List<Ingredient> all = new ArrayList<>();
            for (String row : pattern) {
                for (char c : row.toCharArray()) all.add(key.getOrDefault(c, Ingredient.EMPTY));
            }
            return all;
        }
    }

    /** A recipe whose ingredients lie anywhere in the grid, one stack each and nothing else. */
    private record Shapeless(List<Ingredient> ingredients, Result result) implements Recipe<CraftingContainer> {

        @Override
        public boolean m_5818_(CraftingContainer grid, Level level) {
            List<ItemStack> stacks = new ArrayList<>();
            for (int i = 0; i < grid.m_6643_(); i++) {
                if (!grid.m_8020_(i).m_41619_()) stacks.add(grid.m_8020_(i));
            }
            return stacks.size() == ingredients.size() && assign(stacks, 0, new boolean[stacks.size()]);
        }

        /** Whether the ingredients from the index on can each take a different one of the stacks not yet taken. */
        private boolean assign(List<ItemStack> stacks, int index, boolean[] taken) {
            if (index == ingredients.size()) return true;
            for (int i = 0; i < stacks.size(); i++) {
                if (taken[i] || !ingredients.get(index).test(stacks.get(i))) continue;
                taken[i] = true;
                if (assign(stacks, index + 1, taken)) return true;
                taken[i] = false;
            }
            return false;
        }

        @Override
        public ItemStack m_8043_(RegistryAccess registries) {
            return result.stack();
        }

        @Override
        public List<Ingredient> m_7527_() {
            return ingredients;
        }
    }

    // --- JSON -----------------------------------------------------------------------------------

    /** Reads JSON text into maps, lists, strings, numbers, booleans and nulls (block loot tables read it too). */
    public static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        public static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw json.error("trailing text");
            return value;
        }

        private Object value() {
            space();
            if (at >= text.length()) throw error("unexpected end");
            char c = text.charAt(at);
            switch (c) {
                case '{' -> {
                    at++;
                    Map<String, Object> map = new LinkedHashMap<>();
                    space();
                    if (peek('}')) return map;
                    do {
                        space();
                        String key = string();
                        space();
                        expect(':');
                        map.put(key, value());
                        space();
                    } while (peek(','));
                    expect('}');
                    return map;
                }
                case '[' -> {
                    at++;
                    List<Object> list = new ArrayList<>();
                    space();
                    if (peek(']')) return list;
                    do {
                        list.add(value());
                        space();
                    } while (peek(','));
                    expect(']');
                    return list;
                }
                case '"' -> {
                    return string();
                }
                default -> {
                    return literal();
                }
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (at < text.length() && text.charAt(at) != '"') {
                char c = text.charAt(at++);
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    }
                    default -> out.append(escaped);
                }
            }
            expect('"');
            return out.toString();
        }

        private Object literal() {
            int start = at;
            while (at < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            switch (word) {
                case "true" -> {
                    return true;
                }
                case "false" -> {
                    return false;
                }
                case "null" -> {
                    return null;
                }
                default -> {
                    try {
                        return Double.parseDouble(word);
                    } catch (NumberFormatException e) {
                        throw error("not a value: " + word);
                    }
                }
            }
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private boolean peek(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error("expected " + c);
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Bad recipe JSON at " + at + ": " + what);
        }
    }
}
