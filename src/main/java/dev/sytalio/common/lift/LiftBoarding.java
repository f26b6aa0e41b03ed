package dev.sytalio.common.lift;

import dev.sytalio.common.Permissions;
import dev.sytalio.common.SkiData;
import dev.sytalio.common.snow.SnowStacks;
import dev.sytalio.lift.BoardingQueue;
import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.Carriers;
import dev.sytalio.lift.LiftClock;
import dev.sytalio.lift.LiftPath;
import dev.sytalio.lift.Point;
import dev.sytalio.lift.Way;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Everything about riders: seating them in chairs, moving the chairs along the cable, deciding
 * whether riders are still riding, and putting them back on their feet when they are not.
 *
 * <p>Which carrier and seat somebody holds is recorded in {@link LiftData}; the
 * {@link ChairEntity} only carries the rider along the cable path.
 */
public final class LiftBoarding {

    /** How far, sideways, a rider may be and still step on. */
    private static final double CATCH_RADIUS = 1.5;
    /** How far below the station a rider may be. */
    private static final double CATCH_BELOW = 0.5;
    /** How far above the station a rider may be. */
    private static final double CATCH_ABOVE = 2.0;
    /** How far aside of the unload point a rider is set back down. */
    private static final double DISMOUNT_SIDE = 2.5;
    /** How far along from the unload point a rider is set down. */
    private static final double DISMOUNT_DEPTH = 1.0;
    /** Crouching this many ticks on a stopped lift grants a dismount. */
    private static final int CROUCH_DISMOUNT_TICKS = 20;
    /** How often a stopped rider is told to get off, in ticks. */
    private static final int STOP_REMINDER_TICKS = 40;
    /** How close a rider must still be to a removed chair to be set down rather than forgotten. */
    private static final double ALIGNED_RANGE = 4.0;

    private LiftBoarding() {}

    /**
     * Seat a rider in a carrier.
     *
     * @return false if the carrier was full, the player may not ride, or seating failed.
     */
    public static boolean seat(ServerLevel level, LiftLine line, int carrierIndex, Entity rider,
            Way boardingEnd) {
        // Seat indexes are taken only from riders who are really sitting, so stale records do not
        // fill a carrier.
        int seat = freeSeat(level, line, carrierIndex);
        if (seat < 0) {
            return false;
        }
        if (rider instanceof ServerPlayer p
                && !Permissions.allowed(p, Permissions.LIFT_RIDE)) {
            return false;
        }
        LiftPath path = line.path();
        // Distance the carrier still has to cover before it reaches the unload point for this
        // boarding end. Example: path length 100, unload at 10, carrier at 90 gives 10 - 90 = -80.
        double mountDistance = path.unloadDistance(boardingEnd) - distance(line, carrierIndex);
        // Java's % keeps the sign of the dividend, so the length is added and % applied again to
        // land in [0, length). Example: (-80 % 100 + 100) % 100 = 20, and 30 stays 30.
        mountDistance = ((mountDistance % path.length()) + path.length()) % path.length();
        // The ride ends once the clock's travel reaches today's travel plus that distance;
        // checkRiders compares against this value.
        LiftData.Seat record = new LiftData.Seat(line.id(), carrierIndex, seat, boardingEnd,
                line.clock.travel() + mountDistance, rider instanceof ServerPlayer);
        return sit(level, line, rider, record);
    }

    /**
     * Step off a chair of your own accord, wherever you happen to be on the cable.
     *
     * <p>Nothing happens unless the player really is sitting in the chair their record names.
     */
    public static void leave(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        LiftData.Seat seat = LiftData.of(level).riders().get(player.m_20148_());
        LiftLine line = seat == null ? null : LiftData.of(level).lines().get(seat.line());
        // The record is left as it is: the next rider check finds the player off the chair and
        // drops it.
        if (line == null || !onSeat(player, seat)) {
            return;
        }
        // Worked out from where the player sits, before they leave the chair.
        Vec3 ground = below(level, line, player);
        player.m_8127_();
        player.m_6027_(ground.f_82479_, ground.f_82480_, ground.f_82481_);
        player.m_183634_();
    }

