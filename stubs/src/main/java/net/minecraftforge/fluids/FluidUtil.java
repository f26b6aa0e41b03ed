// Stand-in for Forge's FluidUtil: finds the fluid handler an item stack carries.
package net.minecraftforge.fluids;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.IFluidHandler;

public final class FluidUtil {
    /**
     * The fluid handler of the stack's item. Items get one only by attaching it as a capability,
     * and no item of this stand-in has any (it has no buckets or tanks as items), so every stack
     * answers empty.
     */
    public static LazyOptional<IFluidHandler> getFluidHandler(ItemStack stack) {
        return LazyOptional.empty();
    }
}
