// Stand-in for Forge's FMLEnvironment: which physical side is running; the launcher sets it.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/**
 * Here dist can be reassigned, unlike Forge, where it is final and set by the loader.
 */
public class FMLEnvironment {
    /** The physical side; a dedicated server unless the launcher starts a client. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