    /**
     * Put a returning rider back in their seat, or set them down: below them if their line is
     * gone, at their landing if their ride is over, and near the nearer end if their seat is
     * taken or cannot be restored.
     */
    public static void rejoin(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        LiftData data = LiftData.of(level);
        LiftData.Seat seat = data.riders().get(player.m_20148_());
        if (seat == null) {
            return;
        }
        LiftLine line = data.lines().get(seat.line());
        if (line == null) {
            // The lift no longer exists, so there is no chair to go back to. Clearing the record
            // and putting them on their feet is the only way out.
            release(level, player, below(level, null, player));
        } else if (line.clock.travel() >= seat.endTravel()) {
            // The clock passed the end of their ride while they were away, so they are set down
            // where that ride would have ended.
            release(level, player, landing(level, line, seat.way(), player));
        } else {
            // Only seated riders count, so the returning player's own record, with nobody in the
            // chair, does not mark the seat as taken.
            boolean taken = aboard(level, line).stream()
                    .anyMatch(s -> s.carrier() == seat.carrier() && s.seat() == seat.seat());
            if (taken || !sit(level, line, player, seat)) {
                release(level, player, landing(level, line, nearerEnd(line, player), player));
            }
        }
        player.m_183634_();
    }

    /** Seat a rider in their carrier's chair, spawning the chair if it is missing. */
    private static boolean sit(ServerLevel level, LiftLine line, Entity rider, LiftData.Seat seat) {
        LiftData data = LiftData.of(level);
        int carrierIndex = seat.carrier();
        LiftData.Carriage carriage = new LiftData.Carriage(line.id(), carrierIndex);
        ChairEntity chair = data.chairs().get(carriage);
        boolean fresh = false;
        if (chair == null || chair.m_213877_()) {
            chair = LiftRegistry.CHAIR.get().m_20615_(level);
            fresh = true;
        }
        if (chair == null) {
            return false;
        }
        // Built from the records before this rider is written, so the rider's own entry is added
        // here. Keys are entity ids as strings, values seat indexes.
        CompoundTag seats = seats(data, level, line, carrierIndex);
        seats.m_128405_(Integer.toString(rider.m_19879_()), seat.seat());
        chair.describe(line.id(), carrierIndex, line.carrier(), seats);
        // Placed before it is added to the level, so a new chair starts at its carrier's grip
        // point.
        place(chair, grip(line, carrierIndex), line.carrier());
        // Only a new chair is added to the level; an existing one is reused.
        if (fresh && !level.m_7967_(chair)) {
            return false;
        }
        // Recorded before mounting; if mounting fails the chair stays empty and moveChairs
        // discards it on a later tick.
        data.chairs().put(carriage, chair);
        if (!rider.m_7998_(chair, true)) {
            return false;
        }
        // The record is written only once the rider is actually in the chair.
        data.riders().put(rider.m_20148_(), seat);
        data.m_77762_();
        // Placed again so the rider who just mounted is positioned along with everyone else in it.
        place(chair, grip(line, carrierIndex), line.carrier());
        return true;
    }

    /** Put a chair on the path and position everyone sat in it. */
    private static void place(ChairEntity chair, LiftPath.Spot spot, Carrier carrier) {
        chair.place(spot, carrier, 0.0);
        for (Entity rider : chair.m_20197_()) {
            chair.m_7332_(rider);
        }
    }

    /** Check this line's riders, move its chairs, and board whoever is waiting. */
    public static void tick(ServerLevel level, LiftLine line, double travelBefore) {
        LiftData data = LiftData.of(level);
        // Finished rides are let off before chairs move, and boarding runs last, so a chair
        // spawned for a new rider is placed by sit and not checked by moveChairs until the next
        // tick.
        checkRiders(level, data, line);
        moveChairs(level, data, line);
        board(level, data, line, travelBefore);
    }

