package dev.sytalio.client.cat;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.model.geom.builders.CubeListBuilder;

/** Layout of the Snowcat's model — cubes, tracks, wheels, axles, bin and shadow. */
record CatBuild(Map<CatModels.Shape, Consumer<CubeListBuilder>> cubes,
        int trackBack, int trackFront, float wheelSide, float wheelRadius, float wheelHeight,
        int[] axles, int binFloor, int binFull, float shadow) {}
