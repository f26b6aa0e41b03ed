package dev.sytalio.common.air;

import com.mojang.logging.LogUtils;

import dev.sytalio.common.snow.SnowFanBlockEntity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

/**
 * <p>Which mods give a snow gun its air.</p>
 *
 * <p>Every use of PneumaticCraft goes through here: it checks once that the
 * mod is installed in a supported version, and turns a linkage failure in
 * PneumaticCraft's API into a logged error that switches air support off
 * instead of a crash.</p>
 */
public final class PneumaticLink {

    /**
     * Boxed so that null means not yet checked. Once set it is kept, and failed() can turn it
     * false for the rest of the run.
     */
    private static Boolean loaded;

    private PneumaticLink() {}

    /**
     * Whether PneumaticCraft is installed in a version the air support was
     * written for, and has not failed to link since.
     */
    public static boolean loaded() {
        if (loaded == null) {
            // A call made before the mod list exists answers false, and that answer is kept.
            Optional<? extends ModContainer> mod = ModList.get() == null
                    ? Optional.empty()
                    : ModList.get().getModContainerById("pneumaticcraft");
            loaded = mod.isPresent() && supportedBuild(mod.get().getModInfo().getVersion().toString());
        }
        return loaded;
    }

    /**
     * Whether the installed build is one the air support was written for;
     * logs a warning when it is not.
     */
    private static boolean supportedBuild(String version) {
        if (PneumaticVersions.supported(version)) {
            return true;
        }
        LogUtils.getLogger().warn(
                "PneumaticCraft {} is not a version Pistes O' Plenty's air support was written for "
                        + "(6.0.23 and later 6.x); snow guns will use their own air only.",
                version);
        return false;
    }

    /**
     * Turns air support off after PneumaticCraft's API did not link as
     * expected, and logs why.
     */
    private static void failed(Throwable failure) {
        // From here on, loaded() is false, so port() returns null and feed() does nothing.
        loaded = false;
        LogUtils.getLogger().error(
                "PneumaticCraft's API did not match what Pistes O' Plenty expected; its air support is off",
                failure);
    }

    /** A tank of a snow gun's volume, or {@code null} when there is no link. */
    @Nullable
    public static AirPort port() {
        return port(PneumaticAir.GUN_VOLUME);
    }

    /** A tank of the given volume, or {@code null} when there is no link. */
    @Nullable
    public static AirPort port(int volume) {
        if (!loaded()) {
            return null;
        }
        try {
            // This is the first place PneumaticCraft's classes are touched, so a missing class or
            // changed signature surfaces here as a LinkageError.
            return PneumaticAir.create(volume);
        } catch (LinkageError | RuntimeException failure) {
            failed(failure);
            return null;
        }
    }

    /**
     * Lets the fan push air into the PneumaticCraft machines beside it,
     * paid for from its energy; does nothing without a link. Returns the units given.
     */
    public static int feed(Level level, BlockPos pos, SnowFanBlockEntity.Buffer energy, int wanted) {
        if (!loaded()) {
            return 0;
        }
        try {
            return PneumaticFeed.feed(level, pos, energy, wanted);
        } catch (LinkageError failure) {
            failed(failure);
            return 0;
        }
    }

    /** The sides the fan feeds air through: all of them. */
    static Direction[] sides() {
        // This order decides which neighbour is served first when the wanted air runs out.
        return Direction.values();
    }
}
