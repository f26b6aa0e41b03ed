// Stand-in for Forge's ForgeFlowingFluid: a fluid with a source and a flowing form sharing one type.
package net.minecraftforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.level.material.Fluid;

public abstract class ForgeFlowingFluid extends Fluid {
    /**
     * Ignores its properties, unlike Forge, which keeps the type and both fluid forms they supply.
     */
    protected ForgeFlowingFluid(Properties properties) {
    }

    /** The fluid's type and its two forms, given as suppliers so they can be named before registration. */
    public static class Properties {
        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> source,
                Supplier<? extends Fluid> flowing) {
        }
    }

    /** The source form. */
    public static class Source extends ForgeFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }
    }

    /** The flowing form. */
    public static class Flowing extends ForgeFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }
    }
}
