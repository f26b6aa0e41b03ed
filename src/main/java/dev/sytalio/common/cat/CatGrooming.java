package dev.sytalio.common.cat;

import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatSize;
import dev.sytalio.cat.Footprint;
import dev.sytalio.common.snow.Grooming;
import dev.sytalio.common.snow.SnowStacks;
import dev.sytalio.snow.GroomStripes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** Grooming the band of snow behind a snowcat, leaving out the cells other cats stand on. */
public final class CatGrooming {

    /** How far the band reaches behind the cat's back end, in blocks. */
    private static final double DEPTH = 5.0;

    /** Reach handed to {@link Grooming#groom}. */
    private static final int REACH = 6;

    /** Moves allowed for each open cell of the band. */
    private static final int MOVES_A_SPOT = 2;

    private CatGrooming() {}

    /** Grooms the band behind a cat standing at {@code x}/{@code y}/{@code z} facing {@code yaw}. False when
     *  the chunk behind the cat is not loaded or every cell of the band is under another cat; otherwise
     *  what {@link Grooming#groom} returns. */
    public static boolean band(ServerPlayer driver, @Nullable SnowcatEntity self, double x, double y, double z,
                               float yaw, CatSize size, int width) {
        ServerLevel level = driver.m_284548_();
        double back = size.length() / 2.0;

        // Anchor at the middle of the band, behind the cat.
        double[] dropped = Footprint.offset(yaw, -(back + 2.5), 0);
        int anchorX = Mth.m_14107_(x + dropped[0]);
        int anchorZ = Mth.m_14107_(z + dropped[1]);
        // Shifting by 4 gives the chunk coordinate and floors negatives: -1 gives chunk -1.
        if (!level.m_7232_(anchorX >> 4, anchorZ >> 4)) {
            return false;
        }

        double pitch = CatPhysics.rest(new CatLand(level, self), size, x, y, z, yaw).pitch();
        // Floored, so the guess is always a whole block.
        int guess = Mth.m_14107_(y - pitch * (back + 2.5));
        SnowStacks.Stack stack = SnowStacks.near(level, anchorX, anchorZ, guess);
        // The anchor's height is the top of the snow stack found there, else the guess from the cat's pitch.
        var anchor = new BlockPos(anchorX, stack == null ? guess : stack.top().m_123342_(), anchorZ);

        // The band's cells not under another cat, relative to the anchor.
        List<SnowcatEntity> others = level.m_6443_(SnowcatEntity.class, new AABB(anchor).m_82400_(16),
            other -> other != self);
        Set<BlockPos> open = new HashSet<>();
        for (int[] cell : Footprint.cells(x, z, yaw, width, -(back + DEPTH), -back)) {
            boolean clear = others.stream().noneMatch(other -> Footprint.contains(
                other.m_20185_(), other.m_20189_(), other.m_146908_(), other.size().width(), other.size().length(),
                cell[0] + 0.5, cell[1] + 0.5));
            if (clear) {
                // Stored with y 0 relative to the anchor, so the test below matches on x and z
                // only.
                open.add(new BlockPos(cell[0] - anchorX, 0, cell[1] - anchorZ));
            }
        }

        // Stripes follow the cat's heading.
        return !open.isEmpty() && Grooming.groom(driver, anchor, REACH,
            (dx, dz) -> open.contains(new BlockPos(dx, 0, dz)),
            MOVES_A_SPOT * open.size(), ItemStack.f_41583_, GroomStripes.along(yaw));
    }
}
