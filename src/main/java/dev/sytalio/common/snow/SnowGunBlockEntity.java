/*
 * Runs a fixed snow gun on the server. Each tick the PneumaticCraft port acts first when there is
 * one. The gun then measures water inflow, picks the air source offering the most, works out a
 * rate from the paced water and that air, lays snow, and drains both in proportion. One Intake
 * handler on every side sends water and accepted air to the matching tank and gives nothing out.
 * The port's own capabilities are tried only after the fluid handler. Tanks, pacing and port state
 * all go into the saved tag.
 */
package dev.sytalio.common.snow;

import dev.sytalio.common.air.AirPort;
import dev.sytalio.common.air.PneumaticLink;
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
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/** A fixed gun: throws a long, narrow plume of snow from water and, when air is required, air. */
public final class SnowGunBlockEntity extends AbstractGunBlockEntity {

    /** Capacity of the water tank, in mB. */
    public static final int TANK = 500;
    /** Capacity of the air tank, in mB. */
    public static final int AIR_TANK = 500;
    /** Water drawn in a tick at the full rate. */
    public static final int WATER_PER_TICK = 2;
    /** Air drawn in a tick at the full rate, when air is required. */
    public static final int AIR_PER_TICK = 2;

    private final FluidTank water = new FluidTank(TANK, stack -> stack.getFluid() == Fluids.f_76193_);
    private final FluidTank air = new FluidTank(AIR_TANK, stack -> GunAir.accepts.test(stack));
    /** PneumaticCraft's air, or null without that mod. */
    private final @Nullable AirPort port = PneumaticLink.port();
    /**
     * The capability resolves to an Intake over the same two tanks, so fills through it land in
     * water and air directly.
     */
    private final LazyOptional<IFluidHandler> intake = LazyOptional.of(() -> new Intake(water, air));
    private final GunPacing pacing = new GunPacing();

    public SnowGunBlockEntity(BlockPos pos, BlockState state) {
        super(GunRegistry.GUN_ENTITY.get(), pos, state);
    }

    @Override
    protected GunReach.Kind kind() {
        return GunReach.Kind.FIXED;
    }

    @Override
    public FluidTank water() {
        return water;
    }

    /** The air tank, which takes only what {@link GunAir} accepts. */
    public FluidTank air() {
        return air;
    }

    /** Where the gun can draw air from: its own tank, then PneumaticCraft's port when there is one. */
    public List<AirSource> airSources() {
        List<AirSource> out = new ArrayList<>();
        // The tank is always first, so on a tie bestAir keeps the tank; only a strictly larger
        // share replaces the best.
        out.add(GunAir.fromTank(air));
        if (port != null) out.add(port);
        return out;
    }

    /** The source that covers most of a tick's air, or null when none covers any. */
    private @Nullable AirSource bestAir() {
        AirSource best = null;
        for (AirSource source : airSources())
            if (source.available(AIR_PER_TICK) > 0
                    && (best == null || source.available(AIR_PER_TICK) > best.available(AIR_PER_TICK)))
                best = source;
        return best;
    }

    private double airShare() {
        AirSource best = bestAir();
        // With no source offering any air this gives 0, which supplyProblems compares against
        // GunSupply.LEAST.
        return best == null ? 0 : best.available(AIR_PER_TICK);
    }

    @Override
    protected List<String> supplyProblems() {
        List<String> found = new ArrayList<>();
        if (!has(water.getFluidAmount(), WATER_PER_TICK)) found.add("water");
        // Air is a problem only when it is required, and then any share below GunSupply.LEAST
        // counts as missing.
        if (SnowmakingSettings.requireAir() && airShare() < GunSupply.LEAST) found.add("air");
        return found;
    }

    @Override
    protected Component supplies() {
        return Component.m_237110_("message.sytalio.gun.supplies.gun",
                water.getFluidAmount(), TANK, air.getFluidAmount(), AIR_TANK);
    }

