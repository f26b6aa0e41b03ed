package dev.sytalio.common.lift;

import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.LiftClock;
import dev.sytalio.lift.LiftPath;
import dev.sytalio.lift.LiftSpeed;
import dev.sytalio.lift.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A ski lift line: its supports and the rope height at each, its carrier, its builder and crew, and its
 * operating state.
 *
 * <p>The rope runs from support to support at {@code heights}'s heights, and the carrier follows that path
 * by its {@link LiftClock#travel() travel}.
 */
public final class LiftLine {

    private final UUID id;
    private final List<BlockPos> supports;
    /**
     * The heights list can change through setHeight, while the supports are a fixed copy.
     */
    private final List<Integer> heights; // the rope height above each support, same length as supports
    private final Carrier carrier; // the carrier type of this line
    private final UUID builder;
    private final Map<UUID, String> crew = new LinkedHashMap<>(); // operators besides the builder, with their names
    /**
     * The path is built lazily and reset to null whenever a height changes.
     */
    private LiftPath path;         // derived from supports + heights; rebuilt when a height changes

    /** The line's display name; empty when unnamed. */
    public String name = "";
    /** The operator's switch. */
    public boolean on;
    /** The stop button's latch, shared by all of the line's stop buttons. */
    public boolean stopped;
    /** Whether the line has power. */
    public boolean powered = true;
    public LiftSpeed setting = LiftSpeed.NORMAL;
    public LiftClock clock = LiftClock.REST;

    public LiftLine(UUID id, List<BlockPos> supports, List<Integer> heights, Carrier carrier, UUID builder) {
        this.id = id;
        // Later changes to the caller's list do not show here, and null supports are rejected.
        this.supports = List.copyOf(supports);
        this.heights = new ArrayList<>(heights);
        this.carrier = carrier;
        this.builder = builder;
    }

    public UUID id() {
        return id;
    }

    public List<BlockPos> supports() {
        return supports;
    }

    public List<Integer> heights() {
        // This returns the live list; a change made through it skips setHeight and leaves the
        // cached path as it was.
        return heights;
    }

    /** Changes the rope height at one support; the path is rebuilt on next use. */
    public void setHeight(int support, int height) {
        // A support index out of range throws before the path is reset.
        heights.set(support, height);
        path = null;
    }

    public Carrier carrier() {
        return carrier;
    }

    public UUID builder() {
        return builder;
    }

    /** The operators besides the builder, by uuid, with each one's name as it was at grant time (for display). */
    public Map<UUID, String> crew() {
        return crew;
    }

    /** The rope's points, one above each support. */
    public List<Point> points() {
        return points(supports, heights);
    }

    /** The rope's points: each support's block centre, raised by its height. */
    public static List<Point> points(List<BlockPos> supports, List<Integer> heights) {
        List<Point> points = new ArrayList<>(supports.size());
        for (int i = 0; i < supports.size(); i++) {
            BlockPos s = supports.get(i);
            // For example, a support at block (10, 64, -3) with height 5 gives the point (10.5,
            // 69, -2.5): x and z are centred on the block, and the height is added to the block's
            // own level.
            points.add(new Point(s.m_123341_() + 0.5, s.m_123342_() + heights.get(i), s.m_123343_() + 0.5));
        }
        return points;
    }

    public LiftPath path() {
        return path == null ? (path = LiftPath.of(points(), carrier.laneOffset())) : path;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128388_("Supports", supports.stream().mapToLong(BlockPos::m_121878_).toArray());
        tag.m_128385_("Heights", heights.stream().mapToInt(Integer::intValue).toArray());
        tag.m_128359_("Carrier", carrier.name());
        tag.m_128362_("Builder", builder);
        ListTag crewList = new ListTag();
        crew.forEach((member, memberName) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", member);
            entry.m_128359_("Name", memberName);
            crewList.add(entry);
        });
        tag.m_128365_("Crew", crewList);
        if (!name.isEmpty()) tag.m_128359_("Name", name); // absence reads back as the default
        tag.m_128379_("On", on);
        tag.m_128379_("Stopped", stopped);
        tag.m_128379_("Powered", powered);
        tag.m_128359_("Setting", setting.name());
        // Only the clock's travel and speed are saved; the path is rebuilt from supports and
        // heights after a load.
        tag.m_128347_("Travel", clock.travel());
        tag.m_128347_("Speed", clock.speed());
        return tag;
    }

    public static LiftLine load(CompoundTag tag) {
        List<BlockPos> supports = Arrays.stream(tag.m_128467_("Supports")).mapToObj(BlockPos::m_122022_).toList();
        // The number of heights read back is not checked against the number of supports.
        List<Integer> heights = Arrays.stream(tag.m_128465_("Heights")).boxed().toList();
        LiftLine line = new LiftLine(tag.m_128342_("Id"),
            supports, heights, Carrier.valueOf(tag.m_128461_("Carrier")), tag.m_128342_("Builder"));
        for (Tag member : tag.m_128437_("Crew", 10)) {
            CompoundTag entry = (CompoundTag) member;
            line.crew.put(entry.m_128342_("Id"), entry.m_128461_("Name"));
        }
        line.name = tag.m_128461_("Name"); // a missing name reads back empty
        line.on = tag.m_128471_("On");
        line.stopped = tag.m_128471_("Stopped");
        line.powered = tag.m_128471_("Powered");
        // An unknown Setting or Carrier name throws here, and LiftData.load then skips the whole
        // line.
        line.setting = LiftSpeed.valueOf(tag.m_128461_("Setting"));
        line.clock = new LiftClock(tag.m_128459_("Travel"), tag.m_128459_("Speed"));
        return line;
    }
}
