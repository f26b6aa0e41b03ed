package dev.sytalio.common.air;

import dev.sytalio.common.snow.AirSource;

import javax.annotation.Nonnull;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/** Where a line gets its air. */
public interface AirPort extends AirSource
{
    /** Ticks with the block entity that holds this port. */
    void tick(BlockEntity entity);

    /** Capabilities this port exposes on the given side. */
    @Nonnull
    <T> LazyOptional<T> capability(Capability<T> cap, Direction side);

    /**
     * Writes this port's state into the tag of the block entity that holds it.
     */
    void save(CompoundTag tag);

    /**
     * Reads back the keys save wrote.
     */
    void load(CompoundTag tag);

    /** Drops any handlers this port handed out. */
    void invalidate();
}
