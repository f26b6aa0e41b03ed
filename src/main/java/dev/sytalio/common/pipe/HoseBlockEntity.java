package dev.sytalio.common.pipe;

import dev.sytalio.common.air.AirPort;
import dev.sytalio.common.air.AirRegistry;
import dev.sytalio.common.air.AirTargets;
import dev.sytalio.common.air.PneumaticLink;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * Block entity of a hose. It holds no fluid itself; fluid offered to it is passed on to the
 * neighbouring blocks, as long as the hose carries that kind of fluid.
 * <p>
 * A single fill may pass through at most {@link #LONGEST} hoses in a row and visit at most
 * {@link #MOST_VISITS} hoses in total.
 */
public final class HoseBlockEntity extends BlockEntity {

    /**
     * LONGEST bounds the depth of one chain of hoses. MOST_VISITS bounds all hoses reached by one
     * outermost fill, across every branch.
     */
    public static final int LONGEST = 6;
    public static final int HOSE_VOLUME = 250;
    public static final int MOST_VISITS = 32;

    /** Hoses visited by the fill in progress. */
    private static int visits;
    /** Hoses visited by the last finished fill. */
    private static int lastVisits;

    public static int lastVisits() {
        return lastVisits;
    }

    /** The hoses the fill in progress is currently passing through. */
    private static final ThreadLocal<List<BlockPos>> PATH = ThreadLocal.withInitial(ArrayList::new);

    /** One fluid handler per side, plus one for no side. */
    private final LazyOptional<?>[] handlers = new LazyOptional[Direction.values().length + 1];

    private LazyOptional<IFluidHandler> handlerFor(@Nullable Direction face) {
        // Slot 6, one past the last direction, holds the handler for a null side.
        int index = face == null ? Direction.values().length : face.m_122411_();
        // A handler is built on first request, and again after it has been invalidated.
        if (handlers[index] == null || !handlers[index].isPresent()) {
            handlers[index] = LazyOptional.of(() -> new PassThrough(face));
        }
        // The cast holds because the slots only ever hold PassThrough optionals.
        return (LazyOptional<IFluidHandler>) handlers[index];
    }

    /** The pneumatic port of the hose, or null when none is available. */
    @Nullable
    private final AirPort pneumatic = PneumaticLink.port(HOSE_VOLUME);

    public HoseBlockEntity(BlockPos pos, BlockState state) {
        super(PipeRegistry.HOSE_ENTITY.get(), pos, state);
    }

    private boolean airLine() {
        return m_58900_().m_61143_(HoseBlock.AIR);
    }

    private boolean waterLine() {
        return m_58900_().m_61143_(HoseBlock.WATER);
    }

    private final class PassThrough implements IFluidHandler {

        /** The side the fluid comes in from; nothing is passed back out that way. */
        @Nullable
        private final Direction from;

        private PassThrough(@Nullable Direction from) {
            this.from = from;
        }

        @Override
        public int getTanks() {
            // Reporting no tanks means nothing appears stored. Only fill does any work.
            return 0;
        }

        @Override
        @Nonnull
        public FluidStack getFluidInTank(int tank) {
            return FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return 0;
        }

        @Override
        public boolean isFluidValid(int tank, @Nonnull FluidStack stack) {
            return false;
        }

        @Override
        public int fill(FluidStack stack, FluidAction action) {
            List<BlockPos> path = PATH.get();
            // An empty path marks the outermost fill, so the shared visit count starts again from
            // zero.
            if (path.isEmpty()) {
                visits = 0;
            }
            // only the fluid this hose carries passes through
            boolean isWater = stack.getFluid() == Fluids.f_76193_;
            boolean isAir = stack.getFluid() == AirRegistry.AIR.get();
            // The wrong fluid is refused before a visit is counted.
            if (!(isWater && waterLine() || isAir && airLine())) {
                return 0;
            }
            // Only non-empty fills in a level are counted. The 33rd hose reached in one fill
            // returns 0.
            if (f_58857_ != null && !stack.isEmpty()) {
                if (visits >= MOST_VISITS) {
                    return 0;
                }
                visits++;
            }
            // With LONGEST at 6, a seventh hose in a row refuses. The contains check stops a loop
            // from re-entering this hose.
            if (f_58857_ == null || stack.isEmpty() || path.size() >= LONGEST || path.contains(f_58858_)) {
                return 0;
            }
            // The path is popped in the finally block, so an exception cannot leave stale entries
            // for the next fill on this thread.
            path.add(f_58858_);

            try {
                int total = 0;
                for (Direction face : Direction.values()) {
                    // Fluid is never passed back out the side it came in from.
                    if (face == from) {
                        continue;
                    }
                    BlockPos at = f_58858_.m_121945_(face);
                    // Positions already on the path are skipped, so the fluid cannot loop back
                    // through this chain.
                    if (path.contains(at)) {
                        continue;
                    }
                    BlockEntity next = f_58857_.m_7702_(at);
                    // Air goes only to targets that AirTargets allows.
                    if (next == null || (isAir && !AirTargets.allowed(next))) {
                        continue;
                    }
                    // offer each neighbour what the earlier ones did not take
                    FluidStack rest = stack.copy();
                    // Offering 1000 with 400 already taken leaves 600 for this neighbour.
                    rest.shrink(total);
                    if (rest.isEmpty()) {
                        // The loop stops once the whole stack has been taken.
                        break;
                    }
                    // The action is passed on unchanged, so a simulated fill follows the same
                    // route as an executed one.
                    total += next.getCapability(ForgeCapabilities.FLUID_HANDLER, face.m_122424_())
                            .map(handler -> handler.fill(rest, action))
                            .orElse(0);
                }
                return total;
            } finally {
                path.remove(path.size() - 1);
                if (path.isEmpty()) {
                    // lastVisits is updated only when the outermost fill finishes.
                    lastVisits = visits;
                }
            }
        }

        @Override
        @Nonnull
        public FluidStack drain(FluidStack stack, FluidAction action) {
            // A hose never gives fluid back out.
            return FluidStack.EMPTY;
        }

        @Override
        @Nonnull
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // The fluid handler is offered on every side whatever the lines are. fill itself rejects
        // the wrong fluid.
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            return handlerFor(side).cast();
        }
        // The pneumatic capability is exposed only while the hose carries air.
        if (pneumatic != null && airLine()) {
            LazyOptional<T> theirs = pneumatic.capability(cap, side);
            if (theirs.isPresent()) {
                return theirs;
            }
        }
        return super.getCapability(cap, side);
    }

    /** Ticks the pneumatic port of air hoses. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, HoseBlockEntity hose) {
        // The air line is read from the ticked state passed in.
        if (hose.pneumatic != null && state.m_61143_(HoseBlock.AIR)) {
            hose.pneumatic.tick(hose);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // When the pneumatic port is absent, nothing extra is saved or loaded.
        if (pneumatic != null) {
            pneumatic.save(tag);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (pneumatic != null) {
            pneumatic.load(tag);
        }
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        if (pneumatic != null) {
            pneumatic.invalidate();
        }
        // Invalidated handlers make handlerFor build fresh ones on the next request.
        for (LazyOptional<?> each : handlers) {
            if (each != null) {
                each.invalidate();
            }
        }
    }
}
