package dev.sytalio.common.snow;

import dev.sytalio.cat.Footprint;
import dev.sytalio.common.cat.SnowcatEntity;
import dev.sytalio.snow.PowderColumn;
import dev.sytalio.snow.StormStep;
import dev.sytalio.snow.Weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Storm snowfall and settling, driven per chunk through {@link StormStep}.
 * Every change ends in {@link SnowEdit#settleGround}.
 */
public final class Storms {

    /** Block light from which loose snow no longer lands. */
    private static final int TOO_LIT = 10;
    /** How far around a spot to look for snowcats. */
    private static final double CAT_REACH = 8.0D;
    /** Most powder allowed on a column resting on leaves. */
    private static final int DEEPEST_ON_LEAVES = 2;

    private Storms() {
    }

    /** Runs one storm step over the chunk. */
    public static void tickChunk(ServerLevel level, LevelChunk chunk) {
        SnowSettings.Values values = SnowSettings.get();
        ChunkPos pos = chunk.m_7697_();
        boolean raining = level.m_46471_();
        int accumulation = level.m_46469_().m_46215_(GameRules.f_254637_);
        // The storm timing and the choice of columns sit in StormStep; this class only answers per
        // column through the Sky callbacks. Rain and the accumulation rule are read once per chunk
        // step and shared by every column in it.
        StormStep.run(pos.f_45578_, pos.f_45579_, pos.m_45588_(), level.m_46467_(),
                values.fallTicks(), values.settleTicks(), new StormStep.Sky() {
                    @Override
                    public Weather over(int x, int z) {
                        // A column counts as snowing only while it rains and its biome gives snow
                        // at the heightmap top.
                        return Weather.at(raining, raining && snowsAt(level, x, z),
                                accumulation);
                    }

                    @Override
                    public void fall(int x, int z) {
                        Storms.fall(level, x, z, values);
                    }

                    @Override
                    public void settle(int x, int z) {
                        Storms.settle(level, x, z);
                    }
                });
    }

    /** Whether snow lands on the ground at this spot. */
    static boolean snowsAt(ServerLevel level, int x, int z) {
        // Precipitation is judged at the heightmap top, so a column under a roof takes the biome
        // value at the roof.
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING,
                new BlockPos(x, 0, z));
        return level.m_204166_(top).m_203334_().m_264600_(top) == Biome.Precipitation.SNOW;
    }

    /**
     * One eighth of snow falls onto the topmost snow at this column; returns
     * whether it landed.
     */
    public static boolean fall(ServerLevel level, int x, int z, SnowSettings.Values values) {
        BlockPos at = place(level, x, z);
        if (at == null) {
            return false;
        }
        BlockState here = level.m_8055_(at);
        BlockState under = level.m_8055_(at.m_7495_());
        // Ordinary snow is thin, so a column can end on it; see the replacement further down.
        if (here.m_60713_(Blocks.f_50125_) && !values.slopeOrdinarySnow()) {
            // Ordinary snow is only built on when the settings allow it.
            return false;
        }
        boolean sloped = SnowWorld.isSnow(here);
        int layers = isThin(here) ? SnowStacks.eighths(here) : 0;
        if (layers == 0 && (under.m_60734_() instanceof SnowGunBlock
                || under.m_60734_() instanceof SnowFanBlock)) {
            // Nothing lands straight onto a snow gun or fan.
            return false;
        }
        // Snow builds on a part-filled top, or starts on open ground inside the
        // build height that is either full snow or something snow rests on.
        if (layers == 8
                || layers == 0
                        && !((here.m_60795_() || PlantCover.covers(here)) && !level.m_151570_(at)
                                && (full(under) && SnowWorld.isSnow(under)
                                        || SnowStacks.restsOn(level, at)))) {
            return false;
        }
        // With no snow at the spot, the column to measure is the one just under it.
        BlockPos top = sloped ? at : at.m_7495_();
        List<PowderColumn.Layer> stack = stack(level, top);
        // The block under the lowest eighth decides the cap; with a stack of 3 under top, that is
        // top moved down 3. An empty stack checks top itself. With deepestPowder at 24, leaves
        // allow 2.
        int allowed = level.m_8055_(top.m_6625_(stack.size())).m_204336_(BlockTags.f_13035_)
                ? Math.min(values.deepestPowder(), DEEPEST_ON_LEAVES)
                : values.deepestPowder();
        if (PowderColumn.powder(stack) >= allowed) {
            return false;
        }
        // Loose snow does not land on a lit block; packed snow does.
        boolean packed = sloped ? here.m_61143_(SlopeSnowBlock.PACKED)
                : SnowWorld.isSnow(under) && under.m_61143_(SlopeSnowBlock.PACKED);
        // Only the light test depends on packed; anything in the way stops both kinds of snow.
        if (!packed && level.m_45517_(LightLayer.BLOCK, at) >= TOO_LIT
                // Nor where something is in the way.
                || occupied(level, at)) {
            return false;
        }
        // Ordinary snow of n eighths becomes n+1 eighths of slope snow with a powder of one, so
        // only the new eighth counts as powder.
        BlockState snow = sloped
                ? here.m_61124_(SlopeSnowBlock.LAYERS, layers + 1)
                        .m_61124_(SlopeSnowBlock.POWDER,
                                here.m_61143_(SlopeSnowBlock.POWDER) + 1)
                : SlopeSnowBlock.of(layers + 1, 1, packed);
        // Entities in the 3x3 columns around the spot are gathered before the block changes. They
        // are lifted only after the new snow and the ground below it have settled.
        List<LivingEntity> clear = SnowEdit.thoseClear(level, new AABB(x - 1,
                level.m_141937_(), z - 1, x + 2, level.m_151558_(), z + 2));
        if (PlantCover.covers(here)) {
            PlantCover.cover(level, at, layers + 1, 1, packed);
        } else {
            level.m_46597_(at, snow);
        }
        SnowEdit.settleGround(level, at.m_7495_());
        clear.forEach(entity -> SnowEdit.lift(level, entity));
        return true;
    }

    /** Takes one eighth from this column, if its top settles. */
    public static boolean settle(ServerLevel level, int x, int z) {
        BlockPos at = place(level, x, z);
        if (at == null) {
            return false;
        }
        boolean partial = SnowWorld.isSnow(level.m_8055_(at));
        // Snow at the spot is thinned there. Otherwise the column below is thinned, but only when
        // the spot is open.
        if (!partial && !PlantCover.open(level.m_8055_(at))) {
            return false;
        }
        return take(level, partial ? at : at.m_7495_());
    }

    /**
     * Now and then takes one eighth from snow with something built above it,
     * while it is not raining.
     */
    static void settleCovered(ServerLevel level, BlockPos top, RandomSource random) {
        // The heightmap must reach at least two above top, so something is built over the snow.
        if (level.m_46471_() || !PlantCover.open(level.m_8055_(top.m_7494_()))
                || level.m_6924_(Heightmap.Types.MOTION_BLOCKING, top.m_123341_(), top.m_123343_())
                        <= top.m_123342_() + 1
                || !level.m_46832_(top.m_7918_(-1, 0, -1), top.m_7918_(1, 0, 1))) {
            return;
        }
        // With the rule at 3, between is about 1365. With settleTicks at 4000, about one call in
        // three takes an eighth. Once between reaches settleTicks, every call does. The max guards
        // a rule of zero or below.
        double between = 4096.0D
                / Math.max(1, level.m_46469_().m_46215_(GameRules.f_46143_));
        if (random.m_188500_() * SnowSettings.get().settleTicks() < between) {
            take(level, top);
        }
    }

    /** Takes one eighth off the top, if its column settles. */
    private static boolean take(ServerLevel level, BlockPos top) {
        if (!PowderColumn.settles(stack(level, top))) {
            return false;
        }
        BlockState state = level.m_8055_(top);
        int layers = state.m_61143_(SlopeSnowBlock.LAYERS) - 1;
        // Layers and powder drop together. The block is replaced outright when its last eighth
        // goes.
        level.m_46597_(top, layers == 0
                        ? Blocks.f_50016_.m_49966_()
                        : state.m_61124_(SlopeSnowBlock.LAYERS, layers)
                                .m_61124_(SlopeSnowBlock.POWDER,
                                        state.m_61143_(SlopeSnowBlock.POWDER) - 1));
        SnowEdit.settleGround(level, top.m_7495_());
        return true;
    }

    /** The height the top of this column would have after one more eighth. */
    static double topAfter(ServerLevel level, int x, int z) {
        BlockPos at = place(level, x, z);
        if (at == null) {
            return Double.NaN;
        }
        BlockState here = level.m_8055_(at);
        // Three eighths at y 64 give 64.5. NaN stands for a column that place rejects.
        return at.m_123342_() + ((isThin(here) ? SnowStacks.eighths(here) : 0) + 1) / 8.0D;
    }

    /** Where the next eighth would land at this column. */
    @Nullable
    static BlockPos landing(ServerLevel level, int x, int z) {
        return place(level, x, z);
    }

    @Nullable
    private static BlockPos place(ServerLevel level, int x, int z) {
        // Nothing happens unless the square one block around the column passes this check; callers
        // treat null as no change.
        if (!level.m_46832_(new BlockPos(x - 1, 0, z - 1), new BlockPos(x + 1, 0, z + 1))) {
            return null;
        }
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x,
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z);
        // The heightmap top may sit above snow, so drop to the bottom of the run of thin blocks
        // first.
        while (isThin(level.m_8055_(at.m_7495_()))) {
            at.m_122184_(0, -1, 0);
        }
        // Then climb over full eighth-8 blocks. The result is the first cell that is not a full
        // thin block: either part-filled snow or the space above a full stack.
        while (isThin(level.m_8055_(at)) && full(level.m_8055_(at))) {
            at.m_122184_(0, 1, 0);
        }
        return at.m_7949_();
    }

    /** The column of eighths under a top, bottom up. */
    private static List<PowderColumn.Layer> stack(ServerLevel level, BlockPos top) {
        List<PowderColumn.Layer> layers = new ArrayList<>();
        BlockPos.MutableBlockPos at = top.m_122032_();
        BlockState state = level.m_8055_(at);
        while (SnowWorld.isSnow(state)) {
            layers.add(new PowderColumn.Layer(state.m_61143_(SlopeSnowBlock.LAYERS),
                    state.m_61143_(SlopeSnowBlock.POWDER)));
            // Stops at the first block that is not snow, so the list holds only one unbroken
            // stack.
            state = level.m_8055_(at.m_122184_(0, -1, 0));
        }
        Collections.reverse(layers);
        return layers;
    }

    /** Whether an entity or a snowcat's footprint is in the way of new snow. */
    private static boolean occupied(ServerLevel level, BlockPos at) {
        // The box reaches half a block below the cell, so entities standing low in it still count.
        AABB space = new AABB(at.m_123341_(), at.m_123342_() - 0.5D, at.m_123343_(),
                at.m_123341_() + 1.0D, at.m_123342_() + 1.0D, at.m_123343_() + 1.0D);
        if (!level.m_6249_((Entity) null, space,
                entity -> entity.f_19850_ && !entity.m_5833_()).isEmpty()) {
            return true;
        }
        // Snowcats count over their whole footprint, not only their bounding box.
        return level.m_45976_(SnowcatEntity.class,
                new AABB(at).m_82400_(CAT_REACH)).stream()
                .anyMatch(cat -> Footprint.contains(cat.m_20185_(), cat.m_20189_(), cat.m_146908_(),
                        cat.size().width(), cat.size().length(), at.m_123341_() + 0.5D,
                        at.m_123343_() + 0.5D));
    }

    private static boolean isThin(BlockState state) {
        return SnowWorld.isSnow(state) || state.m_60713_(Blocks.f_50125_);
    }

    private static boolean full(BlockState state) {
        return SnowStacks.eighths(state) == 8;
    }
}
