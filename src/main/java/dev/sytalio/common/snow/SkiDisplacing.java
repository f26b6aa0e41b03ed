package dev.sytalio.common.snow;

import dev.sytalio.common.SkiData;
import dev.sytalio.common.Terrain;
import dev.sytalio.snow.SkiDisplacePlan;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Skiing over sloped snow pushes snow aside: eighths are taken off the stack under the feet
 * and put onto the column beside it. A configurable fraction is lost on the way. At the apex
 * of a turn on a suitable slope the snow is piled, packed, onto the outside column instead,
 * building moguls.
 */
public final class SkiDisplacing {
    /** Per-player sliding state between ticks. */
    private static final class Track { Vec3 last; double budget; int side = 1; int swung; boolean braking; }
    private static final Map<UUID, Track> TRACKS = new ConcurrentHashMap<>();
    private SkiDisplacing() {}

    public static void forget(UUID player) { TRACKS.remove(player); }

    private static final double TELEPORT = 10.0;

    /** Ticks with the configured toggle, loss fraction and mogul setting. */
    public static void tick(ServerPlayer player) {
        tick(player, SnowSettings.displaceSnow(), SnowSettings.lossPerMille(), SnowSettings.moguls());
    }

    /** Ticks with the given toggle and loss fraction, moguls on. */
    static void tick(ServerPlayer player, boolean on, int lossPerMille) {
        tick(player, on, lossPerMille, true);
    }

    /**
     * Displaces snow under a skier according to the distance slid since the last tick; the
     * accumulated budget decides how many eighths are moved.
     */
    static void tick(ServerPlayer player, boolean on, int lossPerMille, boolean moguls) {
        SkiData.Visual v = SkiData.visual(player);
        // Only a skier who has not crashed displaces snow; anyone else loses their track.
        if (!on || !SkiData.isSkiing(player) || v.crashed()) { TRACKS.remove(player.m_20148_()); return; }
        Track t = TRACKS.computeIfAbsent(player.m_20148_(), u -> new Track());
        Vec3 now = player.m_20182_();
        Vec3 last = t.last;
        t.last = now;
        // The first tick only records the position.
        if (last == null) return;
        double dx = now.f_82479_ - last.f_82479_, dz = now.f_82481_ - last.f_82481_;
        double dist = Math.hypot(dx, dz);
        // A jump of more than ten blocks is a teleport, not a slide; standing still does nothing.
        if (dist > TELEPORT || dist < 1e-4) return;
        if (!Terrain.supported(player) || !Terrain.onSlick(player)) return;
        // This is the Minecraft yaw of the motion: 0 along +z, 90 along -x.
        double slid = Math.toDegrees(Math.atan2(-dx, dz));
        double slip = SkiDisplacePlan.slip(slid, v.skiYaw());
        // Distance per tick times 20 ticks gives blocks per second. For example, 0.5 blocks in one
        // tick is 10 per second.
        t.budget += SkiDisplacePlan.budget(dist * 20.0, slip, v.braking(), v.gear());
        int want = SkiDisplacePlan.takes(t.budget);
        if (want == 0) return;
        ServerLevel level = player.m_284548_();
        // The small lift keeps feet resting at a whole y from rounding into the block below.
        BlockPos foot = BlockPos.m_274561_(now.f_82479_, now.f_82480_ + 0.01, now.f_82481_);
        SnowStacks.Stack under = SnowStacks.near(level, foot.m_123341_(), foot.m_123343_(), foot.m_123342_());
        if (under == null) return;
        SkiDisplacePlan.Kind kind = SkiDisplacePlan.kind(dist * 20.0, slip, v.braking());
        // A glide alternates sides each move; otherwise the side follows the slip.
        int side = kind == SkiDisplacePlan.Kind.GLIDE ? (t.side = -t.side) : SkiDisplacePlan.swingSide(slip);
        if (side == 0) side = t.side = -t.side;
        boolean carving = kind != SkiDisplacePlan.Kind.GLIDE;
        // The apex of a turn is judged against the last non-zero swing and the start of a stop.
        int swing = SkiDisplacePlan.swingSide(slip);
        // This is true only on the first braking tick, because t.braking is updated only
        // afterwards.
        boolean stopBegins = kind == SkiDisplacePlan.Kind.BRAKE && !t.braking;
        boolean apex = carving && SkiDisplacePlan.isApex(t.swung, swing, stopBegins);
        int outside = SkiDisplacePlan.outside(t.swung, swing, stopBegins);
        // Straight ticks keep the last real swing, so an apex is still found after them.
        if (swing != 0) t.swung = swing;
        t.braking = kind == SkiDisplacePlan.Kind.BRAKE;
        // At an apex on a fitting slope the snow builds a mogul on the outside.
        boolean mogul = false;
        if (moguls && apex && outside != 0) {
            double[] grad = gradient(level, foot.m_123341_(), foot.m_123343_(), under);
            mogul = SkiDisplacePlan.isMogulSlope(grad[0], grad[1], under.eighths());
        }
        // Try the chosen side, then the other one; a mogul only tries the outside.
        int given = 0;
        for (int attempt = 0; attempt < (mogul ? 1 : 2) && given == 0; attempt++) {
            int s = mogul ? outside : (attempt == 0 ? side : -side);
            int[] dir = SkiDisplacePlan.beside(slid, s);
            int lost = 0;
            // Each wanted eighth is lost on its own with chance lossPerMille/1000, so 0 never
            // loses one and 1000 always does. The roll is repeated when the second side is tried.
            for (int i = 0; i < want; i++) if (player.m_217043_().m_188503_(1000) < lossPerMille) lost++;
            given = shift(player, under.top(), dir[0], dir[1], carving, want, lost, mogul);
        }
        if (given > 0) {
            // Lost eighths are paid for too, since given counts everything taken.
            t.budget -= given;
            // Braking throws up particles.
            if (kind == SkiDisplacePlan.Kind.BRAKE) {
                level.m_8767_(ParticleTypes.f_175821_, now.f_82479_, now.f_82480_ + 0.15, now.f_82481_, 10, 0.3, 0.1, 0.3, 0.06);
            }
        } else {
            // Nothing was movable: cap the budget so it does not pile up.
            t.budget = Math.min(t.budget, 1.0);
        }
    }