    @Override
    public List<Gauge> gauges() {
        List<Gauge> out = new ArrayList<>();
        out.add(new Gauge("water", "mB", water.getFluidAmount(), TANK, WATER));
        // The air gauge is always shown, unlike the fan's power gauge, which depends on the
        // setting.
        out.add(new Gauge("air", "mB", air.getFluidAmount(), AIR_TANK, AIR));
        return out;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SnowGunBlockEntity gun) {
        ServerLevel server = (ServerLevel) level;
        // The port ticks before bestAir reads its availability below.
        if (gun.port != null) gun.port.tick(gun);
        gun.pacing.arrived(gun.water);
        boolean needsAir = SnowmakingSettings.requireAir();
        // The source is picked once and reused for the draw below, so air is taken from the same
        // source whose share set the rate.
        AirSource source = needsAir ? gun.bestAir() : null;
        // Off, warm or without room in the tick's budget, nothing is drawn.
        double rate = 0;
        if (gun.enabled() && Snowmaking.budget > 0 && gun.snowsHere(server)) {
            rate = GunSupply.rate(gun.pacing.waterRate(gun.water, WATER_PER_TICK), 1,
                    !needsAir ? 1 : source == null ? 0 : source.available(AIR_PER_TICK));
        }
        if (rate > 0) {
            gun.pacing.lay(server, pos, gun, GunReach.Kind.FIXED, rate);
            gun.water.drain(GunPacing.draw(rate, WATER_PER_TICK), IFluidHandler.FluidAction.EXECUTE);
            // Example: rate 0.5 takes ceil(1 - 1e-9) = 1 from the source. When air is not
            // required, source is null and nothing is taken.
            if (source != null) source.use(GunPacing.draw(rate, AIR_PER_TICK));
            gun.m_6596_();
        }
        gun.pacing.settle(gun.water);
        gun.setWorking(level, rate > 0);
    }

    @Override
    public @Nonnull <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // The same handlers on every side, a null side included.
        if (cap == ForgeCapabilities.FLUID_HANDLER) return intake.cast();
        if (port != null) {
            // The port is asked only after the fluid check, so a fluid request always gets Intake.
            // Other capabilities go to the port first, then to the superclass.
            LazyOptional<T> pneumatic = port.capability(cap, side);
            if (pneumatic.isPresent()) return pneumatic;
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        intake.invalidate();
        if (port != null) port.invalidate();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Water", water.writeToNBT(new CompoundTag()));
        tag.m_128365_("Air", air.writeToNBT(new CompoundTag()));
        pacing.save(tag);
        // The port writes into the same tag as the gun's own keys.
        if (port != null) port.save(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        water.readFromNBT(tag.m_128469_("Water"));
        air.readFromNBT(tag.m_128469_("Air"));
        if (port != null) port.load(tag);
        // Pacing loads last, after the water tank, so left matches the loaded water.
        pacing.load(tag, water);
    }

    /** Takes water into the water tank and air into the air tank; gives nothing back out. */
    private record Intake(FluidTank water, FluidTank air) implements IFluidHandler {
        /**
         * Index 0 is the water tank, and any other index maps to air.
         */
        @Override public int getTanks() { return 2; }
        @Override public @Nonnull FluidStack getFluidInTank(int index) { return tank(index).getFluid(); }
        @Override public int getTankCapacity(int index) { return tank(index).getCapacity(); }
        @Override public boolean isFluidValid(int index, @Nonnull FluidStack stack) { return tank(index).isFluidValid(stack); }

        private FluidTank tank(int index) {
            return index == 0 ? water : air;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Each tank refuses the other's fluid, so at most one of them takes any.
            int took = water.fill(resource, action);
            // Water offered goes into the water tank. Anything that tank takes none of is offered
            // to the air tank, which decides by its own GunAir test.
            return took > 0 ? took : air.fill(resource, action);
        }

        /**
         * Both drains return nothing, so outside handlers can only push into the gun.
         */
        @Override public @Nonnull FluidStack drain(FluidStack resource, FluidAction action) { return FluidStack.EMPTY; }
        @Override public @Nonnull FluidStack drain(int maxDrain, FluidAction action) { return FluidStack.EMPTY; }
    }
}
