package dev.sytalio.common.cat;

import dev.sytalio.cat.Footprint;
import dev.sytalio.cat.Land;
import dev.sytalio.common.snow.SnowWorld;
import dev.sytalio.snow.SnowShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Ground for cat physics read from a real level: block collision shapes, snow surfaces, fluids and other
 *  snowcats. The cat it is made for, if any, is left out of the snowcat checks. */
public final class CatLand implements Land {

    /** How far around the asked point other cats are searched for. */
    private static final double NEAR = 16.0;

    /** Extra margin added to the searched area when fetching cats. */
    private static final double REACH = 2.0;

    private final Level level;

    /** The cat asking, left out of its own checks; may be {@code null}. */
    private final @Nullable SnowcatEntity self;

    /** Collision boxes of each block read so far. */
    private final Map<BlockPos, List<AABB>> boxes = new HashMap<>();

    /** Snow surface shapes of each snow block read so far. */
    private final Map<BlockPos, SnowShape> snow = new HashMap<>();

    /** The area last searched for cats; searched again when a query leaves it. */
    private @Nullable AABB searched;
    /**
     * Cats found in the last search, kept until a query leaves that area.
     */
    private List<SnowcatEntity> others = List.of();

    public CatLand(Level level, @Nullable SnowcatEntity self) {
        this.level = level;
        this.self = self;
    }

