package dev.sytalio.common.air;

import java.util.List;

import javax.annotation.Nonnull;

import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.PneumaticRegistry;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * <p>The air a snow gun carries, when PneumaticCraft is installed.</p>
 *
 * <p>It wraps a tier-one PneumaticCraft air handler that is connected on
 * every side, offers it as PneumaticCraft's air capabilities, and keeps its
 * contents in the owner's tag under {@code PneumaticAir}.</p>
 *
 * <p>It is kept in its own class because it names PneumaticCraft's classes,
 * and is only created through {@link PneumaticLink} once that has found a
 * supported PneumaticCraft.</p>
 */
final class PneumaticAir implements AirPort {

    /** The volume of a snow gun's tank. */
    static final int GUN_VOLUME = 1000;

    /** The pressure, in bar, at which the tank counts as fully available. */
    static final float WORKING_BAR = 2.0f;

    /** The least air, in units, that counts as any air at all. */
    static final int LEAST_AIR = 1;

    private final IAirHandlerMachine air;
    private final LazyOptional<IAirHandlerMachine> handler;

    private PneumaticAir(int volume) {
        // A tier-one handler of the requested volume; GUN_VOLUME is 1000, the same as
        // PneumaticLink.port() asks for.
        air = PneumaticRegistry.getInstance().getAirHandlerMachineFactory().createTierOneAirHandler(volume);
        // The optional hands out this same handler, so capability callers and this class share one
        // tank until invalidate() is called.
        handler = LazyOptional.of(() -> air);
        // Connected on every face so a machine beside the gun on any side can exchange air with
        // it.
        air.setConnectedFaces(List.of(Direction.values()));
    }

    /** Call only when {@link PneumaticLink#loaded()} reports true. */
    static AirPort create(int volume) {
        return new PneumaticAir(volume);
    }

    @Override
    public double available(int need) {
        // Scales from nothing at no pressure up to everything at WORKING_BAR
        return air.getAir() < LEAST_AIR ? 0.0
                : Math.min(1.0, Math.max(0.0, air.getPressure() / WORKING_BAR));
    }

    @Override
    public void use(int need) {
        // Takes half the need, rounded up (need 5 takes 3, need 1 takes 1), and never more than
        // getAir() reports.
        air.addAir(-Math.min(air.getAir(), (need + 1) / 2));
    }

    @Override
    public void tick(BlockEntity owner) {
        air.tick(owner);
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> capability(Capability<T> cap, Direction side) {
        // Both air capabilities give the same handler, on every side including null.
        if (cap == PNCCapabilities.AIR_HANDLER_MACHINE_CAPABILITY
                || cap == PNCCapabilities.AIR_HANDLER_CAPABILITY) {
            return handler.cast();
        }
        return LazyOptional.empty();
    }

    @Override
    public void save(CompoundTag tag) {
        tag.m_128365_("PneumaticAir", air.serializeNBT());
    }

    @Override
    public void load(CompoundTag tag) {
        // A tag without the key leaves the tank as it is.
        if (tag.m_128441_("PneumaticAir")) {
            air.deserializeNBT(tag.m_128469_("PneumaticAir"));
        }
    }

    @Override
    public void invalidate() {
        handler.invalidate();
    }
}
