package dev.sytalio.common.snow;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Compressed air as a gun burns it.
 *
 * <p>The fluid is found by name in the registry rather than by reference.
 */
public final class GunAir {
	/** The compressed air fluid's registry name. */
	public static final ResourceLocation FLUID = new ResourceLocation("sytalio", "compressed_air");

	/** What fills the air tank. */
	static Predicate<FluidStack> accepts = registered();

	private GunAir() {}

	/** Matches the registered compressed air fluid; matches nothing while none is registered. */
	static Predicate<FluidStack> registered() {
		// The registry is looked up on every test, so a fluid registered after this class loads
		// still matches.
		return stack -> {
			Fluid air = ForgeRegistries.FLUIDS.getValue(FLUID);
			return air != null && stack.getFluid() == air;
		};
	}

	/** Whether this fluid is compressed air. */
	public static boolean isAir(FluidStack stack) {
		return accepts.test(stack);
	}

	/** A tank that pays in fluid. */
	public static AirSource fromTank(FluidTank tank) {
		return new AirSource() {
			@Override
			public double available(int milliBuckets) {
				// The share of the request the tank can pay. 250 held against 1000 asked gives
				// 0.25.
				return GunPower.fraction(tank.getFluidAmount(), milliBuckets);
			}

			@Override
			public void use(int milliBuckets) {
				// Draining is real, not simulated. A Forge tank drains no more than it holds.
				tank.drain(milliBuckets, IFluidHandler.FluidAction.EXECUTE);
			}
		};
	}
}
