package dev.sytalio.common.lift;

import com.mojang.logging.LogUtils;

import dev.sytalio.lift.BoardingQueue;
import dev.sytalio.lift.Way;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The lift data of a level: its {@link LiftLine}s, who placed each lift part, and who is seated where.
 * Persisted in the level's saved data.
 */
public final class LiftData extends SavedData {

    private static final String NAME = "sytalio_lifts";

    /**
     * Insertion order is kept here, and it drives the numbering in LiftControls.number and the
     * tie-breaking in choose.
     */
    private final Map<UUID, LiftLine> lines = new LinkedHashMap<>();
    private final Map<BlockPos, UUID> owners = new HashMap<>();

    public record Carriage(UUID line, int carrier) { }

    /**
     * A seat: the line, carrier and seat a rider holds, the way they ride, their end travel, and whether the
     * rider is a player. Only player seats are saved.
     */
    public record Seat(UUID line, int carrier, int seat, Way way, double endTravel, boolean player) { }

    /** Who is seated, by rider. */
    private final Map<UUID, Seat> riders = new LinkedHashMap<>();

    /** The chair entity of each carriage. */
    private final Map<Carriage, ChairEntity> chairs = new HashMap<>();
    /** Who waits at which end of which line; forgotten with the line. */
    private final Map<Spot, BoardingQueue> queues = new HashMap<>();
    /** Each line's tick count; forgotten with the line. */
    private final Map<UUID, Long> ticks = new HashMap<>();
    private record Spot(UUID line, Way way) { }

    /** Crouch counts, by rider. */
    private final Map<UUID, Integer> crouched = new HashMap<>();

    public Map<UUID, Seat> riders() {
        return riders;
    }

    Map<Carriage, ChairEntity> chairs() {
        return chairs;
    }

    BoardingQueue queue(UUID line, Way way) {
        // Asking creates an empty queue, which stays until forgetLine drops it.
        return queues.computeIfAbsent(new Spot(line, way), spot -> new BoardingQueue());
    }

    long countTick(UUID line) {
        // The first call for a line returns 1.
        return ticks.merge(line, 1L, Long::sum); // counts from 1
    }

    Map<UUID, Integer> crouched() {
        return crouched;
    }

    /**
     * Only queues and tick counts are dropped here; riders, chairs, crouch counts and owners are
     * left as they are.
     */
    void forgetLine(UUID line) {
        queues.keySet().removeIf(spot -> spot.line().equals(line));
        ticks.remove(line);
    }

    /** The lift data of this level, loaded or created on first use. */
    public static LiftData of(ServerLevel level) {
        return level.m_8895_().m_164861_(LiftData::load, LiftData::new, NAME);
    }

    public Map<UUID, LiftLine> lines() {
        return lines;
    }

    /** The positions of the parts that have an owner. */
    List<BlockPos> ownedParts() {
        // This is a snapshot, so later owner changes do not show in it.
        return List.copyOf(owners.keySet());
    }

    public Optional<UUID> owner(BlockPos pos) {
        return Optional.ofNullable(owners.get(pos));
    }

    public void setOwner(BlockPos pos, UUID player) {
        owners.put(pos.m_7949_(), player);
        m_77762_();
    }

    public void forgetOwner(BlockPos pos) {
        // The data is marked only when an entry was actually removed.
        if (owners.remove(pos) != null) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag saved = new ListTag();
        lines.values().forEach(line -> saved.add(line.save()));
        tag.m_128365_("Lines", saved);
        ListTag placed = new ListTag();
        owners.forEach((pos, owner) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", pos.m_121878_());
            entry.m_128362_("Owner", owner);
            placed.add(entry);
        });
        tag.m_128365_("Owners", placed);
        ListTag seated = new ListTag();
        riders.forEach((rider, seat) -> {
            // Non-player seats are not saved, so every seat read back by load has player set to
            // true.
            if (!seat.player()) return; // only player seats are saved
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", rider);
            entry.m_128362_("Line", seat.line());
            entry.m_128405_("Carrier", seat.carrier());
            entry.m_128405_("Seat", seat.seat());
            entry.m_128359_("Way", seat.way().name());
            entry.m_128347_("End", seat.endTravel());
            seated.add(entry);
        });
        tag.m_128365_("Riders", seated);
        return tag;
    }

    public static LiftData load(CompoundTag tag) {
        LiftData data = new LiftData();
        for (Tag entry : tag.m_128437_("Lines", 10)) {
            try {
                LiftLine line = LiftLine.load((CompoundTag) entry);
                data.lines.put(line.id(), line);
            } catch (RuntimeException e) {
                skipped("lift", entry, e); // a bad entry is skipped alone, its neighbours still load
            }
        }
        for (Tag entry : tag.m_128437_("Owners", 10)) {
            try {
                CompoundTag placed = (CompoundTag) entry;
                data.owners.put(BlockPos.m_122022_(placed.m_128454_("Pos")), placed.m_128342_("Owner"));
            } catch (RuntimeException e) {
                skipped("owner", entry, e);
            }
        }
        for (Tag entry : tag.m_128437_("Riders", 10)) {
            try {
                CompoundTag seated = (CompoundTag) entry;
                // A Way name that does not match throws, and that rider alone is skipped.
                data.riders.put(seated.m_128342_("Id"), new Seat(seated.m_128342_("Line"),
                    seated.m_128451_("Carrier"), seated.m_128451_("Seat"),
                    Way.valueOf(seated.m_128461_("Way")), seated.m_128459_("End"), true));
            } catch (RuntimeException e) {
                skipped("rider", entry, e);
            }
        }
        // Chairs, queues, tick counts and crouch counts always start empty after a load.
        return data;
    }

    /** Logs a saved record that cannot be read and is skipped. */
    private static void skipped(String what, Tag entry, RuntimeException cause) {
        LogUtils.getLogger()
            .error("Skipping a saved {} that cannot be read: {}", what, entry, cause);
    }
}
