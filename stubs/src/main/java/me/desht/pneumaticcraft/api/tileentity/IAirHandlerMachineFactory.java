// Stand-in for PneumaticCraft's IAirHandlerMachineFactory: makes machine air handlers.
package me.desht.pneumaticcraft.api.tileentity;

public interface IAirHandlerMachineFactory {
    /** A handler of the given volume rated at tier one (in danger above 5 bar). */
    IAirHandlerMachine createTierOneAirHandler(int volume);
}
