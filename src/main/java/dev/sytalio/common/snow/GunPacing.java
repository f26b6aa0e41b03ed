/*
 * Keeps a gun's pacing state from one tick to the next and through saves. A server tick calls
 * arrived first, then waterRate, then lay and the drain when drawing, and settle last. arrived
 * measures inflow as the tank level now minus left from the previous settle, so only what the tank
 * gained between ticks is recorded, not this tick's own draw. cursor and carry let the column
 * schedule and the fraction of a call left over continue from one tick to the next.
 */
package dev.sytalio.common.snow;

import dev.sytalio.snow.GunPlan;
import dev.sytalio.snow.GunReach;
import dev.sytalio.snow.SupplyFlow;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/** What a gun carries from one tick to the next: the water arriving, the schedule's place, the part of a call left over. */
final class GunPacing {

    /** Paces the water by what has been arriving. */
    private final SupplyFlow flow = new SupplyFlow();
    /** Where the schedule of columns goes on next time. */
    private int cursor;
    /** The part of a call left over from the last tick. */
    private double carry;
    /** The water left after the last tick, so what arrived since can be told. */
    private int left;

    /** Counts the water that arrived since the last tick. */
    void arrived(FluidTank water) {
        // Example: 100 mB was left at the last settle and 130 mB is in the tank now, so 30 is
        // recorded. This depends on settle having run at the end of the last tick or in load.
        flow.record(water.getFluidAmount() - left);
    }

    /** The rate the water allows this tick, paced by what has been arriving. */
    double waterRate(FluidTank water, int perTick) {
        return flow.rate(water.getFluidAmount(), water.getCapacity(), perTick);
    }

    /** Lays this tick's share of the schedule of columns at the rate. */
    void lay(ServerLevel level, BlockPos pos, AbstractGunBlockEntity gun, GunReach.Kind kind, double rate) {
        GunPlan.Calls plan = GunPlan.calls(kind, rate, carry);
        carry = plan.carry();
        // Snowmaking.lay returns where the schedule stopped, so the next tick resumes from that
        // cursor instead of starting over.
        cursor = Snowmaking.lay(level, pos, gun.yaw(), gun.pitch(), kind, plan.calls(), cursor, gun.owner());
    }

    /** Notes the water left at the end of the tick. */
    void settle(FluidTank water) {
        left = water.getFluidAmount();
    }

    /** The share of a full tick's draw, rounded up to whole units. */
    static int draw(double rate, int perTick) {
        // The small subtraction keeps float error from adding a unit. Rate 0.5 at 2 per tick draws
        // exactly 1, and 0.5000000001 still gives 1 rather than 2. Rate 0.3 gives 0.6, which
        // rounds up to 1.
        return (int) Math.ceil(rate * perTick - 1e-9);
    }

    void save(CompoundTag tag) {
        tag.m_128405_("Cursor", cursor);
        tag.m_128347_("Carry", carry);
        tag.m_128347_("Inflow", flow.average());
        tag.m_128379_("InflowSeen", flow.seen());
    }

    /** Reads what {@link #save} wrote; the water just loaded counts as left. */
    void load(CompoundTag tag, FluidTank water) {
        cursor = tag.m_128451_("Cursor");
        carry = tag.m_128459_("Carry");
        flow.restore(tag.m_128459_("Inflow"), tag.m_128471_("InflowSeen"));
        // left is not saved. Rebuilding it from the loaded tank stops the first tick after loading
        // from counting the whole tank as new inflow, since left would otherwise start at 0.
        settle(water);
    }
}
