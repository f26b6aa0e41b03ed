package dev.sytalio.common.air;

import dev.sytalio.common.snow.SnowFanBlockEntity;

import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * <p>Pushes air into neighbouring PneumaticCraft machines, paid for with the
 * fan's energy.</p>
 *
 * <p>It holds the air-machine API, so it is only ever reached through
 * {@link PneumaticLink} once that API is known to be present
 * ({@link PneumaticLink#loaded()}).</p>
 *
 * <p>Neighbours are served one at a time in the order of
 * {@link PneumaticLink#sides()}; one that is within 0.25 bar of its danger
 * pressure gets nothing.</p>
 */
final class PneumaticFeed {

    /**
     * Only static use; never instantiated.
     */
    private PneumaticFeed() {}

    /**
     * Offers up to {@code wanted} units of air to the machines beside the
     * fan, as far as the energy in the buffer pays for them; returns how many were given.
     */
    static int feed(Level level, BlockPos pos, SnowFanBlockEntity.Buffer energy, int wanted) {
        int left = wanted;
        for (Direction side : PneumaticLink.sides()) {
            // Stops once the wanted air has been placed; a wanted of zero or less feeds no one.
            if (left <= 0) {
                break;
            }
            BlockEntity neighbour = level.m_7702_(pos.m_121945_(side));
            if (neighbour == null) {
                continue;
            }
            // The neighbour is asked from its own face that points back at the fan.
            IAirHandlerMachine target = neighbour
                    .getCapability(PNCCapabilities.AIR_HANDLER_MACHINE_CAPABILITY, side.m_122424_())
                    .orElse(null);
            if (target == null || target.getPressure() >= target.getDangerPressure() - 0.25f) {
                continue;
            }
            // A neighbour the energy cannot pay for is skipped and costs nothing.
            int units = AirCost.affordable(energy.getEnergyStored(), left);
            if (units <= 0) {
                continue;
            }
            // Only the units actually given are charged, so a neighbour that receives air always
            // has it paid for.
            energy.use(AirCost.energyFor(units));
            target.addAir(units);
            left -= units;
        }
        return wanted - left;
    }
}
