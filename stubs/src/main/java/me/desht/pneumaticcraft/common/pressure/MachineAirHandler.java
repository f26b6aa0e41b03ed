// Stand-in for PneumaticCraft's machine air handler: keeps air in a volume and levels it with connected neighbours.
package me.desht.pneumaticcraft.common.pressure;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachineFactory;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MachineAirHandler implements IAirHandlerMachine {
    /** Makes tier-one handlers, in danger above 5 bar. */
    public static final IAirHandlerMachineFactory FACTORY = volume -> new MachineAirHandler(5f, volume);

    private final float dangerPressure;
    /**
     * The volume is fixed here, while PneumaticCraft's machine handlers grow it with volume
     * upgrades.
     */
    private final int volume;
    private final Set<Direction> connected = EnumSet.noneOf(Direction.class);
    private int air;

    public MachineAirHandler(float dangerPressure, int volume) {
        if (volume <= 0) throw new IllegalArgumentException("volume must be positive: " + volume);
        this.dangerPressure = dangerPressure;
        this.volume = volume;
    }

    @Override
    public float getPressure() {
        return (float) air / volume;
    }

    @Override
    public int getAir() {
        return air;
    }

    @Override
    public void addAir(int amount) {
        air += amount;
    }

    @Override
    public int getVolume() {
        return volume;
    }

    @Override
    public float getDangerPressure() {
        return dangerPressure;
    }

    @Override
    public void setConnectedFaces(List<Direction> faces) {
        connected.clear();
        connected.addAll(faces);
    }

    /**
     * For each connected face whose neighbour offers a machine air handler on the facing side and
     * holds a lower pressure, moves enough air across to bring both to the same pressure.
     */
    @Override
    public void tick(BlockEntity owner) {
        Level level = owner.m_58904_();
        if (level == null) return;
        for (Direction face : connected) {
            BlockEntity next = level.m_7702_(owner.m_58899_().m_121945_(face));
            if (next == null) continue;
            IAirHandlerMachine other = next
                    .getCapability(PNCCapabilities.AIR_HANDLER_MACHINE_CAPABILITY, face.m_122424_())
                    .orElse(null);
            if (other == null || other == this || other.getPressure() >= getPressure()) continue;
            // Air x moved so that (air - x) / volume == (otherAir + x) / otherVolume.
            long shared = (long) air * other.getVolume() - (long) other.getAir() * volume;
            int moved = (int) (shared / (volume + other.getVolume()));
            if (moved <= 0) continue;
            addAir(-moved);
            other.addAir(moved);
        }
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Air", air);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        air = tag.m_128451_("Air");
    }
}
