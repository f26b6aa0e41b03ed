// Stand-in for Minecraft's TagKey: names a tag of one registry; holds which ids are in it.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A tag's members are ids, or other tags written "#namespace:path". They come from three places,
 * kept in one plain map: the vanilla entries the mod relies on (below), the tag files under
 * {@code data/<namespace>/tags/<registry>/<path>.json} on the class path (read the first time the
 * tag is asked about; {@code "replace": true} drops what came before), and {@link #add}.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> f_203867_, ResourceLocation f_203868_) {
    /**
     * Members are held here. In the game a TagKey is only a name, and a tag's members come from
     * the registry.
     */
    private static final Map<TagKey<?>, Set<String>> MEMBERS = new HashMap<>();
    private static final Set<TagKey<?>> READ = new HashSet<>();
    private static final Pattern ENTRY = Pattern.compile("\\{[^}]*}|\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");

    static {
        // Only these tags exist before any files are read, and they are smaller than the game's.
        // For example, logs here has no wood or stripped forms.
        vanilla("block", "leaves", "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves",
                "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "azalea_leaves", "flowering_azalea_leaves");
        vanilla("block", "logs", "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log",
                "mangrove_log", "cherry_log", "crimson_stem", "warped_stem");
        vanilla("block", "fire", "fire", "soul_fire");
        vanilla("block", "campfires", "campfire", "soul_campfire");
        vanilla("block", "snow", "snow", "snow_block", "powder_snow");
        vanilla("block", "mineable/shovel", "snow", "snow_block", "powder_snow", "dirt", "grass_block", "coarse_dirt",
                "podzol", "mycelium", "farmland", "dirt_path", "sand", "red_sand", "gravel", "clay", "mud",
                "soul_sand", "soul_soil");
        vanilla("block", "base_stone_overworld", "stone", "granite", "diorite", "andesite", "tuff", "deepslate");
        vanilla("block", "base_stone_nether", "netherrack", "basalt", "blackstone");
        vanilla("block", "animals_spawnable_on", "grass_block");
        vanilla("block", "goats_spawnable_on", "#minecraft:animals_spawnable_on", "stone", "snow", "snow_block",
                "powder_snow", "packed_ice", "gravel");
        vanilla("block", "foxes_spawnable_on", "grass_block", "snow", "snow_block", "podzol", "coarse_dirt");
        vanilla("block", "wolves_spawnable_on", "grass_block", "snow", "snow_block");
        vanilla("block", "rabbits_spawnable_on", "grass_block", "snow", "snow_block", "sand");
        vanilla("fluid", "water", "water", "flowing_water");
        vanilla("fluid", "lava", "lava", "flowing_lava");
        vanilla("damage_type", "bypasses_invulnerability", "out_of_world", "generic_kill");
    }

    private static void vanilla(String registry, String tag, String... entries) {
        TagKey<?> key = new TagKey<>(ResourceKey.m_135788_(new ResourceLocation("minecraft", registry)),
                new ResourceLocation("minecraft", tag));
        for (String entry : entries) key.add(entry.startsWith("#") ? entry : "minecraft:" + entry);
    }

    /**
     * A new record is made on every call. The game interns tag keys, so equal keys there are a
     * single object.
     */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Puts ids ("namespace:path") or other tags ("#namespace:path") into this tag. */
    public TagKey<T> add(String... entries) {
        synchronized (MEMBERS) {
            Set<String> members = MEMBERS.computeIfAbsent(this, k -> new LinkedHashSet<>());
            for (String entry : entries) members.add(entry.startsWith("#") ? "#" + new ResourceLocation(entry.substring(1))
                    : new ResourceLocation(entry).toString());
        }
        return this;
    }

    /** Whether the value, looked up by its id in the built-in registry this tag belongs to, is in the tag. */
    public boolean contains(T value) {
        Registry<?> registry = BuiltInRegistries.f_257047_.m_7745_(f_203867_.m_135782_());
        if (registry == null) return false;
        @SuppressWarnings("unchecked")
        ResourceLocation id = ((Registry<T>) registry).m_7981_(value);
        return id != null && containsId(id);
    }

    /** Whether the id is in the tag, directly or through a tag it includes. */
    public boolean containsId(ResourceLocation id) {
        return ids().contains(id);
    }

    /** Every id in the tag, with the included tags opened up. */
    public Set<ResourceLocation> ids() {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        collect(this, ids, new HashSet<>());
        return ids;
    }

    private static void collect(TagKey<?> tag, Set<ResourceLocation> into, Set<TagKey<?>> seen) {
        if (!seen.add(tag)) return;
        List<String> members;
        synchronized (MEMBERS) {
            read(tag);
            members = new ArrayList<>(MEMBERS.getOrDefault(tag, Set.of()));
        }
        for (String member : members) {
            if (member.startsWith("#")) collect(new TagKey<>(tag.f_203867_, new ResourceLocation(member.substring(1))), into, seen);
            else into.add(new ResourceLocation(member));
        }
    }

    /** Reads the tag's files from the class path, once. */
    private static void read(TagKey<?> tag) {
        if (!READ.add(tag)) return;
        String path = "data/" + tag.f_203868_.m_135827_() + "/tags/" + folder(tag.f_203867_.m_135782_()) + "/"
                + tag.f_203868_.m_135815_() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = TagKey.class.getClassLoader();
        try {
            Enumeration<URL> files = loader.getResources(path);
            while (files.hasMoreElements()) {
                String json;
                try (InputStream in = files.nextElement().openStream()) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (json.matches("(?s).*\"replace\"\\s*:\\s*true.*")) MEMBERS.remove(tag);
                int values = json.indexOf("\"values\"");
                if (values < 0) continue;
                int open = json.indexOf('[', values);
                int close = json.indexOf(']', open);
                if (open < 0 || close < 0) continue;
                Matcher entry = ENTRY.matcher(json.substring(open + 1, close));
                while (entry.find()) {
                    String found = entry.group(1);
                    if (found == null) {
                        // An object entry is added by its id whether or not it is marked required.
                        // No id is ever checked here, whereas the game skips missing optional ids
                        // and fails a tag that has a missing required one.
                        Matcher id = ID.matcher(entry.group());
                        if (!id.find()) continue;
                        found = id.group(1);
                    }
                    tag.add(found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read tag " + path, e);
        }
    }

    /** The folder of a registry's tags: the plural for the oldest registries, else the registry's path. */
    private static String folder(ResourceLocation registry) {
        return switch (registry.m_135815_()) {
            case "block" -> "blocks";
            case "item" -> "items";
            case "fluid" -> "fluids";
            case "entity_type" -> "entity_types";
            case "game_event" -> "game_events";
            default -> registry.m_135815_();
        };
    }

    @Override
    public String toString() {
        return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]";
    }
}
