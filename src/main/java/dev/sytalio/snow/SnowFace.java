package dev.sytalio.snow;

import java.util.List;

/**
 * One flat polygon of a snow cell's mesh, in cell-local coordinates
 * (0..1 across x and z).
 *
 * @param side the wall the face lies on, or null for the top surface
 * @param points three or four corners in order
 */
public record SnowFace(Side side, List<double[]> points) {
}