    /**
     * Riders are let off once their length of cable is used up. On a lift that is stopped and
     * staying stopped they are reminded to get off, and may do so by crouching.
     */
    private static void checkRiders(ServerLevel level, LiftData data, LiftLine line) {
        // Held means stopped now and with a target speed of zero, so not just slowing through
        // zero.
        boolean held = line.clock.speed() == 0.0
                && LiftClock.target(line.on, line.stopped, line.powered, line.setting) == 0.0;
        // Copied because release and forget remove entries while the loop runs.
        for (Map.Entry<UUID, LiftData.Seat> entry : List.copyOf(data.riders().entrySet())) {
            LiftData.Seat seat = entry.getValue();
            if (!seat.line().equals(line.id())) {
                continue;
            }
            Entity rider = find(level, entry.getKey(), seat);
            if (rider == null) {
                // A logged-out player keeps their record until they come back.
                if (!seat.player()) {
                    forget(data, entry.getKey());
                }
                continue;
            }
            if (held
                    && rider instanceof ServerPlayer p
                    && level.m_46467_() % STOP_REMINDER_TICKS == 0L) {
                p.m_5661_(Component.m_237115_("message.sytalio.lift.stopped_get_off"), true);
            }
            if (!onSeat(rider, seat)) {
                // Off their chair: set them down if the chair was removed while they stayed
                // near it, otherwise just drop the record.
                if (lostChair(level, data, rider, seat)) {
                    release(level, rider, below(level, line, rider));
                    continue;
                }
                forget(data, entry.getKey());
                continue;
            }
            // Ending the ride takes priority over crouching.
            if (line.clock.travel() >= seat.endTravel()) {
                release(level, rider, landing(level, line, seat.way(), rider));
            } else if (held && rider.m_6144_()) {
                // Counts ticks spent crouching on a held lift; release clears the count through
                // forget, and any tick without crouching, or once the lift moves, resets it.
                if (data.crouched().merge(entry.getKey(), 1, Integer::sum)
                        >= CROUCH_DISMOUNT_TICKS) {
                    release(level, rider, below(level, line, rider));
                }
            } else {
                data.crouched().remove(entry.getKey());
            }
        }
    }

    /**
     * Whether the rider's recorded chair has been removed while the rider, still alive and in
     * this level, stayed close to it.
     */
    private static boolean lostChair(ServerLevel level, LiftData data, Entity rider,
            LiftData.Seat seat) {
        ChairEntity chair = data.chairs().get(
                new LiftData.Carriage(seat.line(), seat.carrier()));
        // The range is squared to compare with a squared distance: 4.0 gives 16.0.
        return chair != null && chair.m_213877_()
                && rider.m_6084_() && rider.m_9236_() == level
                && rider.m_20280_(chair) < ALIGNED_RANGE * ALIGNED_RANGE;
    }

    /** Move occupied chairs along their carriers and discard empty ones. */
    private static void moveChairs(ServerLevel level, LiftData data, LiftLine line) {
        for (Map.Entry<LiftData.Carriage, ChairEntity> entry :
                List.copyOf(data.chairs().entrySet())) {
            if (!entry.getKey().line().equals(line.id())) {
                continue;
            }
            ChairEntity chair = entry.getValue();
            // Chairs already removed, or with nobody in them, are dropped from the map here.
            if (chair.m_213877_() || chair.m_20197_().isEmpty()) {
                // Nobody in it: despawn. A new one is made when somebody boards.
                chair.m_146870_();
                data.chairs().remove(entry.getKey());
                continue;
            }
            LiftPath.Spot spot = grip(line, entry.getKey().carrier());
            // Chairs with no player aboard are not moved into unloaded positions; their riders are
            // set down and the empty chair is discarded on the next tick.
            if (chair.m_20197_().stream().noneMatch(p -> p instanceof ServerPlayer)
                    && !level.m_143340_(BlockPos.m_274561_(spot.point().x(),
                            spot.point().y(), spot.point().z()))) {
                // The chair's position is not loaded and no player rides it: set its riders down.
                for (Entity offboarded : List.copyOf(chair.m_20197_())) {
                    release(level, offboarded, below(level, line, offboarded));
                }
                continue;
            }
            place(chair, spot, line.carrier());
        }
    }

