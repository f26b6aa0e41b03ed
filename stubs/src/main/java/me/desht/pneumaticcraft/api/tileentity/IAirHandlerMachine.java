// Stand-in for PneumaticCraft's IAirHandlerMachine: a machine's air handler that shares air with its neighbours.
package me.desht.pneumaticcraft.api.tileentity;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface IAirHandlerMachine extends IAirHandler {
    /** The pressure above which the machine is in danger. */
    float getDangerPressure();

    /** The faces through which this handler exchanges air with neighbouring handlers. */
    void setConnectedFaces(List<Direction> faces);

    /** One tick of the owning block entity: air flows out to lower-pressure connected neighbours. */
    void tick(BlockEntity owner);

    CompoundTag serializeNBT();

    void deserializeNBT(CompoundTag tag);
}
