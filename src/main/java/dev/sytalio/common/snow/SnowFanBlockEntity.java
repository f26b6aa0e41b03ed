/*
 * Runs a fan snow gun on the server. Each tick it measures water inflow and works out a rate from
 * the paced water and, when power is required, the stored energy. It lays that much snow through
 * GunPacing and drains water and energy in proportion. Water and energy come in through Forge
 * capabilities on every side. The same tank and buffer feed the gauges and the supply message, and
 * both are saved along with the pacing state.
 */
package dev.sytalio.common.snow;

import dev.sytalio.snow.GunReach;
import dev.sytalio.snow.GunSupply;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/** A fan gun: blows a wide, short fan of snow from water, paid for with energy when power is required. */
public final class SnowFanBlockEntity extends AbstractGunBlockEntity {

    /** Capacity of the water tank, in mB. */
    public static final int TANK = 500;
    /** Water drawn in a tick at the full rate. */
    public static final int WATER_PER_TICK = 2;
    /** Energy drawn in a tick at the full rate, when power is required. */
    public static final int POWER_PER_TICK = 20;

    /**
     * The tank takes only water. At 2 mB per tick a full TANK lasts 250 ticks at the full rate.
     */
    private final FluidTank water = new FluidTank(TANK, stack -> stack.getFluid() == Fluids.f_76193_);
    private final Buffer energy = newBuffer();
    /**
     * This exposes the same tank object, so outside fills land directly in water.
     */
    private final LazyOptional<IFluidHandler> waterHandler = LazyOptional.of(() -> water);
    private final LazyOptional<Buffer> energyHandler = LazyOptional.of(() -> energy);
    private final GunPacing pacing = new GunPacing();

    public SnowFanBlockEntity(BlockPos pos, BlockState state) {
        super(GunRegistry.FAN_ENTITY.get(), pos, state);
    }

    /** An energy store of 4000 FE that takes energy in from outside and gives none out. */
    public static class Buffer extends EnergyStorage {
        public static final int CAPACITY = 4000;

        /**
         * maxReceive is CAPACITY and maxExtract is 0, so outside handlers can fill the buffer but
         * never pull energy out; the fan spends it through use.
         */
        Buffer() {
            super(CAPACITY, CAPACITY, 0);
        }

        /** Adds up to the amount, as far as there is room; returns what went in. */
        public int fill(int amount) {
            // This goes past the receive limit. The max with 0 turns a negative amount into 0, so
            // fill never removes energy.
            int added = Math.max(0, Math.min(amount, capacity - energy));
            energy += added;
            return added;
        }

        /** Takes up to the amount, no more than is stored; returns what was taken. */
        public int use(int amount) {
            // Example: with 15 stored, use(20) takes 15 and leaves 0.
            int taken = Math.max(0, Math.min(amount, energy));
            energy -= taken;
            return taken;
        }
    }

    public static Buffer newBuffer() {
        return new Buffer();
    }

    @Override
    protected GunReach.Kind kind() {
        return GunReach.Kind.FAN;
    }

    @Override
    public FluidTank water() {
        return water;
    }

    public Buffer energy() {
        return energy;
    }

    @Override
    protected List<String> supplyProblems() {
        List<String> found = new ArrayList<>();
        // Each missing supply adds its key. Power is judged only while
        // SnowmakingSettings.requirePower() is on.
        if (!has(water.getFluidAmount(), WATER_PER_TICK)) found.add("water");
        if (SnowmakingSettings.requirePower() && !has(energy.getEnergyStored(), POWER_PER_TICK)) found.add("power");
        return found;
    }

    @Override
    protected Component supplies() {
        return Component.m_237110_("message.sytalio.gun.supplies.fan",
                water.getFluidAmount(), TANK, energy.getEnergyStored(), Buffer.CAPACITY);
    }

    @Override
    public List<Gauge> gauges() {
        List<Gauge> out = new ArrayList<>();
        out.add(new Gauge("water", "mB", water.getFluidAmount(), TANK, WATER));
        // The power gauge appears only while power counts, matching supplyProblems.
        if (SnowmakingSettings.requirePower())
            out.add(new Gauge("power", "FE", energy.getEnergyStored(), Buffer.CAPACITY, POWER));
        return out;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SnowFanBlockEntity fan) {
        ServerLevel server = (ServerLevel) level;
        // Inflow is counted before anything is drained this tick, against the level left after the
        // last tick.
        fan.pacing.arrived(fan.water);
        boolean power = SnowmakingSettings.requirePower();
        // Off, warm or without room in the tick's budget, nothing is drawn.
        double rate = 0;
        if (fan.enabled() && Snowmaking.budget > 0 && fan.snowsHere(server)) {
            // The third factor is 1 because a fan takes no air. When power is not required, the
            // energy factor is 1 as well.
            rate = GunSupply.rate(fan.pacing.waterRate(fan.water, WATER_PER_TICK),
                    power ? GunPower.fraction(fan.energy.getEnergyStored(), POWER_PER_TICK) : 1, 1);
        }
        if (rate > 0) {
            fan.pacing.lay(server, pos, fan, GunReach.Kind.FAN, rate);
            // Example: rate 0.5 drains ceil(1.0 - 1e-9) = 1 mB of water and ceil(10 - 1e-9) = 10
            // FE.
            fan.water.drain(GunPacing.draw(rate, WATER_PER_TICK), IFluidHandler.FluidAction.EXECUTE);
            if (power) fan.energy.use(GunPacing.draw(rate, POWER_PER_TICK));
            fan.m_6596_();
        }
        // settle runs every tick, drawing or not, so the next arrived counts only what came in
        // after this point.
        fan.pacing.settle(fan.water);
        fan.setWorking(level, rate > 0);
    }

    @Override
    public @Nonnull <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // The same handlers on every side, a null side included.
        if (cap == ForgeCapabilities.FLUID_HANDLER) return waterHandler.cast();
        if (cap == ForgeCapabilities.ENERGY) return energyHandler.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // The handlers are invalidated along with the superclass's, so holders of the cached
        // LazyOptional see that the tank and the buffer are gone.
        waterHandler.invalidate();
        energyHandler.invalidate();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Water", water.writeToNBT(new CompoundTag()));
        tag.m_128405_("Energy", energy.getEnergyStored());
        pacing.save(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        water.readFromNBT(tag.m_128469_("Water"));
        // The buffer is emptied first, so the saved amount replaces what the entity held instead
        // of adding to it. fill clamps the amount to CAPACITY, so a larger saved value loads as
        // 4000.
        energy.use(energy.getEnergyStored());
        energy.fill(tag.m_128451_("Energy"));
        // Pacing loads after the water, so its left level matches the loaded tank.
        pacing.load(tag, water);
    }
}