    /** Moves snow beside the stack without building a mogul; returns the eighths taken, 0 when refused. */
    static int shift(ServerPlayer player, BlockPos tipTop, int tx, int tz, boolean carving, int want, int lost) {
        return shift(player, tipTop, tx, tz, carving, want, lost, false);
    }

    /**
     * Moves up to {@code want} eighths from the stack at {@code tipTop} to the column offset by
     * {@code tx}, {@code tz}, of which {@code lost} do not arrive. Returns the eighths taken,
     * 0 when the move is refused.
     */
    static int shift(ServerPlayer player, BlockPos tipTop, int tx, int tz, boolean carving, int want, int lost, boolean mogul) {
        ServerLevel level = player.m_284548_();
        SnowStacks.Stack source = SnowStacks.at(level, tipTop);
        BlockPos srcTop = source.top();
        BlockState srcState = level.m_8055_(srcTop);
        if (source.eighths() < 2 || !srcState.m_60713_(SnowRegistry.SLOPED.get())) return 0;
        if (SnowStacks.covered(level, source)) return 0;
        if (SnowStacks.occupied(level, source)) return 0;
        if (!SnowEdit.mayChange(player, source, ItemStack.f_41583_)) return 0;
        // At least one eighth always stays behind. For example, a stack of 3 asked for 5 gives 2.
        int take = Math.min(want, source.eighths() - 1);
        // A glide only moves loose powder.
        if (!carving) take = Math.min(take, srcState.m_61143_(SlopeSnowBlock.POWDER));
        if (take <= 0) return 0;
        SnowStacks.Stack dest = SnowStacks.spot(level, srcTop.m_123341_() + tx, srcTop.m_123343_() + tz, srcTop.m_123342_());
        if (dest == null) return 0;
        // Outside a mogul, snow never moves onto a stack holding more eighths than the source.
        if (mogul ? !SkiDisplacePlan.mayMound(source.eighths(), dest.eighths()) : dest.eighths() > source.eighths()) return 0;
        // Covering and occupancy matter only for a destination that already has snow.
        if (dest.eighths() > 0 && (SnowStacks.covered(level, dest) || SnowStacks.occupied(level, dest))) return 0;
        if (!SnowEdit.mayChange(player, dest, ItemStack.f_41583_)) return 0;
        // Take less when the destination has no room for everything that arrives.
        int arrive = take - Math.min(lost, take);
        // When the allowed room cannot hold everything that arrives, take shrinks by the excess
        // while the lost eighths stay lost. For example, take 4 and lost 1 give arrive 3; with
        // room for 1, take becomes 2 and arrive becomes 1.
        int allowRoom = SnowEdit.allowed(player, dest, SnowStacks.room(level, dest), ItemStack.f_41583_) - dest.eighths();
        if (arrive > allowRoom) {
            take = Math.max(0, allowRoom + take - arrive);
            arrive = Math.min(arrive, allowRoom);
            if (take <= 0) return 0;
        }
        // The block the arriving snow goes into must be free air or snow.
        BlockPos destTopBefore = dest.eighths() % 8 == 0 ? dest.bottom().m_6630_(dest.blocks()) : dest.top();
        BlockState destAtTop = level.m_8055_(destTopBefore);
        if (arrive > 0 && (dest.eighths() % 8 == 0 ? !destAtTop.m_60795_()
                : !destAtTop.m_60713_(SnowRegistry.SLOPED.get()) && !destAtTop.m_60713_(Blocks.f_50125_))) return 0;
        SnowEdit edit = new SnowEdit(level, srcTop, 1);
        takeOff(level, edit, source, take);
        if (arrive > 0) putOn(level, edit, dest, arrive, mogul);
        edit.slopeThinSnow(source);
        edit.slopeThinSnow(dest);
        // A refused edit reports 0, so the caller tries the other side or caps the budget.
        return edit.finish(player) ? take : 0;
    }