    /**
     * Seat waiting riders in whatever carrier arrives at each loading point between the
     * previous travel and the current one.
     */
    private static void board(ServerLevel level, LiftData data, LiftLine line,
            double travelBefore) {
        long tick = data.countTick(line.id());
        LiftPath path = line.path();
        int carrierCount = Carriers.count(path.length(), line.carrier().spacing());

        for (Way way : Way.values()) {
            BoardingQueue queue = data.queue(line.id(), way);
            double platform = path.loadDistance(way);
            Point moor = path.at(platform).point();
            // Height of the station this end boards from.
            double pad = line.supports()
                    .get(way == Way.UP ? 0 : line.supports().size() - 1).m_123342_();
            List<UUID> present = level.m_6907_().stream()
                    .filter(p -> waiting(p, moor, pad))
                    .map(Entity::m_20148_)
                    .toList();
            // The queue is refreshed every tick, even when no carrier arrives.
            queue.update(present, tick);

            // Empty unless a carrier passed the loading point between the previous travel and the
            // current one; at most one carrier boards per end per tick.
            OptionalInt arriving = Carriers.arriving(
                    travelBefore, line.clock.travel(), platform, carrierCount, path.length());
            if (arriving.isEmpty()) {
                continue;
            }
            int carrierIndex = arriving.getAsInt();

            // Can be zero when the carrier is full, in which case nobody is taken.
            int pulled = line.carrier().seats() - taken(level, line, carrierIndex);
            for (UUID playerId : queue.take(pulled, tick)) {
                // A queued player may have left the server since.
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(playerId);
                if (p != null) {
                    seat(level, line, carrierIndex, p, way);
                }
            }
        }
    }

    private static boolean waiting(ServerPlayer p, Point moor, double pad) {
        if (p.m_5833_() || !p.m_6084_() || p.m_20159_()) {
            return false;
        }
        // A crashed skier does not board.
        if (SkiData.visual(p).crashed()) {
            return false;
        }
        // A horizontal circle of radius 1.5 around the loading point, with a floor 0.5 below the
        // station height.
        if (Math.hypot(p.m_20185_() - moor.x(), p.m_20189_() - moor.z()) > CATCH_RADIUS
                || p.m_20186_() < pad - CATCH_BELOW) {
            return false;
        }
        // Height above the station is measured beneath any snow the player stands on.
        return p.m_20186_() - SnowStacks.depthUnder(p.m_9236_(), p.m_20182_())
                <= pad + CATCH_ABOVE;
    }

    /** Set a rider down at the given spot and forget their ride. */
    public static void release(ServerLevel level, Entity rider, Vec3 where) {
        // The record and crouch count go first, so no later check acts on this rider's ride.
        forget(LiftData.of(level), rider.m_20148_());
        rider.m_8127_();
        rider.m_20256_(Vec3.f_82478_);
        rider.m_6021_(where.f_82479_, where.f_82480_, where.f_82481_);
        rider.m_183634_();
    }

    /** Set everyone off a line, discard its chairs and forget the line's records. */
    public static void releaseAll(ServerLevel level, LiftLine line) {
        // Riders are set down before the chairs are discarded, while their positions still follow
        // the chairs.
        releaseWhere(level, line, seat -> true);
        LiftData data = LiftData.of(level);
        data.chairs().entrySet().removeIf(entry -> {
            if (!entry.getKey().line().equals(line.id())) {
                return false;
            }
            entry.getValue().m_146870_();
            return true;
        });
        data.forgetLine(line.id());
    }

