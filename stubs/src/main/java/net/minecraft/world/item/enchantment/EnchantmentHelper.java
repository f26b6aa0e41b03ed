// Stand-in for Minecraft's EnchantmentHelper: reads enchantment levels off the stacks an entity wears, from their tags.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    /** The compound tag type id of the enchantment entries. */
    private static final int COMPOUND = 10;
    /** The armour slot of the legs: feet, legs, chest, head. */
    private static final int LEGS = 1;

    /**
     * The extra crouching speed from Swift Sneak on the worn leggings, 0.15 a level: the level is read from the
     * leggings' {@code Enchantments} tag entries ({@code id}, {@code lvl}). Only players wear armour here.
     */
    public static float m_220302_(LivingEntity entity) {
        // Non-players give 0 here, unlike Minecraft, which reads the worn leggings of any living
        // entity.
        if (!(entity instanceof Player player)) {
            return 0.0F;
        }
        ItemStack legs = player.m_150109_().f_35975_.get(LEGS);
        CompoundTag tag = legs.m_41783_();
        int level = 0;
        if (tag != null) {
            for (Tag entry : tag.m_128437_("Enchantments", COMPOUND)) {
                if (entry instanceof CompoundTag enchantment
                        && "minecraft:swift_sneak".equals(enchantment.m_128461_("id"))) {
                    level = Math.max(level, enchantment.m_128451_("lvl"));
                }
            }
        }
        return level * 0.15F;
    }
}
