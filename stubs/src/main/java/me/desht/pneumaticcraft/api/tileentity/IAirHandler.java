// Stand-in for PneumaticCraft's IAirHandler: a volume of air whose pressure is air over volume.
package me.desht.pneumaticcraft.api.tileentity;

public interface IAirHandler {
    /** Pressure in bar: the air held divided by the volume. */
    float getPressure();

    /** Air held, in mL at one bar. */
    int getAir();

    /** Adds air; a negative amount takes it away. */
    void addAir(int amount);

    /** Volume in mL. */
    int getVolume();
}