    /** Set down every rider that is not a player, on every line. */
    public static void releaseNonPlayers(ServerLevel level) {
        for (LiftLine line : LiftData.of(level).lines().values()) {
            releaseWhere(level, line, seat -> !seat.player());
        }
    }

    private static void releaseWhere(ServerLevel level, LiftLine line,
            Predicate<LiftData.Seat> which) {
        LiftData data = LiftData.of(level);
        for (Map.Entry<UUID, LiftData.Seat> entry : List.copyOf(data.riders().entrySet())) {
            LiftData.Seat seat = entry.getValue();
            if (!seat.line().equals(line.id()) || !which.test(seat)) {
                continue;
            }
            Entity rider = find(level, entry.getKey(), seat);
            // Records of riders who cannot be found or are not seated are left for forgetLine or
            // later checks.
            if (rider != null && onSeat(rider, seat)) {
                release(level, rider, below(level, line, rider));
            }
        }
    }

    /** Where riders boarding at the given end are set down at the far station. */
    public static Vec3 unloadSpot(LiftLine line, Way boardingEnd) {
        double distance = line.path().unloadDistance(boardingEnd);
        LiftPath.Spot spot = line.path().at(distance);
        // Degrees to radians.
        double yaw = spot.yaw() * 0.017453292F;
        BlockPos station = line.supports().get(
                (boardingEnd == Way.UP ? line.supports().size() - 1 : 0));
        return new Vec3(
                spot.point().x() - Math.cos(yaw) * DISMOUNT_SIDE
                        - Math.sin(yaw) * DISMOUNT_DEPTH,
                station.m_123342_(),
                spot.point().z() - Math.sin(yaw) * DISMOUNT_SIDE
                        + Math.cos(yaw) * DISMOUNT_DEPTH);
    }

    /**
     * Where riders are let down at the end of the ride: near the unload spot, else near the
     * station, else above the unload spot.
     */
    private static Vec3 landing(ServerLevel level, LiftLine line, Way boardingEnd, Entity rider) {
        boolean clippedIn = isClippedIn(rider);
        Vec3 spot = unloadSpot(line, boardingEnd);
        Vec3 ground = Footing.landingNear(level, spot, clippedIn);
        if (ground == null) {
            BlockPos station = line.supports().get(
                    boardingEnd == Way.UP ? line.supports().size() - 1 : 0);
            ground = Footing.landingNear(level, Vec3.m_82539_(station), clippedIn);
        }
        return ground != null ? ground : Footing.above(level, spot, clippedIn);
    }

    /** The ground under a rider, or failing that a landing at the nearer end of the line. */
    private static Vec3 below(ServerLevel level, @Nullable LiftLine line, Entity rider) {
        boolean clippedIn = isClippedIn(rider);
        Vec3 ground = Footing.below(level, rider.m_20182_(), clippedIn);
        if (ground != null) {
            return ground;
        }
        // With no line the rider is put above where they are.
        return line != null
                ? landing(level, line, nearerEnd(line, rider), rider)
                : Footing.above(level, rider.m_20182_(), clippedIn);
    }

    /** The end whose unload spot is nearer the rider. */
    private static Way nearerEnd(LiftLine line, Entity rider) {
        // Returns a boarding end, not a station: DOWN means the landing at the first support.
        // Equal distances give UP.
        return rider.m_20182_().m_82557_(unloadSpot(line, Way.DOWN))
                < rider.m_20182_().m_82557_(unloadSpot(line, Way.UP))
                ? Way.DOWN : Way.UP;
    }

    private static boolean isClippedIn(Entity rider) {
        return rider instanceof Player p && SkiData.isClipped(p);
    }

