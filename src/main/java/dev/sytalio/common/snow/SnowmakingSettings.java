package dev.sytalio.common.snow;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * What a server asks of its guns: whether they need power or air, whether they snow anywhere, and
 * how many snow-laying calls they may make a tick between them.
 */
public final class SnowmakingSettings {

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue REQUIRE_POWER;
    private static final ForgeConfigSpec.BooleanValue REQUIRE_AIR;
    private static final ForgeConfigSpec.BooleanValue ANYWHERE;
    private static final ForgeConfigSpec.IntValue MAX_PER_TICK;

    static {
        ForgeConfigSpec.Builder spec = new ForgeConfigSpec.Builder();
        spec.push("snowmaking");

        REQUIRE_POWER = spec.comment("Whether fan guns and compressors need Forge Energy.",
                "Air given to a PneumaticCraft machine always costs power, whatever this says.")
                .define("requirePower", false);
        REQUIRE_AIR = spec.comment("Whether fixed guns need air as well as water.")
                .define("requireAir", false);
        ANYWHERE = spec.comment("Whether guns make snow where the biome would not let it snow.")
                .define("anywhere", false);
        // The range starts at 1, so a loaded config always allows at least one call a tick.
        MAX_PER_TICK = spec.comment("The most snow-laying calls all guns together make in a server tick.")
                .defineInRange("maxPerTick", SnowmakingSettings.MAX_USUAL, 1, 4096);

        spec.pop();
        SPEC = spec.build();
    }

    private SnowmakingSettings() {}

    /**
     * Until the config is loaded this answers false, so a gun needs no power.
     */
    static BooleanSupplier requirePower = () -> SPEC.isLoaded() && REQUIRE_POWER.get();

    /**
     * Replaces the answer to whether power is needed, for game tests that run with no config
     * loaded; passing null gives the config's answer back.
     */
    public static void overridePower(BooleanSupplier answer) {
        // Null puts back the same rule the field starts with.
        requirePower = answer != null ? answer : () -> SPEC.isLoaded() && REQUIRE_POWER.get();
    }

    static BooleanSupplier requireAir = () -> SPEC.isLoaded() && REQUIRE_AIR.get();

    /**
     * A new supplier is made each time, and it reads the config on every call rather than once.
     */
    static BooleanSupplier configured() {
        return () -> SPEC.isLoaded() && ANYWHERE.get();
    }

    /**
     * This must match the maxPerTick default, or the limit would jump when the config loads.
     */
    static final int MAX_USUAL = 48;

    /**
     * Until the config is loaded, the usual figure of 48 is used.
     */
    static IntSupplier maxPerTick = () -> SPEC.isLoaded() ? MAX_PER_TICK.get() : MAX_USUAL;

    public static boolean requirePower() { return requirePower.getAsBoolean(); }

    public static boolean requireAir() { return requireAir.getAsBoolean(); }

    public static int maxPerTick() { return maxPerTick.getAsInt(); }
}
