// Stand-in for Forge's IFluidHandler: tanks that fluid can be filled into and drained from.
package net.minecraftforge.fluids.capability;

import javax.annotation.Nonnull;

import net.minecraftforge.fluids.FluidStack;

public interface IFluidHandler {
    /** Whether a fill or drain really happens or is only worked out. */
    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }

    int getTanks();

    @Nonnull
    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, @Nonnull FluidStack stack);

    /** Fills up to the resource's amount; returns how much was (or would be) filled. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains up to the resource's amount of that fluid; returns what was (or would be) drained. */
    @Nonnull
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to maxDrain of whatever is held; returns what was (or would be) drained. */
    @Nonnull
    FluidStack drain(int maxDrain, FluidAction action);
}