    @Nullable
    private static Entity find(ServerLevel level, UUID id, LiftData.Seat seat) {
        // Players are looked up server-wide, other entities only in this level.
        if (seat.player()) {
            return level.m_7654_().m_6846_().m_11259_(id);
        }
        return level.m_8791_(id);
    }

    /** Is the rider actually sitting in the chair the record says they are? */
    private static boolean onSeat(Entity rider, LiftData.Seat seat) {
        // Only line and carrier are checked, not the seat index.
        return rider.m_20202_() instanceof ChairEntity chair
                && seat.line().equals(chair.line())
                && chair.carrier() == seat.carrier();
    }

    public static void forget(ServerLevel level, UUID riderId) {
        forget(LiftData.of(level), riderId);
    }

    private static void forget(LiftData data, UUID riderId) {
        data.crouched().remove(riderId);
        // Marked dirty only when a record actually went away.
        if (data.riders().remove(riderId) != null) {
            data.m_77762_();
        }
    }

    // === Derived occupancy =======================================================

    private static List<LiftData.Seat> aboard(ServerLevel level, LiftLine line) {
        return LiftData.of(level).riders().entrySet().stream()
                .filter(e -> {
                    LiftData.Seat seat = e.getValue();
                    if (!seat.line().equals(line.id())) {
                        return false;
                    }
                    Entity rider = find(level, e.getKey(), seat);
                    return rider != null && onSeat(rider, seat);
                })
                .map(Map.Entry::getValue)
                .toList();
    }

    static boolean anyoneAboard(ServerLevel level, LiftLine line) {
        return !aboard(level, line).isEmpty();
    }

    /**
     * End every ride on this line no later than the current travel, so the next check sets
     * each rider down at their landing.
     */
    static void endAbsentRides(ServerLevel level, LiftLine line) {
        LiftData data = LiftData.of(level);
        // Min keeps rides that are already due as they are.
        data.riders().replaceAll((id, seat) -> {
            if (!seat.line().equals(line.id())) {
                return seat;
            }
            return new LiftData.Seat(seat.line(), seat.carrier(), seat.seat(), seat.way(),
                    Math.min(seat.endTravel(), line.clock.travel()), seat.player());
        });
        data.m_77762_();
    }

    private static int taken(ServerLevel level, LiftLine line, int carrier) {
        return (int) aboard(level, line).stream().filter(s -> s.carrier() == carrier).count();
    }

    private static int freeSeat(ServerLevel level, LiftLine line, int carrier) {
        List<LiftData.Seat> aboard = aboard(level, line);
        // Lowest free index first; -1 when every seat is occupied.
        for (int seat = 0; seat < line.carrier().seats(); seat++) {
            final int s = seat;
            if (aboard.stream().noneMatch(r -> r.carrier() == carrier && r.seat() == s)) {
                return seat;
            }
        }
        return -1;
    }

    /** Everyone recorded in a carrier, by entity id to seat index. */
    private static CompoundTag seats(LiftData data, ServerLevel level, LiftLine line, int carrier) {
        CompoundTag out = new CompoundTag();
        data.riders().forEach((id, seat) -> {
            if (seat.line().equals(line.id()) && seat.carrier() == carrier) {
                // Riders whose entity cannot be found are left out of the tag.
                Entity e = find(level, id, seat);
                if (e != null) {
                    out.m_128405_(Integer.toString(e.m_19879_()), seat.seat());
                }
            }
        });
        return out;
    }

    private static double distance(LiftLine line, int carrier) {
        double length = line.path().length();
        // Carrier count comes from path length and spacing, as in board.
        return Carriers.distance(carrier, line.clock.travel(),
                Carriers.count(length, line.carrier().spacing()), length);
    }

    private static LiftPath.Spot grip(LiftLine line, int carrier) {
        return line.path().at(distance(line, carrier));
    }
}
