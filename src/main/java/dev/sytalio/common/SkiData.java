/*
 * Keeps each player's ski state in three places: a tag saved in the player's persisted data (gear,
 * design, goofy flag and stack id), in-memory server maps for the latest client pose and for a
 * knocked-down countdown, and a client-side map of visuals filled from sync packets. visual()
 * merges these into one Visual record, and packet() turns that record into a SkiSyncPacket. Every
 * save() clears the stored pose and broadcasts a fresh packet to tracking players and the player,
 * so clipOn, takeOff and knockDown all resync. knockDown records the crash before taking the board
 * off, so that broadcast already shows the crashed, gearless visual.
 */
package dev.sytalio.common;

import dev.sytalio.SytaLio;
import dev.sytalio.item.BoardItem;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.SkiPosePacket;
import dev.sytalio.net.SkiSyncPacket;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.Plant;
import dev.sytalio.ski.SkiRules;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class SkiData {

    public static final int MAX_DESIGN_LENGTH = 64;
    /**
     * Name of the sub-tag inside the persisted player data that holds the worn board; takeOff
     * works by removing it.
     */
    private static final String KEY = "sytalio";
    /**
     * Used both on the board stack's own tag and in the saved tag; matching UUIDs tie the worn
     * record to one particular stack.
     */
    private static final String STACK_ID = "SkiId";

    public record Visual(Gear gear, String design, boolean goofy, float skiYaw,
                         boolean braking, boolean crashed, boolean poles, Plant plant) {
        public static final Visual NONE = new Visual(Gear.NONE, "", false, 0f, false, false, false, Plant.NONE);
    }

    /**
     * Latest pose each clipped-in player sent, keyed by UUID; cleared on every save, so a newly
     * clipped board starts from the neutral default pose.
     */
    private static final Map<UUID, SkiPosePacket> SERVER_POSES = new ConcurrentHashMap<>();
    /**
     * Players knocked off their board, with the ticks left and the yaw to show while lying
     * crashed.
     */
    private static final Map<UUID, Down> DOWN = new ConcurrentHashMap<>();
    private record Down(int ticks, float yaw) {}

    /**
     * Keyed by entity id rather than UUID, because sync packets carry the entity id.
     */
    private static final Map<Integer, Visual> CLIENT_VISUALS = new ConcurrentHashMap<>();

    private SkiData() {
    }

    public static boolean isClipped(Player player) {
        return visual(player).gear() != Gear.NONE;
    }

    public static Visual visual(Player player) {
        // This branch reads the map that clientAccept fills; otherwise the visual is rebuilt from
        // the saved tag, and any gear name gearByName cannot match resolves to NONE.
        if (player.m_9236_().f_46443_) {
            return CLIENT_VISUALS.getOrDefault(player.m_19879_(), Visual.NONE);
        }
        CompoundTag tag = saved(player);
        Gear gear = gearByName(tag.m_128461_("Gear"));
        // With no gear, a pending Down entry still yields a crashed visual at its yaw, so viewers
        // see the fall for the whole countdown.
        if (gear == Gear.NONE) {
            Down down = DOWN.get(player.m_20148_());
            return down == null ? Visual.NONE
                    : new Visual(Gear.NONE, "", false, down.yaw(), false, true, false, Plant.NONE);
        }
        // Until the client sends a pose, a neutral one is used: no braking, crash or poles, no
        // plant and zero impact.
        SkiPosePacket pose = SERVER_POSES.getOrDefault(player.m_20148_(), new SkiPosePacket(player.m_146908_(), false, false, false, Plant.NONE, 0f));
        return new Visual(gear, tag.m_128461_("Design"), tag.m_128471_("Goofy"),
                pose.skiYaw(), pose.braking(), pose.crashed(), pose.poles(), pose.plant());
    }

    public static boolean holdsPoles(Player player) {
        return player.m_21205_().m_150930_(SytaLio.SKI_POLES.get());
    }

    public static boolean isSkiing(Player player) {
        return SkiRules.isActive(isClipped(player), player.m_20159_(), player.m_150110_().f_35935_,
                player.m_20069_() || player.m_20077_(), player.m_21255_(), player.m_5803_());
    }

    /** Clips the board on; returns false when the player is refused the skis permission. */
    public static boolean clipOn(ServerPlayer player, ItemStack stack) {
        if (Permissions.refuses(player, Permissions.SKIS)) return false;
        BoardItem item = (BoardItem) stack.m_41720_();
        CompoundTag stackTag = stack.m_41784_();
        // The id is assigned only once, on first clip-on; later clip-ons reuse it so wornStack
        // keeps finding the same stack.
        if (!stackTag.m_128403_(STACK_ID)) {
            stackTag.m_128362_(STACK_ID, UUID.randomUUID());
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Gear", item.gear().name());
        tag.m_128359_("Design", BoardItem.design(stack));
        tag.m_128379_("Goofy", BoardItem.goofy(stack));
        tag.m_128362_(STACK_ID, stackTag.m_128342_(STACK_ID));
        // Clipping on ends any knocked-down countdown, so the new visual is not shown as crashed.
        DOWN.remove(player.m_20148_());
        save(player, tag);
        return true;
    }

    static void knockDown(ServerPlayer player, float yaw) {
        // DOWN must be filled before takeOff, because the packet that takeOff's save broadcasts
        // reads it through visual().
        DOWN.put(player.m_20148_(), new Down(SkiRules.CRASH_TICKS, yaw));
        takeOff(player);
    }

    static void tickDown(ServerPlayer player) {
        Down down = DOWN.get(player.m_20148_());
        if (down == null) return;
        // Counts down by one per call; a count of 3 lasts three calls, and the third removes the
        // entry and sends the final, uncrashed packet.
        if (down.ticks() > 1) {
            DOWN.put(player.m_20148_(), new Down(down.ticks() - 1, down.yaw()));
        } else {
            DOWN.remove(player.m_20148_());
            SkiNetwork.sendToTrackingAndSelf(player, packet(player));
        }
    }

    public static void takeOff(ServerPlayer player) {
        save(player, null);
    }

    /** The worn board, looked up by its id on the cursor, in the skis slot or in the inventory; null if not found. */
    @Nullable
    public static ItemStack wornStack(ServerPlayer player) {
        CompoundTag tag = saved(player);
        if (!tag.m_128403_(STACK_ID)) return null;
        UUID id = tag.m_128342_(STACK_ID);
        // The first match wins, checked in order: cursor, then the skis slot, then each inventory
        // slot.
        if (isStack(player.f_36096_.m_142621_(), id)) return player.f_36096_.m_142621_();
        ItemStack inSlot = GearSlots.stack(player, GearSlots.SKIS);
        if (isStack(inSlot, id)) return inSlot;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (isStack(inventory.m_8020_(slot), id)) return inventory.m_8020_(slot);
        }
        return null;
    }

    public static boolean isWorn(ServerPlayer player, ItemStack stack) {
        CompoundTag tag = saved(player);
        return tag.m_128403_(STACK_ID) && isStack(stack, tag.m_128342_(STACK_ID));
    }

    private static boolean isStack(ItemStack stack, UUID id) {
        // Only a board stack that already has a tag carrying the same id matches.
        return stack.m_41720_() instanceof BoardItem
                && stack.m_41783_() != null
                && stack.m_41783_().m_128403_(STACK_ID)
                && stack.m_41783_().m_128342_(STACK_ID).equals(id);
    }

    private static CompoundTag saved(Player player) {
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(KEY);
    }

    private static void save(ServerPlayer player, @Nullable CompoundTag tag) {
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        if (tag == null) {
            persisted.m_128473_(KEY);
        } else {
            persisted.m_128365_(KEY, tag);
        }
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        // Dropping the pose makes visual() fall back to the neutral pose until the client sends
        // another.
        SERVER_POSES.remove(player.m_20148_());
        SkiNetwork.sendToTrackingAndSelf(player, packet(player));
    }

    /** Stores a pose sent by the client; returns false if the player is not clipped in or the yaw is not finite. */
    public static boolean acceptPose(ServerPlayer player, SkiPosePacket pose) {
        // Rejecting a non-finite yaw keeps NaN and infinity out of the shared pose map and out of
        // every packet built from it.
        if (!isClipped(player) || !Float.isFinite(pose.skiYaw())) return false;
        SkiPosePacket before = SERVER_POSES.put(player.m_20148_(), pose);
        // Only the change into a crashed pose counts, including a first pose that is already
        // crashed, so a run of crashed poses releases and damages once.
        boolean crashEdge = pose.crashed() && (before == null || !before.crashed());
        if (crashEdge && !player.m_7500_()) {
            CrashRelease.release(player, pose.skiYaw());

            // The damage comes from the reported impact; a result of zero or less causes no hurt
            // call.
            float damage = SkiRules.crashDamage(pose.impact());
            if (damage > 0f) {
                player.m_6469_(player.m_269291_().m_269515_(), damage);
            }
        }
        return true;
    }

    public static SkiSyncPacket packet(ServerPlayer player) {
        Visual v = visual(player);
        return new SkiSyncPacket(player.m_19879_(), v.gear(), v.design(), v.goofy(),
                v.skiYaw(), v.braking(), v.crashed(), v.poles(), v.plant());
    }

    /**
     * Clears both server maps for this UUID but leaves the saved gear tag in place.
     */
    static void forgetPose(UUID player) {
        SERVER_POSES.remove(player);
        DOWN.remove(player);
    }

    public static void clientAccept(SkiSyncPacket msg) {
        CLIENT_VISUALS.put(msg.entityId(), new Visual(msg.gear(), msg.design(), msg.goofy(),
                msg.skiYaw(), msg.braking(), msg.crashed(), msg.poles(), msg.plant()));
    }

    public static void clientSetPose(Player player, SkiPosePacket pose) {
        // Only entities already known from a sync packet are updated; a pose for an unknown entity
        // id is ignored.
        CLIENT_VISUALS.computeIfPresent(player.m_19879_(), (id, v) -> new Visual(v.gear(), v.design(), v.goofy(),
                pose.skiYaw(), pose.braking(), pose.crashed(), pose.poles(), pose.plant()));
    }

    public static void clientClear() {
        CLIENT_VISUALS.clear();
    }

    private static Gear gearByName(String name) {
        for (Gear gear : Gear.values()) {
            // Exact, case-sensitive match on enum names; any name that matches none of them gives
            // NONE.
            if (gear.name().equals(name)) return gear;
        }
        return Gear.NONE;
    }
}
