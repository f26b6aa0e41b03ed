// Stand-in for Forge's FluidTank: one tank of a capacity, holding one fluid its validator accepts.
package net.minecraftforge.fluids.capability.templates;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

public class FluidTank implements IFluidHandler {
    private final Predicate<FluidStack> validator;
    @Nonnull
    private FluidStack fluid = FluidStack.EMPTY;
    private final int capacity;

    /** A tank that takes any fluid. */
    public FluidTank(int capacity) {
        this(capacity, stack -> true);
    }

    public FluidTank(int capacity, Predicate<FluidStack> validator) {
        this.capacity = capacity;
        this.validator = validator;
    }

    public boolean isFluidValid(FluidStack stack) {
        return validator.test(stack);
    }

    public int getCapacity() {
        return capacity;
    }

    @Nonnull
    public FluidStack getFluid() {
        return fluid;
    }

    public int getFluidAmount() {
        return fluid.getAmount();
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    /** Replaces the contents outright, without asking the validator. */
    public void setFluid(@Nonnull FluidStack stack) {
        // Stores a copy, unlike Forge, which keeps the caller's stack object itself, so later
        // changes to that stack reach the tank there but not here.
        fluid = stack.isEmpty() ? FluidStack.EMPTY : stack.copy();
    }

    /** Room left, in mB. */
    private int space() {
        return Math.max(0, capacity - fluid.getAmount());
    }

    /** Replaces the contents with the fluid the tag holds, as {@link #writeToNBT} wrote it. */
    public FluidTank readFromNBT(CompoundTag tag) {
        fluid = FluidStack.loadFluidStackFromNBT(tag);
        return this;
    }

    /** Writes the contents into the tag and returns it. */
    public CompoundTag writeToNBT(CompoundTag tag) {
        fluid.writeToNBT(tag);
        return tag;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    @Nonnull
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return getCapacity();
    }

    @Override
    public boolean isFluidValid(int tank, @Nonnull FluidStack stack) {
        return isFluidValid(stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !isFluidValid(resource)) return 0;
        // A tank holds one fluid: another fluid is refused until this one is drained away.
        if (!fluid.isEmpty() && !fluid.isFluidEqual(resource)) return 0;
        int filled = Math.min(space(), resource.getAmount());
        if (filled <= 0 || action.simulate()) return Math.max(0, filled);
        // No change hook runs after a fill or a drain, unlike Forge's FluidTank, which calls
        // onContentsChanged() so that a subclass can react.
        if (fluid.isEmpty()) fluid = new FluidStack(resource.getFluid(), filled);
        else fluid.grow(filled);
        return filled;
    }

    @Override
    @Nonnull
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !resource.isFluidEqual(fluid)) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    @Nonnull
    public FluidStack drain(int maxDrain, FluidAction action) {
        int drained = Math.min(maxDrain, fluid.getAmount());
        if (drained <= 0) return FluidStack.EMPTY;
        FluidStack out = new FluidStack(fluid.getFluid(), drained);
        if (action.execute()) {
            fluid.shrink(drained);
            if (fluid.isEmpty()) fluid = FluidStack.EMPTY;
            }
        return out;
    }
}
