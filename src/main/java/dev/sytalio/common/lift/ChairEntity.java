/*
 * Holds a lift seat entity whose line, carrier, carrier kind and seat map live in one synced
 * compound tag. The server fills the tag through describe and moves the seat with place, and both
 * sides read it back to position riders. Each rider's seat index is keyed by their entity id, so
 * the seat map has to be rewritten whenever riders change. On the client, each tick hands the
 * chair to the static clientMover hook, and the incoming position lerp is ignored.
 */
package dev.sytalio.common.lift;

import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.LiftPath;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A carrier seat on a lift line; riders are placed by the seat assigned to their entity id.
 */
public final class ChairEntity extends Entity {

	/**
	 * The whole riding state travels as one tag, so describe has to rebuild every key each time it
	 * is called.
	 */
	private static final EntityDataAccessor<CompoundTag> RIDING = SynchedEntityData
			.m_135353_(ChairEntity.class, EntityDataSerializers.f_135042_);
	
		/**
		 * A no-op until it is replaced; tick calls it only on the client side.
		 */
		public static Consumer<ChairEntity> clientMover = chair -> {}; // set by the client
		
		private static final double FEET_BELOW_SEAT = 0.25D;
		
    public ChairEntity(EntityType<? extends ChairEntity> type, Level level) {
        super(type, level);
        // Turns off block collision so the seat can swing along the line without colliding with
        // terrain.
        this.f_19794_ = true;
    }

    @Override protected void m_8097_() { this.f_19804_.m_135372_(RIDING, new CompoundTag()); }

    /** Syncs the line, carrier, carrier kind and the seats keyed by rider entity id. */
    public void describe(java.util.UUID line, int carrier, dev.sytalio.lift.Carrier kind, CompoundTag seats) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Line", line);
        tag.m_128405_("Carrier", carrier);
        tag.m_128359_("Kind", kind.name());
        tag.m_128365_("Seats", seats);
        this.f_19804_.m_135381_(RIDING, tag);
    }

    public @Nullable java.util.UUID line() {
        CompoundTag tag = this.f_19804_.m_135370_(RIDING);
        // Returns null until describe has written a Line; carrier() likewise reads 0 when the key
        // is absent.
        return tag.m_128403_("Line") ? tag.m_128342_("Line") : null;
    }

    public int carrier() { return this.f_19804_.m_135370_(RIDING).m_128451_("Carrier"); }

    /** Place on a grip. */
    public void place(dev.sytalio.lift.LiftPath.Spot grip, dev.sytalio.lift.Carrier kind, double seatOffset) {
        // Degrees to radians; the seat then sits seatOffset back along the grip's heading and
        // kind.hang() below the grip point.
        double yaw = grip.yaw() * 0.017453292F;
        this.m_7678_(grip.point().x() - Math.cos(yaw) * seatOffset,
                grip.point().y() - kind.hang(),
                grip.point().z() - Math.sin(yaw) * seatOffset,
                grip.yaw(), 0f);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) clientMover.accept(this);
    }

    @Override
    protected void m_19956_(Entity rider, MoveFunction move) {
        if (!this.m_20363_(rider)) return;
        
        CompoundTag tag = this.f_19804_.m_135370_(RIDING);
        dev.sytalio.lift.Carrier kind = kind();
        // A rider with no entry reads seat 0, so unlisted riders stack on the first seat.
        int seat = tag.m_128469_("Seats").m_128451_(Integer.toString(rider.m_19879_()));
        // Centres the seats on the chair: with 2 seats, seat 0 sits at -0.5 × seatGap and seat 1
        // at +0.5 × seatGap; with 3 seats, seat 1 sits at 0.
        double aside = (seat - (kind.seats() - 1) / 2.0) * kind.seatGap();
        double yaw = this.m_146908_() * 0.017453292F;
        move.m_20372_(rider, this.m_20185_() - Math.cos(yaw) * aside,
                this.m_20186_() - FEET_BELOW_SEAT + rider.m_6049_(),
                this.m_20189_() - Math.sin(yaw) * aside);
        if (rider instanceof LivingEntity living) living.m_5618_(this.m_146908_());
    }

    @Override
    protected boolean m_7310_(Entity rider) {
        // Allows passengers only while the count is below the kind's seat count.
        return this.m_20197_().size() < kind().seats();
    }

    /** The synced carrier kind; a tag without Kind falls back to CHAIR_2. */
    private dev.sytalio.lift.Carrier kind() {
        CompoundTag tag = this.f_19804_.m_135370_(RIDING);
        // A Kind string that names no Carrier makes valueOf throw.
        return dev.sytalio.lift.Carrier.valueOf(
                tag.m_128441_("Kind") ? tag.m_128461_("Kind")
                        : dev.sytalio.lift.Carrier.CHAIR_2.name());
    }

    /**
     * Ignores incoming position interpolation, leaving client movement to clientMover.
     */
    @Override public void m_6453_(double x, double y, double z, float yaw, float pitch, int i, boolean m) {}
    /**
     * A rider who gets off stays where they were sitting.
     */
    @Override public Vec3 m_7688_(LivingEntity rider) { return rider.m_20182_(); }
    /**
     * Empty save hooks: nothing in the riding tag is written to or read from entity data, so it
     * has to come from describe again.
     */
    @Override protected void m_7378_(CompoundTag nbt) {}
    @Override protected void m_7380_(CompoundTag nbt) {}
    @Override public boolean m_142391_() { return false; }
}
