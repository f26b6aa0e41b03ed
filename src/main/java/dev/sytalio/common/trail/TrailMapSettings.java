/*
 * Builds the config spec for the trail maps, under a trailmaps section, and reads its two values:
 * the map radius and the terrain tiles checked again per opening. Each reader falls back to the
 * built-in usual value while the spec is not loaded.
 */
package dev.sytalio.common.trail;

import net.minecraftforge.common.ForgeConfigSpec;

/** The trail map settings of The Pistes of Plenty. */
public final class TrailMapSettings {

  private static final int RADIUS_USUAL = 1024;

  private static final int TILES_USUAL = 4;

  /**
   * The values come from this spec only once it is loaded; until then the readers use the usual
   * constants.
   */
  public static final ForgeConfigSpec SPEC;

  private static final ForgeConfigSpec.IntValue RADIUS;
  private static final ForgeConfigSpec.IntValue TILES;

  static {
    ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
    builder.push("trailmaps");
    // Accepts 128 to 4096 blocks and defaults to the same 1024 used as the fallback.
    RADIUS = builder
        .comment(
            "How far from the reader, in blocks, a trail or lift still counts for their map.",
            "A smaller number keeps the map of a huge world small.")
        .defineInRange("radius", RADIUS_USUAL, 128, 4096);
    // Accepts 1 to 16 tiles per opening.
    TILES = builder
        .comment(
            "The most terrain tiles (128 by 128 blocks) looked at again each time a map is opened.",
            "Higher numbers bring the map up to date sooner but cost the server more when it opens.")
        .defineInRange("tilesPerOpening", TILES_USUAL, 1, 16);
    builder.pop();
    SPEC = builder.build();
  }

  private TrailMapSettings() {}

  /** Blocks from the reader. */
  public static int radius() {
    // Unloaded and untouched configs both give 1024, so the result does not depend on load timing.
    return SPEC.isLoaded() ? RADIUS.get() : RADIUS_USUAL;
  }

  /** Tiles looked at again each time a map is opened. */
  public static int tilesPerOpening() {
    return SPEC.isLoaded() ? TILES.get() : TILES_USUAL;
  }
}