    @Override
    public double surface(double x, double z, double from, double to) {
        if (!loaded(x, z)) {
            return Double.NaN;
        }
        // Climb from {@code from} through every run that contains it, up to the top of the solid stack.
        List<double[]> runs = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = floor(to) - 2; y <= floor(from) + 3; y++) {
            solid(at.m_122178_(floor(x), y, floor(z)), x, z, runs);
        }
        double under = from;
        // Repeats until no run contains under. under only ever rises, so it ends: from 10.2 with
        // runs [10, 11] and [11, 11.5] it climbs to 11, then to 11.5.
        for (boolean more = true; more; ) {
            more = false;
            for (double[] run : runs) {
                // Half-open: a run whose top is exactly at under does not lift it.
                if (run[0] <= under && under < run[1]) {
                    under = run[1];
                    more = true;
                }
            }
        }
        if (under > from) {
            return under;
        }
        // Otherwise the highest top at or below {@code from}, unless that lies below {@code to}.
        double rest = Double.NEGATIVE_INFINITY;
        for (double[] run : runs) {
            if (run[1] <= from) {
                rest = Math.max(rest, run[1]);
            }
        }
        // With no top at or below from, rest stays at negative infinity and the answer is NaN.
        return rest < to ? Double.NaN : rest;
    }

    @Override
    public boolean blocked(double x, double z, double low, double high) {
        if (!loaded(x, z)) {
            return true; // unloaded ground counts as blocked
        }
        // Any solid run overlapping [low, high], fluid there, or another cat blocks.
        List<double[]> runs = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Starts one block below, so a block whose box reaches above its own cell still counts.
        for (int y = floor(low) - 1; y <= floor(high); y++) {
            solid(at.m_122178_(floor(x), y, floor(z)), x, z, runs);
        }
        // Strict overlap: a run whose top is exactly at low does not block, so ground a cat rests
        // on never blocks it.
        return runs.stream().anyMatch(run -> run[0] < high && run[1] > low)
            || liquid(x, z, low, high) || cat(x, z, low, high);
    }

    @Override
    public boolean liquid(double x, double z, double low, double high) {
        if (!loaded(x, z)) {
            // Unloaded ground is not liquid here; blocked already treats it as blocked.
            return false;
        }
        // Any fluid whose height overlaps [low, high].
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = floor(low); y <= floor(high); y++) {
            FluidState fluid = level.m_8055_(at.m_122178_(floor(x), y, floor(z))).m_60819_();
            // Overlap needs the fluid to start below high and reach above low; a fluid touching
            // low exactly does not count.
            if (!fluid.m_76178_() && y < high && y + fluid.m_76155_(level, at) > low) {
                return true;
            }
        }
        return false;
    }

    /** Appends the block's solid spans under a point as {@code [lo, hi]} runs: snow by its own shape, snow
     *  layers by their count, the rest by collision boxes. */
    private void solid(BlockPos at, double x, double z, List<double[]> runs) {
        BlockState state = level.m_8055_(at);
        if (state.m_60795_()) {
            return;
        }
        int base = at.m_123342_();
        double top;
        if (SnowWorld.isSnow(state)) {
            top = snow.computeIfAbsent(at.m_7949_(), pos -> SnowWorld.shapeAt(level, pos))
                .heightAt(x - at.m_123341_(), z - at.m_123343_());
            // Snow with more snow above it reaches no higher than its own block.
            if (SnowWorld.isSnow(level.m_8055_(at.m_7494_()))) {
                // Caps a stacked snow block at its own top: a shape height of 1.4 above base
                // becomes base + 1.
                top = Math.min(top, base + 1);
            }
        } else if (state.m_60713_(Blocks.f_50125_)) {
            // One eighth per layer: 3 layers reach base + 0.375.
            top = base + state.m_61143_(SnowLayerBlock.f_56581_) / 8.0;
        } else if (state.m_60713_(Blocks.f_152499_)) {
            // This block counts as solid up to a full block, whatever its collision box.
            top = base + 1;
        } else {
            for (AABB box : boxes.computeIfAbsent(at.m_7949_(),
                    pos -> state.m_60742_(level, pos, CollisionContext.m_82749_()).m_83299_())) {
                double dx = x - at.m_123341_();
                double dz = z - at.m_123343_();
                double[] across = felt(box.f_82288_, box.f_82291_);
                double[] along = felt(box.f_82290_, box.f_82293_);
                // Bounds are inclusive, so a point exactly on a widened edge counts as over the
                // box.
                if (dx >= across[0] && dx <= across[1] && dz >= along[0] && dz <= along[1]) {
                    runs.add(new double[] {base + box.f_82289_, base + box.f_82292_});
                }
            }
            return;
        }
        // A top at or below the base adds no run.
        if (top > base) {
            runs.add(new double[] {(double) base, top});
        }
    }

    /** A box's extent along one axis, widened to half a block around its centre when thinner, and kept
     *  within the block. */
    private static double[] felt(double lo, double hi) {
        // Widening example: 0.375 to 0.625 becomes 0.25 to 0.75; 0.9 to 1.0 would start at 0.7, so
        // it is clamped to 0.5 to 1.0.
        if (hi - lo >= 0.5) {
            return new double[] {lo, hi};
        }
        double at = Math.max(0, Math.min(0.5, (lo + hi - 0.5) / 2));
        return new double[] {at, at + 0.5};
    }

    private boolean cat(double x, double z, double low, double high) {
        // Fetch nearby cats again only when the query leaves the area last searched.
        if (searched == null || x < searched.f_82288_ || x > searched.f_82291_
                || z < searched.f_82290_ || z > searched.f_82293_
                || low < searched.f_82289_ || high > searched.f_82292_) {
            searched = new AABB(x, low, z, x, high, z).m_82400_(NEAR);
            // Cats are fetched REACH beyond the searched area, so one standing across its edge is
            // still found; dead cats are left out.
            others = level.m_6443_(SnowcatEntity.class, searched.m_82400_(REACH),
                other -> other != self && other.m_6084_());
        }
        for (SnowcatEntity other : others) {
            // Vertical overlap is strict: a cat whose top is exactly at low does not block.
            if (other.m_20186_() < high && other.m_20186_() + other.m_20206_() > low
                && Footprint.contains(other.m_20185_(), other.m_20189_(), other.m_146908_(),
                    other.size().width(), other.size().length(), x, z)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the chunks under the four corners one block out from the point are all loaded. */
    private boolean loaded(double x, double z) {
        // Checks points one block out on each side; at x 15.5 that is 14.5 and 16.5, so chunks 0
        // and 1 must both be loaded.
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                if (!level.m_7232_(floor(x + dx) >> 4, floor(z + dz) >> 4)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int floor(double value) {
        // Floors rather than truncates: -0.5 gives -1 where a plain cast gives 0.
        return (int) Math.floor(value);
    }
}
