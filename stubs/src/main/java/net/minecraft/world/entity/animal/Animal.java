// Stand-in for Minecraft's Animal: a mob of the farm and field, and where animals may spawn.
package net.minecraft.world.entity.animal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class Animal extends Mob {
    private static final TagKey<Block> SPAWNABLE_ON =
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "animals_spawnable_on"));
    /** Animals spawn where the light is above this. */
    private static final int DARK = 8;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** Whether an animal may spawn at the position: on a block animals spawn on, in enough light. */
    public static boolean m_218104_(EntityType<? extends Animal> type, LevelAccessor level, MobSpawnType reason,
            BlockPos pos, RandomSource random) {
        return level.m_8055_(pos.m_7495_()).m_204336_(SPAWNABLE_ON) && brightEnough(level, pos);
    }

    /**
     * Whether the light at the position is above the dark animals avoid: full daylight where nothing
     * that stops movement stands above it, otherwise the light blocks give off.
     */
    static boolean brightEnough(LevelAccessor level, BlockPos pos) {
        boolean open = pos.m_123342_() >= level.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
        return open || level.m_45517_(LightLayer.BLOCK, pos) > DARK;
    }
}
