// Stand-in for PneumaticCraft's PNCCapabilities: the air handler capability tokens.
package me.desht.pneumaticcraft.api;

import me.desht.pneumaticcraft.api.tileentity.IAirHandler;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;

import net.minecraftforge.common.capabilities.Capability;

public final class PNCCapabilities {
    /**
     * These tokens are built directly here, while PneumaticCraft gets them from Forge's
     * CapabilityManager.
     */
    public static final Capability<IAirHandler> AIR_HANDLER_CAPABILITY =
            new Capability<>("pneumaticcraft:air_handler");
    public static final Capability<IAirHandlerMachine> AIR_HANDLER_MACHINE_CAPABILITY =
            new Capability<>("pneumaticcraft:air_handler_machine");
}
