// Stand-in for Minecraft's Ingredient: one place of a recipe, accepting any of some items (by id) or the items of a tag.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    /** The empty place of a shaped recipe: only an empty stack fits. */
    static final Ingredient EMPTY = new Ingredient(List.of(), List.of());

    private final List<ResourceLocation> items;
    private final List<ResourceLocation> tags;

    Ingredient(List<ResourceLocation> items, List<ResourceLocation> tags) {
        this.items = List.copyOf(items);
        this.tags = List.copyOf(tags);
    }

    /** The ids of every item accepted, the tags' members included. */
    private Set<ResourceLocation> ids() {
        Set<ResourceLocation> ids = new LinkedHashSet<>(items);
        for (ResourceLocation tag : tags) ids.addAll(TagKey.m_203882_(Registries.f_256913_, tag).ids());
        return ids;
    }

    /** A stack of each accepted item there is in the item registry. */
    public ItemStack[] m_43908_() {
        List<ItemStack> stacks = new ArrayList<>();
        for (ResourceLocation id : ids()) {
            // Ids missing from the registry are skipped here; Minecraft rejects an unknown item id
            // when it reads the recipe.
            if (BuiltInRegistries.f_257033_.m_7804_(id)) stacks.add(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id)));
        }
        return stacks.toArray(new ItemStack[0]);
    }

    /** Whether the stack fits this place: an empty stack fits only the empty place. */
    public boolean test(ItemStack stack) {
        if (stack.m_41619_()) return items.isEmpty() && tags.isEmpty();
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id != null && ids().contains(id);
    }

    @Override
    public String toString() {
        return "Ingredient" + items + (tags.isEmpty() ? "" : " #" + tags);
    }
}
