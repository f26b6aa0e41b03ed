// Stand-in for Minecraft's Fluids: no fluid, water and lava, registered under their vanilla names.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only empty, water and lava are registered in this stub; Minecraft also registers flowing_water
 * and flowing_lava.
 */
public class Fluids {
    /** EMPTY: no fluid. */
    public static final Fluid f_76191_ = register("empty", new Fluid() {
    });
    /** WATER. */
    public static final Fluid f_76193_ = register("water", new Fluid() {
        @Override
        BlockState legacyBlock() {
            return Blocks.f_49990_.m_49966_();
        }
    });

    /** LAVA. */
    public static final Fluid f_76195_ = register("lava", new Fluid() {
        @Override
        BlockState legacyBlock() {
            return Blocks.f_49991_.m_49966_();
        }
    });

    private static Fluid register(String name, Fluid fluid) {
        return BuiltInRegistries.f_257020_.register(new ResourceLocation("minecraft", name), fluid);
    }
}
