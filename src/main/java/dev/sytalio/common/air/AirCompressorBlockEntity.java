/*
 * Keeps a 1,000 mB air tank and a power buffer. On each server tick while enabled, PneumaticLink
 * takes units first, and the compressor makes the rest, charging the buffer through AirCost when
 * SnowmakingSettings requires power. It then pushes the tank to neighbours that AirTargets allows.
 * Outsiders reach the tank only through OutputOnly, and the buffer is exposed as the energy
 * capability. The enabled flag, owner, tank and stored energy are saved with the block, and gauges
 * and status report the same tank and buffer.
 */
package dev.sytalio.common.air;

import com.mojang.authlib.GameProfile;

import dev.sytalio.common.machine.MachineView;
import dev.sytalio.common.snow.SnowFanBlockEntity;
import dev.sytalio.common.snow.SnowmakingSettings;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/** Makes air, paid for with power when that is required, and pushes it into neighbouring fluid handlers. */
public final class AirCompressorBlockEntity extends BlockEntity implements MachineView
{
    public static final int TANK = 1_000;
    /**
     * With power required, a full tick's two units cost AirCost.energyFor(2) = (2*5+1)/2 = 5 FE.
     */
    public static final int MAKES_PER_TICK = 2;

    private final FluidTank tank = new FluidTank(TANK);
    private boolean enabled = true;
    @Nullable
    private GameProfile owner;

    public @Nullable GameProfile owner() { return owner; }

    public void setOwner(@Nullable GameProfile profile)
    {
        this.owner = profile;
        m_6596_();
    }

    public boolean enabled() { return enabled; }

    public void setEnabled(boolean on)
    {
        this.enabled = on;
        m_6596_();
    }

    private final SnowFanBlockEntity.Buffer energy = newBuffer();

    /**
     * Created once on first use and shared by every side, so outside code sees the tank only
     * through OutputOnly.
     */
    private final LazyOptional<IFluidHandler> handler = LazyOptional.of(() -> new OutputOnly(tank));
    private final LazyOptional<SnowFanBlockEntity.Buffer> energyHandler = LazyOptional.of(() -> energy);

    public AirCompressorBlockEntity(BlockPos pos, BlockState state)
    {
        super(AirRegistry.COMPRESSOR_ENTITY.get(), pos, state);
    }

    private static SnowFanBlockEntity.Buffer newBuffer()
    {
        return SnowFanBlockEntity.newBuffer();
    }

    public List<Gauge> gauges()
    {
        List<Gauge> out = new ArrayList<>();
        out.add(new Gauge("air", "mB", tank.getFluidAmount(), TANK, AIR));
        if (SnowmakingSettings.requirePower())
            out.add(new Gauge("power", "FE", energy.getEnergyStored(), SnowFanBlockEntity.Buffer.CAPACITY, POWER));
        return out;
    }

    public Component status(ServerLevel level)
    {
        // Checks run in order, so an off machine reads off even when full, and a full tank hides a
        // lack of power. The threshold 5 equals AirCost.energyFor(MAKES_PER_TICK), the price of a
        // full tick's make.
        String key = !enabled ? "off"
            : tank.getFluidAmount() >= TANK ? "full"
            : SnowmakingSettings.requirePower() && energy.getEnergyStored() < 5 ? "no_power"
            : "working";
        return Component.m_237115_("screen.sytalio.machine." + key);
    }

