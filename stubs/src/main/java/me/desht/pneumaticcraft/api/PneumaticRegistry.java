// Stand-in for PneumaticCraft's PneumaticRegistry: the entry point to its API.
package me.desht.pneumaticcraft.api;

import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachineFactory;
import me.desht.pneumaticcraft.common.pressure.MachineAirHandler;

public final class PneumaticRegistry {
    private static final IPneumaticCraftInterface INSTANCE = () -> MachineAirHandler.FACTORY;

    public static IPneumaticCraftInterface getInstance() {
        return INSTANCE;
    }

    /** The parts of the API that are reached through {@link #getInstance()}. */
    public interface IPneumaticCraftInterface {
        /**
         * Only the factory is offered here, while PneumaticCraft's interface offers many more
         * parts of its API.
         */
        IAirHandlerMachineFactory getAirHandlerMachineFactory();
    }
}
