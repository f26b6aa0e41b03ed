// Stand-in for Forge's FluidStack: an amount of one fluid, in millibuckets.
package net.minecraftforge.fluids;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    /** No fluid at all. */
    public static final FluidStack EMPTY = new FluidStack(Fluids.f_76191_, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        // A null fluid becomes the empty fluid here, unlike Forge, which throws
        // IllegalArgumentException for a null or unregistered fluid.
        this.fluid = fluid == null ? Fluids.f_76191_ : fluid;
        this.amount = amount;
    }

    /** The fluid; the empty fluid for an empty stack. */
    public Fluid getFluid() {
        return isEmpty() ? Fluids.f_76191_ : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack");
        this.amount = amount;
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(int amount) {
        setAmount(this.amount - amount);
    }

    public boolean isEmpty() {
        return fluid == Fluids.f_76191_ || amount <= 0;
    }

    /** Whether both stacks hold the same fluid, whatever the amounts. */
    public boolean isFluidEqual(FluidStack other) {
        // Empty stacks never match here, unlike Forge, which compares only the fluids and tags, so
        // two empty stacks match there.
        return !isEmpty() && !other.isEmpty() && fluid == other.fluid;
    }

    public FluidStack copy() {
        return new FluidStack(fluid, amount);
    }

    /** Writes the fluid's registry name as "FluidName" and the amount as "Amount". */
    public CompoundTag writeToNBT(CompoundTag tag) {
        ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(getFluid());
        tag.m_128359_("FluidName", id == null ? "minecraft:empty" : id.toString());
        tag.m_128405_("Amount", getAmount());
        return tag;
    }

    /** The stack {@link #writeToNBT} wrote; empty when the tag names no known fluid. */
    public static FluidStack loadFluidStackFromNBT(CompoundTag tag) {
        if (tag == null || !tag.m_128441_("FluidName")) return EMPTY;
        Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(new ResourceLocation(tag.m_128461_("FluidName")));
        FluidStack stack = new FluidStack(fluid, tag.m_128451_("Amount"));
        return stack.isEmpty() ? EMPTY : stack;
    }

    @Override
    public String toString() {
        return isEmpty() ? "FluidStack[empty]" : "FluidStack[" + amount + " mB of " + fluid + "]";
    }
}