    /**
     * The ground slope under a column along x and z: the central difference of the stack
     * heights on either side, falling back to this column's height where there is no stack.
     */
    static double[] gradient(ServerLevel level, int x, int z, SnowStacks.Stack at) {
        double here = height(at);
        double[] g = new double[2];
        int y = at.top().m_123342_();
        for (int axis = 0; axis < 2; axis++) {
            SnowStacks.Stack up = SnowStacks.near(level, x + (axis == 0 ? 1 : 0), z + (axis == 1 ? 1 : 0), y);
            SnowStacks.Stack down = SnowStacks.near(level, x - (axis == 0 ? 1 : 0), z - (axis == 1 ? 1 : 0), y);
            double hi = up == null ? here : height(up);
            double lo = down == null ? here : height(down);
            // The difference spans two blocks, hence the halving. For example, 65.5 and 64.5 give
            // 0.5 per block.
            g[axis] = (hi - lo) / 2.0;
        }
        return g;
    }

    private static double height(SnowStacks.Stack s) {
        // For example, a bottom at 64 holding 12 eighths gives 65.5.
        return s.bottom().m_123342_() + s.eighths() / 8.0;
    }

    /** Removes {@code take} eighths from the top of the stack, reducing the powder with them. */
    private static void takeOff(ServerLevel level, SnowEdit edit, SnowStacks.Stack src, int take) {
        int keep = src.eighths() - take;
        for (int i = src.blocks() - 1; i >= 0; i--) {
            BlockPos p = src.bottom().m_6630_(i);
            BlockState s = level.m_8055_(p);
            int block = SnowStacks.eighths(s);
            // This block keeps whatever part of keep reaches it, clamped to 0..8. For example, 20
            // eighths less 6 leaves 14: block 1 keeps 6 and block 0 keeps 8. Blocks that keep all
            // they hold are left untouched.
            int kept = Math.max(0, Math.min(8, keep - 8 * i));
            if (kept == 0) {
                edit.set(p, Blocks.f_50016_.m_49966_());
            } else if (kept < block) {
                // Powder drops by the eighths removed from this block, but never below zero.
                int powder = SnowWorld.isSnow(s) ? Math.max(0, s.m_61143_(SlopeSnowBlock.POWDER) - (block - kept)) : 0;
                edit.set(p, SlopeSnowBlock.of(kept, powder, SnowWorld.isSnow(s) && s.m_61143_(SlopeSnowBlock.PACKED)));
            }
        }
    }

    /**
     * Adds {@code arrive} eighths on top of the stack. Ordinary snow arrives as powder; on a
     * mogul the grown blocks are packed and hold no powder.
     */
    private static void putOn(ServerLevel level, SnowEdit edit, SnowStacks.Stack dest, int arrive, boolean mogul) {
        int total = dest.eighths() + arrive;
        boolean packed = false;
        for (int i = 0; i * 8 < total; i++) {
            BlockPos p = dest.bottom().m_6630_(i);
            BlockState s = level.m_8055_(p);
            int before = Math.max(0, Math.min(8, dest.eighths() - 8 * i));
            int after = Math.min(8, total - 8 * i);
            boolean snow = SnowWorld.isSnow(s);
            // Packedness carries up from the last existing snow block of the stack.
            if (before > 0) packed = snow ? s.m_61143_(SlopeSnowBlock.PACKED) : packed;
            if (after > before) {
                if (mogul) {
                    edit.set(p, SlopeSnowBlock.of(after, 0, true));
                    continue;
                }
                // Arriving eighths count as powder on top of what the block already held. For
                // example, 3 eighths with 1 powder plus 4 arriving gives 7 eighths with 5 powder.
                int powder = (snow ? s.m_61143_(SlopeSnowBlock.POWDER) : 0) + (after - before);
                // A newly started block takes its packedness from the block below.
                edit.set(p, SlopeSnowBlock.of(after, powder, before > 0 ? packed : lowerPacked(level, p)));
            }
        }
    }

    /** Whether the block below is packed snow. */
    private static boolean lowerPacked(ServerLevel level, BlockPos p) {
        BlockState below = level.m_8055_(p.m_7495_());
        return SnowWorld.isSnow(below) && below.m_61143_(SlopeSnowBlock.PACKED);
    }
}
