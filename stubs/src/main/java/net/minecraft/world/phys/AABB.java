// Stand-in for Minecraft's AABB: an unchanging axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    /** The box between the two corners, whichever way round they are given. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    /** The block's whole cube. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** The box between the lowest corners of the two blocks. */
    public AABB(BlockPos a, BlockPos b) {
        this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    public double m_82340_(Direction.Axis axis) {
        return axis.m_6150_(f_82288_, f_82289_, f_82290_);
    }

    public double m_82374_(Direction.Axis axis) {
        return axis.m_6150_(f_82291_, f_82292_, f_82293_);
    }

    public AABB m_82386_(double x, double y, double z) {
        return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    public AABB m_82383_(Vec3 by) {
        return m_82386_(by.f_82479_, by.f_82480_, by.f_82481_);
    }

    public AABB m_82338_(BlockPos by) {
        return m_82386_(by.m_123341_(), by.m_123342_(), by.m_123343_());
    }

    /** Stretches the side the offset points to by the offset; the other side stays. */
    public AABB m_82363_(double x, double y, double z) {
        return new AABB(f_82288_ + Math.min(0, x), f_82289_ + Math.min(0, y), f_82290_ + Math.min(0, z),
                f_82291_ + Math.max(0, x), f_82292_ + Math.max(0, y), f_82293_ + Math.max(0, z));
    }

    /** Grows every side by the amount along its axis. */
    public AABB m_82377_(double x, double y, double z) {
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    public AABB m_82400_(double by) {
        return m_82377_(by, by, by);
    }

    public AABB m_82406_(double by) {
        return m_82400_(-by);
    }

    /** Shrinks every side by the amount along its axis. */
    public AABB m_165897_(double x, double y, double z) {
        return m_82377_(-x, -y, -z);
    }

    /** The smallest box holding both. */
    public AABB m_82367_(AABB other) {
        return new AABB(Math.min(f_82288_, other.f_82288_), Math.min(f_82289_, other.f_82289_),
                Math.min(f_82290_, other.f_82290_), Math.max(f_82291_, other.f_82291_),
                Math.max(f_82292_, other.f_82292_), Math.max(f_82293_, other.f_82293_));
    }

    /** Whether the insides overlap; boxes that only touch do not. */
    public boolean m_82381_(AABB o) {
        return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_ && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_
                && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_;
    }

    /** Whether the point is inside; the lower faces count, the upper ones do not. */
    public boolean m_82393_(double x, double y, double z) {
        return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_;
    }

    public boolean m_82390_(Vec3 point) {
        return m_82393_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2);
    }

    /** Where the segment from one point to the other first enters the box; empty if it does not. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        Entry entry = enter(this, from, to);
        return entry == null ? Optional.empty() : Optional.of(entry.point);
    }

    /**
     * The first point where the segment enters one of the boxes, which are given relative to the
     * block; null when it enters none.
     */
    @Nullable
    public static BlockHitResult m_82342_(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        Entry first = null;
        for (AABB box : boxes) {
            Entry entry = enter(box.m_82338_(pos), from, to);
            if (entry != null && (first == null || entry.t < first.t)) first = entry;
        }
        return first == null ? null : new BlockHitResult(first.point, first.face, pos, false);
    }

    private record Entry(double t, Vec3 point, Direction face) {
    }

    /** The first crossing of one of the box's faces from outside, along the segment. */
    @Nullable
    private static Entry enter(AABB box, Vec3 from, Vec3 to) {
        Entry first = null;
        for (Direction face : Direction.values()) {
            Direction.Axis axis = face.m_122434_();
            boolean upper = face.m_122429_() + face.m_122430_() + face.m_122431_() > 0;
            double plane = upper ? box.m_82374_(axis) : box.m_82340_(axis);
            double start = from.m_82507_(axis);
            double step = to.m_82507_(axis) - start;
            // Only a segment moving into the face from its outer side enters through it.
            if (upper ? step >= 0 || start < plane : step <= 0 || start > plane) continue;
            double t = (plane - start) / step;
            // This stub accepts t of exactly 0 and exactly 1. Minecraft needs t above zero and
            // below the best so far, which starts at 1, so it skips a start lying on the face and
            // an end that just reaches it.
            if (t < 0 || t > 1 || first != null && t >= first.t) continue;
            Vec3 point = new Vec3(from.f_82479_ + (to.f_82479_ - from.f_82479_) * t,
                    from.f_82480_ + (to.f_82480_ - from.f_82480_) * t,
                    from.f_82481_ + (to.f_82481_ - from.f_82481_) * t);
            if (within(box, point, axis)) first = new Entry(t, point, face);
        }
        return first;
    }

    /** Whether the point lies on the box's face across the axis, edges included. */
    private static boolean within(AABB box, Vec3 point, Direction.Axis across) {
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (axis == across) continue;
            double at = point.m_82507_(axis);
            // Edges are matched exactly here; Minecraft allows 1.0E-7 of slack on each side of the
            // face, so a ray grazing an edge can miss here but hit in the game.
            if (at < box.m_82340_(axis) || at > box.m_82374_(axis)) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABB b && Double.compare(b.f_82288_, f_82288_) == 0
                && Double.compare(b.f_82289_, f_82289_) == 0 && Double.compare(b.f_82290_, f_82290_) == 0
                && Double.compare(b.f_82291_, f_82291_) == 0 && Double.compare(b.f_82292_, f_82292_) == 0
                && Double.compare(b.f_82293_, f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        long h = 1;
        for (double d : new double[] {f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_})
            h = 31 * h + Double.doubleToLongBits(d);
        return (int) (h ^ h >>> 32);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_
                + ", " + f_82293_ + "]";
    }
}
