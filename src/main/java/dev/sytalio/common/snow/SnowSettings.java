/*
 * Builds one Forge config spec in the static block, with sections for snow, storms and skiing,
 * each value defined with its default and range. Every reader checks SPEC.isLoaded() first and
 * falls back to the built-in defaults, so settings can be read before the config file has loaded.
 */
package dev.sytalio.common.snow;

import net.minecraftforge.common.ForgeConfigSpec;

/** Settings for snow, storms and skiing, with the usual values while the config is not loaded. */
public final class SnowSettings
{
	/**
	 * Here deepestPowder is in eighths of a block, though the config holds it in whole blocks.
	 */
	public record Values(boolean slopeOrdinarySnow, int fallTicks, int deepestPowder, int settleTicks) {}

	private static final Values USUAL = new Values(true, 4500, 24, 4000);
	/**
	 * This is the lower bound for both tick settings, so neither snowfall nor settling can go
	 * faster than one eighth per 200 ticks.
	 */
	private static final int FASTEST = 200;

	public static final ForgeConfigSpec SPEC;

	private static final ForgeConfigSpec.BooleanValue SLOPE;
	private static final ForgeConfigSpec.IntValue FALL_TICKS, DEEPEST, SETTLE_TICKS;

	private static final ForgeConfigSpec.BooleanValue DISPLACE;

	/** Out of 1000 eighths of snow that skiers move, how many are lost. */
	private static final ForgeConfigSpec.IntValue LOSS;
	private static final ForgeConfigSpec.BooleanValue MOGULS;
	/**
	 * These are the defaults passed to define and defineInRange below.
	 */
	private static final boolean DISPLACE_USUAL = true;
	private static final int LOSS_USUAL = 30;

	/**
	 * The final fields are assigned here. Each push opens a section and the matching pop closes
	 * it, so the definitions between them fall in that section.
	 */
	static
	{
		var builder = new ForgeConfigSpec.Builder();

		builder.push("snow");
		SLOPE = builder
			.comment(
				"Whether ordinary snow layers turn into the mod's sloped snow.",
				"Snow already turned stays so, and is removed with the mod.",
				"When false, storms put no powder on ordinary snow layers.")
			.define("slopeOrdinarySnow", USUAL.slopeOrdinarySnow());
		builder.pop();

		builder.push("storms");
		FALL_TICKS = builder
			.comment("Ticks of snowfall for one eighth of a block of powder to land on a spot.")
			.defineInRange("ticksPerEighth", USUAL.fallTicks(), FASTEST, 1_000_000);
		// The default is 24 / 8 = 3 blocks; get multiplies by 8 again, so a setting of 5 yields 40
		// eighths.
		DEEPEST = builder
			.comment("The most powder, in blocks, that storms put on a spot. 0 for none.")
			.defineInRange("deepestPowderBlocks", USUAL.deepestPowder() / 8, 0, 8);
		SETTLE_TICKS = builder
			.comment("Ticks of clear weather for one eighth of a block of powder to settle.")
			.defineInRange("settleTicksPerEighth", USUAL.settleTicks(), FASTEST, 1_000_000);
		builder.pop();

		builder.push("skiing");
		DISPLACE = builder
			.comment("Whether skiers move snow aside, cutting grooves and throwing it up beside them.")
			.define("displaceSnow", DISPLACE_USUAL);
		LOSS = builder
			.comment(
				"Out of 1000 eighths of snow that skiing moves, how many are lost, so that busy runs thin.",
				"0 for none.")
			.defineInRange("lossPerMille", LOSS_USUAL, 0, 1000);
		MOGULS = builder
			.comment("Whether hard turns on steep, snowy slopes pile packed moguls downhill of the turn.")
			.define("moguls", true);
		builder.pop();

		SPEC = builder.build();
	}

	private SnowSettings() {}

	public static boolean displaceSnow() { return SPEC.isLoaded() ? DISPLACE.get() : DISPLACE_USUAL; }
	/**
	 * This reads true while the spec is unloaded, matching the default given to define.
	 */
	public static boolean moguls() { return !SPEC.isLoaded() || MOGULS.get(); }
	public static int lossPerMille() { return SPEC.isLoaded() ? LOSS.get() : LOSS_USUAL; }

	public static Values get()
	{
		// Once the spec is loaded, each call builds a new record from the live values; before
		// that, it returns the shared USUAL.
		return SPEC.isLoaded()
			? new Values(SLOPE.get(), FALL_TICKS.get(), DEEPEST.get() * 8, SETTLE_TICKS.get())
			: USUAL;
	}
}
