package dev.sytalio.common.water;

import com.mojang.authlib.GameProfile;

import dev.sytalio.common.machine.MachineView;
import dev.sytalio.common.snow.SnowFanBlockEntity;
import dev.sytalio.common.snow.SnowmakingSettings;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * A water pump. It only works next to an endless water source, and pushes
 * water straight into whatever fluid handlers it touches, using power when
 * power is required.
 */
public final class WaterPumpBlockEntity extends BlockEntity implements MachineView {

    /** Water given out per tick, shared among all neighbours. */
    public static final int PER_TICK = 8;
    /**
     * Charged once per tick in which any water was handed out, however much was handed out. A tick
     * may only start with at least this much energy stored.
     */
    public static final int POWER_PER_TICK = 10;

    /**
     * The same buffer is handed out as the energy capability, so power pushed in from outside
     * lands here.
     */
    private final SnowFanBlockEntity.Buffer energy = SnowFanBlockEntity.newBuffer();
    private final LazyOptional<SnowFanBlockEntity.Buffer> energyHandler = LazyOptional.of(() -> energy);

    private boolean enabled = true;

    @Nullable private GameProfile owner;

    @Override @Nullable public GameProfile owner() {return owner;}

    /**
     * Marks the block entity changed so the new owner is written out with the next save.
     */
    public void setOwner(@Nullable GameProfile p) {
        owner = p;
        m_6596_();
    }

    @Override public boolean enabled() {return enabled;}

    @Override public void setEnabled(boolean on) {
        enabled = on;
        m_6596_();
    }

    public WaterPumpBlockEntity(BlockPos pos, BlockState state) {
        super(WaterRegistry.PUMP_ENTITY.get(), pos, state);
    }

    @Override
    public List<Gauge> gauges() {
        // The list is empty when power is not required, so no power gauge is shown then.
        return SnowmakingSettings.requirePower()
                ? List.of(new Gauge("power", "FE", energy.getEnergyStored(), SnowFanBlockEntity.Buffer.CAPACITY, POWER))
                : List.of();
    }

    @Override
    public Component status(ServerLevel level) {
        return Component.m_237115_(enabled
                ? "screen.sytalio.machine.pump." + state(level)
                : "screen.sytalio.machine.off");
    }

    public SnowFanBlockEntity.Buffer energy() {return energy;}

    /**
     * Whether the water here is a source with at least two source blocks beside
     * it and something solid or more source water under it, so a single bucket
     * of water never counts.
     */
    static boolean endless(Level level, BlockPos water) {

        // A flowing block never counts. Neither does a source that holds anything other than
        // water.
        if (!isSource(level.m_6425_(water))) return false;

        int beside = 0;
        for (Direction side : Direction.Plane.HORIZONTAL)
            if (isSource(level.m_6425_(water.m_121945_(side)))) beside++;

        BlockPos under = water.m_7495_();
        // The block under the water counts as holding it when its top face is sturdy, or when it
        // is more source water.
        boolean held = level.m_8055_(under).m_60783_(level, under, Direction.UP)
                || isSource(level.m_6425_(under));

        return beside >= 2 && held;
    }

    private static boolean isSource(FluidState fluid) {
        return fluid.m_76170_() && fluid.m_205070_(FluidTags.f_13131_);
    }

