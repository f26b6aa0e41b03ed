// Stand-in for Minecraft's Rabbit: an animal with its own ground to spawn on.
package net.minecraft.world.entity.animal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;

public class Rabbit extends Animal {
    private static final TagKey<Block> SPAWNABLE_ON =
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "rabbits_spawnable_on"));

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    /** Whether a rabbit may spawn at the position: on a block rabbits spawn on, in enough light. */
    public static boolean m_218255_(EntityType<Rabbit> type, LevelAccessor level, MobSpawnType reason, BlockPos pos,
            RandomSource random) {
        return level.m_8055_(pos.m_7495_()).m_204336_(SPAWNABLE_ON) && brightEnough(level, pos);
    }
}
