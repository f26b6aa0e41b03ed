package dev.sytalio.common.lift;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * A lift station and its stored energy.
 *
 * <p>Energy is only taken in while power is required, and only by the first station of
 * a linked lift. Nothing outside can take energy out.</p>
 */
public final class StationBlockEntity extends BlockEntity {
    /** How high the cable above a station is drawn. */
    public static final int CABLE_HEIGHT = 4;

    /**
     * Also the per-call extract limit, so the store itself can hand out everything in one call.
     */
    static final int CAPACITY = 40000;

    /** The most that can go in at once. */
    private static final int INPUT = 1000;

    private static final String ENERGY = "Energy";

    /** The station's battery; marks the block entity changed whenever energy moves. */
    private final class Store extends EnergyStorage {
        private Store() {
            // Capacity, most in per call, most out per call.
            super(CAPACITY, INPUT, CAPACITY);
        }

        @Override
        public int receiveEnergy(int offered, boolean simulate) {
            int taken = super.receiveEnergy(offered, simulate);
            // Simulated or empty moves leave the entity unmarked, so they cause no save.
            if (taken > 0 && !simulate) {
                StationBlockEntity.this.m_6596_();
            }
            return taken;
        }

        @Override
        public int extractEnergy(int requested, boolean simulate) {
            int given = super.extractEnergy(requested, simulate);
            if (given > 0 && !simulate) {
                StationBlockEntity.this.m_6596_();
            }
            return given;
        }

        private void set(int amount) {
            // Loading goes through here, so a stored value is clamped: 50000 reads as 40000 and -5
            // as 0.
            energy = Math.max(0, Math.min(CAPACITY, amount));
        }
    }

    private final Store store = new Store();
    /**
     * Kept in a field so it can be invalidated and replaced. Holders of the old one then see it is
     * gone.
     */
    private LazyOptional<IEnergyStorage> input = input();

    public StationBlockEntity(BlockPos pos, BlockState state) {
        super(LiftRegistry.STATION_ENTITY.get(), pos, state);
    }

    IEnergyStorage energy() {
        return store;
    }

    /** An input-only view of the store: energy goes in, and nothing comes out. */
    private LazyOptional<IEnergyStorage> input() {
        return LazyOptional.of(() -> new IEnergyStorage() {
            @Override
            public int receiveEnergy(int amount, boolean simulate) {
                return store.receiveEnergy(amount, simulate);
            }

            @Override
            public int extractEnergy(int amount, boolean simulate) {
                // Outside holders can never take energy out. The store is only reached directly
                // through energy().
                return 0;
            }

            @Override
            public int getEnergyStored() {
                return store.getEnergyStored();
            }

            @Override
            public int getMaxEnergyStored() {
                return store.getMaxEnergyStored();
            }

            @Override
            public boolean canExtract() {
                return false;
            }

            @Override
            public boolean canReceive() {
                return true;
            }
        });
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        // Energy is only offered while power is required, and only by the station that feeds the lift.
        if (capability == ForgeCapabilities.ENERGY && !m_58901_() && LiftPower.required() && powers()) {
            return input.cast();
        }
        return super.getCapability(capability, side);
    }

    /** Whether this is the first support of its lift; always true off the server. */
    private boolean powers() {
        // Off the server this is always true, because the line lookup needs a ServerLevel. On the
        // server, a station in no line is never first.
        return !(f_58857_ instanceof ServerLevel server)
                || LiftLinking.lineAt(server, f_58858_)
                        .map(line -> line.supports().get(0).equals(f_58858_)).orElse(false);
    }

    /** Hands out a fresh input and tells the neighbours that it changed. */
    void powerChanged() {
        // The old input is invalidated first, so holders drop it. The neighbour update then makes
        // them ask again.
        input.invalidate();
        input = input();
        // A station not yet placed has no level and no neighbours to tell.
        if (f_58857_ != null) {
            f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
        }
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        input.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // The old input was invalidated in invalidateCaps, so a new one is needed.
        input = input();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(ENERGY, store.getEnergyStored());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Through set, so the loaded amount is clamped to the capacity.
        store.set(tag.m_128451_(ENERGY));
    }

    /** Covers the cable drawn above the station. */
    public AABB getRenderBoundingBox() {
        // Must stay in step with CABLE_HEIGHT, or parts of the cable drawn above this box may be
        // culled.
        return new AABB(f_58858_).m_82377_(2.0, 0.0, 2.0).m_82363_(0.0, CABLE_HEIGHT + 1, 0.0);
    }
}
