// Stand-in for Forge's FluidType: the physical properties shared by a fluid's source and flowing forms.
package net.minecraftforge.fluids;

public class FluidType {
    /**
     * Nothing reads these fields back except toString, unlike Forge's FluidType, which offers
     * getters such as getDensity() and getViscosity().
     */
    private final int density;
    private final int viscosity;
    private final boolean canSwim;
    private final boolean canDrown;
    private final boolean canPushEntity;
    private final boolean supportsBoating;

    public FluidType(Properties properties) {
        this.density = properties.density;
        this.viscosity = properties.viscosity;
        this.canSwim = properties.canSwim;
        this.canDrown = properties.canDrown;
        this.canPushEntity = properties.canPushEntity;
        this.supportsBoating = properties.supportsBoating;
    }

    @Override
    public String toString() {
        return "FluidType[density=" + density + ", viscosity=" + viscosity + ", swim=" + canSwim
                + ", drown=" + canDrown + ", push=" + canPushEntity + ", boating=" + supportsBoating + "]";
    }

    /** A builder of a fluid type's properties, starting from water-like defaults. */
    public static final class Properties {
        private int density = 1000;
        private int viscosity = 1000;
        private boolean canSwim = true;
        private boolean canDrown = true;
        private boolean canPushEntity = true;
        private boolean supportsBoating;

        private Properties() {}

        public static Properties create() {
            return new Properties();
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties canPushEntity(boolean canPushEntity) {
            this.canPushEntity = canPushEntity;
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            this.supportsBoating = supportsBoating;
            return this;
        }
    }
}
