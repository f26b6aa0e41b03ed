package dev.sytalio.common.lift;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.ModList;

/**
 * Whether running a chairlift costs Forge Energy, drawn from the bottom station of its line.
 *
 * <p>Off by default, and only in effect while one of the configured generator mods is installed.</p>
 */
public final class LiftPower
{
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.ConfigValue<Boolean> REQUIRE;
    public static final ForgeConfigSpec.IntValue PER_TICK;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> GENERATOR_MODS;

    static
    {
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("lifts");
        REQUIRE = builder
                .comment("Whether running lifts need Forge Energy fed to their bottom station.",
                        "Only takes effect while one of the generator mods is installed.")
                .define("requirePower", false);
        PER_TICK = builder
                .comment("Energy a running lift uses each tick.")
                .defineInRange("energyPerTick", 40, 0, 40_000);
        GENERATOR_MODS = builder
                .comment("Ids of mods that can make power.")
                .defineList("generatorMods",
                        List.of("enderio", "mekanism", "thermal", "immersiveengineering", "powah", "createaddition"),
                        id -> id instanceof String);
        builder.pop();
        SPEC = builder.build();
    }

    /** Decides whether power is required; false until the config has loaded. */
    static BooleanSupplier requirement;

    private LiftPower()
    {
    }

    /**
     * Static blocks run in textual order, so SPEC, REQUIRE and GENERATOR_MODS exist before this
     * lambda is created. The lambda reads them again on every call.
     */
    static
    {
        requirement = () -> SPEC.isLoaded()
                && decide(REQUIRE.get(), GENERATOR_MODS.get());
    }

    /** Whether the line needs feeding. Off unless asked for, and moot without anything to feed it with. */
    public static boolean required()
    {
        return requirement.getAsBoolean();
    }

    /** Whether power is required: only when wanted and one of the generator mods is loaded. */
    static boolean decide(final boolean wanted, final List<? extends String> generators)
    {
        // The mod list is checked on every call. An empty generator list means power is never
        // required.
        return wanted && generators.stream().anyMatch(ModList.get()::isLoaded);
    }

    /**
     * Pull a line's running cost from its station's energy storage.
     *
     * @param store  the station's storage, or null when there is none to draw from
     * @param cost   the energy to draw this tick
     * @param before whether the line was powered last tick, returned when there is no storage
     * @return whether the line is powered this tick
     */
    public static boolean draw(final @Nullable IEnergyStorage store, final int cost, final boolean before)
    {
        // Nothing to draw from: keep the line as it was.
        if (store == null)
        {
            return before;
        }
        // Only draw when the whole cost can be paid.
        if (store.extractEnergy(cost, true) < cost)
        {
            return false;
        }
        store.extractEnergy(cost, false);
        return true;
    }
}