    public FluidTank tank() { return tank; }
    public SnowFanBlockEntity.Buffer energy() { return energy; }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AirCompressorBlockEntity be)
    {
        if (!be.enabled) return;
        // Runs on every enabled tick, whether or not air is made. PneumaticCraft machines beside
        // it are served first, out of this tick's units, so those units are paid for only once.
        int fed = PneumaticLink.feed(level, pos, be.energy, MAKES_PER_TICK);
        // Units left after feeding, capped by free room. For example, fed 0 with the tank at 999
        // mB gives min(2, 1) = 1, while fed 2 or a full tank gives 0 and nothing is made.
        int make = Math.min(MAKES_PER_TICK - fed, TANK - be.tank.getFluidAmount());
        if (make > 0)
        {
            boolean paid = true;
            // Payment is all or nothing: if the buffer holds less than the cost of make, no air is
            // made this tick and no energy is taken.
            if (SnowmakingSettings.requirePower())
            {
                int cost = AirCost.energyFor(make);
                paid = be.energy.getEnergyStored() >= cost;
                if (paid) be.energy.use(cost);
            }
            if (paid) be.tank.fill(new FluidStack(AirRegistry.AIR.get(), make), IFluidHandler.FluidAction.EXECUTE);
        }
        // Pushing runs even on ticks that made nothing, so stored air keeps leaving.
        if (be.tank.isEmpty()) return;
        // Sides are tried in Direction.values() order, so earlier sides get first call on a tank
        // that cannot fill them all.
        for (Direction side : Direction.values())
        {
            BlockEntity next = level.m_7702_(pos.m_121945_(side));
            if (next == null) continue;
            // The push drains the tank directly rather than through OutputOnly, so this check is
            // what keeps free air to the mod's guns and hoses.
            if (!AirTargets.allowed(next)) continue;
            next.getCapability(ForgeCapabilities.FLUID_HANDLER, side.m_122424_()).ifPresent(target -> {
                // Everything is offered in a simulated drain, then exactly what the target took is
                // drained, so refused air stays in the tank.
                FluidStack offer = be.tank.drain(be.tank.getFluidAmount(), IFluidHandler.FluidAction.SIMULATE);
                int took = target.fill(offer, IFluidHandler.FluidAction.EXECUTE);
                if (took > 0) be.tank.drain(took, IFluidHandler.FluidAction.EXECUTE);
            });
            if (be.tank.isEmpty()) return;
        }
    }

    @Override
    public @Nonnull <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side)
    {
        if (cap == ForgeCapabilities.FLUID_HANDLER) return handler.cast();
        if (cap == ForgeCapabilities.ENERGY) return energyHandler.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps()
    {
        // Invalidating the held optionals tells anything that resolved them to drop the handlers.
        super.invalidateCaps();
        handler.invalidate();
        energyHandler.invalidate();
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        tag.m_128379_("Off", !enabled);
        // The owner is written only when set, and load rebuilds it only if OwnerId is present,
        // otherwise clearing it.
        if (owner != null)
        {
            tag.m_128362_("OwnerId", owner.getId());
            tag.m_128359_("OwnerName", owner.getName());
        }
        tag.m_128365_("Air", tank.writeToNBT(new CompoundTag()));
        tag.m_128405_("Energy", energy.getEnergyStored());
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        enabled = !tag.m_128471_("Off");
        owner = tag.m_128403_("OwnerId") ? new GameProfile(tag.m_128342_("OwnerId"), tag.m_128461_("OwnerName")) : null;
        tank.readFromNBT(tag.m_128469_("Air"));
        // Spending what the buffer holds first keeps the saved amount from being added on top of
        // it.
        energy.use(energy.getEnergyStored());
        energy.fill(tag.m_128451_("Energy"));
    }

    /** Accepts nothing, and gives its air out only when that air was paid for. */
    private record OutputOnly(FluidTank tank) implements IFluidHandler
    {
        /** Is the air this hands out paid for? */
        private static boolean allowed()
        {
            // Draining is open only when power is required, that is, when the air was paid for;
            // with free air every drain returns empty.
            return SnowmakingSettings.requirePower();
        }

        @Override public int getTanks() { return 1; }
        @Override public @Nonnull FluidStack getFluidInTank(int index) { return tank.getFluid(); }
        @Override public int getTankCapacity(int index) { return tank.getCapacity(); }
        @Override public boolean isFluidValid(int index, @Nonnull FluidStack stack) { return false; }
        /**
         * Nothing goes in from outside: fills take 0 and no stack is valid.
         */
        @Override public int fill(FluidStack resource, FluidAction action) { return 0; }
        @Override public @Nonnull FluidStack drain(FluidStack resource, FluidAction action)
        {
            return allowed() ? tank.drain(resource, action) : FluidStack.EMPTY;
        }
        @Override public @Nonnull FluidStack drain(int maxDrain, FluidAction action)
        {
            return allowed() ? tank.drain(maxDrain, action) : FluidStack.EMPTY;
        }
    }
}
