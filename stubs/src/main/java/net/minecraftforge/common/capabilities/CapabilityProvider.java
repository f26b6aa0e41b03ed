// Stand-in for Forge's CapabilityProvider: the base of block entities; has nothing attached of its own.
package net.minecraftforge.common.capabilities;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public abstract class CapabilityProvider<B extends ICapabilityProvider> implements ICapabilityProvider {
    /** Nothing is attached here, so every capability is absent unless a subclass offers it. */
    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // Forge's provider would also look in capabilities attached through
        // AttachCapabilitiesEvent, but this one never gathers any.
        return LazyOptional.empty();
    }

    /** Called when the holder goes away; subclasses invalidate the optionals they handed out. */
    public void invalidateCaps() {
    }

    /** Called when the holder comes back; subclasses hand out fresh optionals. */
    public void reviveCaps() {
    }
}