    /**
     * Whether any block in the 3x3x3 cube around the pump, other than the pump
     * itself, is endless water.
     */
    static boolean endlessWaterBeside(Level level, BlockPos pump) {
        // This covers 26 neighbours, diagonals and corners included. The pump only needs to be
        // near the water, not touching it face to face.
        for (BlockPos near : BlockPos.m_121940_(pump.m_7918_(-1, -1, -1), pump.m_7918_(1, 1, 1)))
            if (!near.equals(pump) && endless(level, near)) return true;
        return false;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, WaterPumpBlockEntity pump) {

        if (!pump.enabled) return;
        boolean needsPower = SnowmakingSettings.requirePower();
        // Without enough energy for one tick, nothing is done at all, not even the water check.
        if (needsPower && pump.energy.getEnergyStored() < POWER_PER_TICK) return;

        // Up to PER_TICK is shared out among the neighbouring fluid handlers,
        // in direction order.
        int given = 0;
        // Null means the water check has not been run yet during this tick.
        Boolean source = null;
        // The order is down, up, north, south, west, east. For example, if the block below takes
        // 5, the block above is offered only the remaining 3.
        for (Direction side : Direction.values()) {
            if (given >= PER_TICK) break;
            BlockEntity next = level.m_7702_(pos.m_121945_(side));
            if (next == null) continue;
            // Each neighbour is asked for the face that touches the pump, which is the opposite of
            // the side we looked in.
            IFluidHandler target = next.getCapability(ForgeCapabilities.FLUID_HANDLER, side.m_122424_()).orElse(null);
            if (target == null) continue;

            FluidStack offer = new FluidStack(Fluids.f_76193_, PER_TICK - given);
            if (target.fill(offer, IFluidHandler.FluidAction.SIMULATE) <= 0) continue;

            // Looked up the first time anyone wants feeding and not before, so
            // a tick where every target is full skips the check.
            if (source == null) source = endlessWaterBeside(level, pos);
            // Without endless water the whole tick stops. This happens before any water has been
            // given.
            if (!source) return;

            given += target.fill(offer, IFluidHandler.FluidAction.EXECUTE);
        }

        // Energy is only used when a neighbour really accepted water.
        if (given > 0 && needsPower) pump.energy.use(POWER_PER_TICK);
    }

    /** What this pump is doing at the moment, as a key suffix for its messages. */
    public String state(Level level) {
        // The checks run in this order, so a pump with neither water nor power reports "no_water".
        if (!endlessWaterBeside(level, f_58858_)) return "no_water";
        if (SnowmakingSettings.requirePower() && energy.getEnergyStored() < POWER_PER_TICK) return "no_power";
        boolean touching = false, room = false;
        for (Direction side : Direction.values()) {
            BlockEntity next = level.m_7702_(f_58858_.m_121945_(side));
            IFluidHandler target = next == null ? null
                    : next.getCapability(ForgeCapabilities.FLUID_HANDLER, side.m_122424_()).orElse(null);
            if (target == null) continue;
            touching = true;
            // Any single neighbour with room makes the pump "ready", even if the others are full.
            room |= target.fill(new FluidStack(Fluids.f_76193_, PER_TICK), IFluidHandler.FluidAction.SIMULATE) > 0;
        }
        if (!touching) return "no_target";
        return room ? "ready" : "full";
    }

    /** What this pump is doing, as a message for the player. */
    public Component describe(Level level) {
        // The same suffix is used under both the screen and the message keys, so every state needs
        // an entry in both.
        return Component.m_237115_("message.sytalio.pump." + state(level));
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // Energy is offered on every side, and for a null side too.
        if (cap == ForgeCapabilities.ENERGY) return energyHandler.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Lets holders of the energy capability know it is gone once the block entity is removed.
        energyHandler.invalidate();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Stored inverted, so a tag without "Off" loads as enabled.
        tag.m_128379_("Off", !enabled);
        if (owner != null) {
            tag.m_128362_("OwnerId", owner.getId());
            tag.m_128359_("OwnerName", owner.getName());
        }
        tag.m_128405_("Energy", energy.getEnergyStored());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        enabled = !tag.m_128471_("Off");
        // An owner is only restored when a UUID was saved. A missing name reads as an empty
        // string.
        owner = tag.m_128403_("OwnerId")
                ? new GameProfile(tag.m_128342_("OwnerId"), tag.m_128461_("OwnerName"))
                : null;

        // Empty the buffer, then refill it to the saved amount.
        energy.use(energy.getEnergyStored());
        // The buffer offers no way to set its level directly. A missing "Energy" key reads as 0,
        // which leaves the buffer empty.
        energy.fill(tag.m_128451_("Energy"));
    }
}
