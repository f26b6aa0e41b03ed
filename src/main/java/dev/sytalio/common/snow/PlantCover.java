package dev.sytalio.common.snow;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Buries undergrowth in snow cover and restores it on thaw. */
public final class PlantCover {
    public static final TagKey<Block> SNOW_COVERS = TagKey.m_203882_(Registries.f_256747_,
        new ResourceLocation("sytalio", "snow_covers"));
    public static final TagKey<Block> SNOW_COVERS_TALL = TagKey.m_203882_(Registries.f_256747_,
        new ResourceLocation("sytalio", "snow_covers_tall"));

    private PlantCover() {}

    /** Undergrowth the snow buries rather than displaces: the tagged plants,
     *  the lower half of a tagged tall plant, or the top marker of a covered one. */
    public static boolean covers(BlockState state) {
        // A top marker counts as undergrowth so that snow landing on it buries it again rather
        // than displacing it.
        return state.m_204336_(SNOW_COVERS) || isTallLower(state) || state.m_60734_() instanceof PlantTopBlock;
    }

    /** A cover may sit on or seed here without burying a block of terrain:
     *  air, or the top marker. */
    public static boolean open(BlockState state) {
        return state.m_60795_() || state.m_60734_() instanceof PlantTopBlock;
    }

    private static boolean isTallLower(BlockState state) {
        // The property check comes first because reading the half from a tagged block that lacks
        // it would throw.
        return state.m_204336_(SNOW_COVERS_TALL) && state.m_61138_(DoublePlantBlock.f_52858_)
            && state.m_61143_(DoublePlantBlock.f_52858_) == DoubleBlockHalf.LOWER;
    }

    /** Bury the undergrowth at the position: the plant (or the one already
     *  buried under a top marker) is moved into the cover's block entity, and
     *  a tall plant's upper half becomes a marker holding its state. */
    public static void cover(ServerLevel level, BlockPos at, int layers, int powder, boolean packed) {
        BlockState here = level.m_8055_(at);
        // A top marker with no buried plant in its entity is buried as the marker itself.
        BlockState plant = here.m_60734_() instanceof PlantTopBlock ? plantUnder(level, at) : here;
        if (plant == null) plant = here;
        // A tall plant buries as a pair: the upper half becomes a marker keeping its state.
        BlockState upper = level.m_8055_(at.m_7494_());
        // The upper half is swapped first, with flags 18 (2 + 16) to suppress shape updates, so
        // the lower half does not break off before it is buried.
        if (isTallLower(plant) && upper.m_60713_(plant.m_60734_())
            && upper.m_61143_(DoublePlantBlock.f_52858_) == DoubleBlockHalf.UPPER) {
            level.m_7731_(at.m_7494_(), SnowRegistry.PLANT_TOP.get().m_49966_(), 18);
            if (level.m_7702_(at.m_7494_()) instanceof PlantedSnowEntity top) top.setPlant(upper);
        }
        level.m_7731_(at, SlopeSnowBlock.covered(layers, powder, packed), 3);
        // The entity exists only once the cover block is placed, so the plant is stored
        // afterwards.
        if (level.m_7702_(at) instanceof PlantedSnowEntity entity) entity.setPlant(plant);
    }

    /** The plant buried at the position, or null if there is no cover entity there. */
    public static @Nullable BlockState plantUnder(BlockGetter level, BlockPos at) {
        return level.m_7702_(at) instanceof PlantedSnowEntity entity ? entity.plant() : null;
    }

    /** Restores a buried plant where it can survive. A tall plant's lower half
     *  also needs room above; its upper half is only re-marked while the lower
     *  half is still buried below. */
    static void giveBack(Level level, BlockPos pos, BlockState plant) {
        // Air means nothing was buried.
        if (plant.m_60795_()) return;
        boolean tall = plant.m_60734_() instanceof DoublePlantBlock;
        if (!tall) {
            if (plant.m_60710_(level, pos)) level.m_7731_(pos, plant, 3);
        } else if (plant.m_61143_(DoublePlantBlock.f_52858_) == DoubleBlockHalf.LOWER) {
            // Both halves are placed together with flags 19, which include 16 so neither half
            // breaks the other while placing.
            if (open(level.m_8055_(pos.m_7494_())) && plant.m_60710_(level, pos))
                DoublePlantBlock.m_153173_(level, plant, pos, 19);
        } else {
            // Upper half: re-mark it only if the cover below still holds the same plant.
            BlockState below = plantUnder(level, pos.m_7495_());
            // The cover block is checked as well as the entity, because the entity alone does not
            // prove the block type.
            if (level.m_8055_(pos.m_7495_()).m_60734_() instanceof PlantedSnowBlock
                && below != null && below.m_60713_(plant.m_60734_())) {
                level.m_7731_(pos, SnowRegistry.PLANT_TOP.get().m_49966_(), 3);
                if (level.m_7702_(pos) instanceof PlantedSnowEntity top) top.setPlant(plant);
            }
        }
    }

    /** Moves a buried plant into the replacing snow as a cover, without
     *  checking the plant's survival rules. */
    static void carry(Level level, BlockPos pos, @Nullable BlockState plant, BlockState replacement) {
        // Snow that is not a cover, or is already the covered block, does not take the plant, and
        // the plant is lost.
        if (plant == null || plant.m_60795_() || !SnowWorld.isSnow(replacement)
            || replacement.m_60734_() == SnowRegistry.COVERED.get()) return;
        level.m_7731_(pos, SlopeSnowBlock.coveredLike(replacement), 3);
        if (level.m_7702_(pos) instanceof PlantedSnowEntity carried) carried.setPlant(plant);
    }
}
