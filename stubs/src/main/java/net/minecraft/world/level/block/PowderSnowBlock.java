// Stand-in for Minecraft's PowderSnowBlock: soft snow that entities sink into unless they can walk on it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PowderSnowBlock extends Block {
    public PowderSnowBlock(Properties properties) {
        super(properties);
    }

    /** Solid underfoot for an entity that can walk on it and stands on top; nothing to anyone else. */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Entity entity = context.entity();
        // The game also lets falling blocks stand on it, lets a descending walker sink in, and
        // gives a long-falling entity a lower landing shape; this stub checks none of these.
        if (entity != null && entity.m_20186_() >= pos.m_123342_() + 1 - 1.0E-5 && m_154255_(entity)) {
            return Shapes.m_83144_();
        }
        return Shapes.m_83040_();
    }

    /** The kinds of mob that walk on powder snow (the tag minecraft:powder_snow_walkable_mobs). */
    private static final TagKey<EntityType<?>> WALKERS = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("minecraft", "powder_snow_walkable_mobs"));

    /**
     * Whether the entity walks on powder snow rather than sinking in: when its kind is in the walkable tag. (In
     * the game leather boots also let their wearer walk on it; the stand-in's entities wear no armour.)
     */
    public static boolean m_154255_(Entity entity) {
        return WALKERS.contains(entity.m_6095_());
    }
}
