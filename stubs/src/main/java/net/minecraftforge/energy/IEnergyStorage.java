// Stand-in for Forge's IEnergyStorage: a store of Forge Energy that can take energy in and give it out.
package net.minecraftforge.energy;

public interface IEnergyStorage {
    /** Adds up to {@code maxReceive}; returns what was (or, simulated, would be) taken in. */
    int receiveEnergy(int maxReceive, boolean simulate);

    /** Removes up to {@code maxExtract}; returns what was (or, simulated, would be) given out. */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
