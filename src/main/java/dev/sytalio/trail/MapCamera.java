package dev.sytalio.trail;

/**
 * The overhead map's projection from world coordinates to screen pixels, shared by the terrain and
 * the overlays drawn over it.
 *
 * <p>{@link #matrix} is the same projection reduced to a model matrix, so the two agree about every
 * point.</p>
 *
 * @param yaw       rotation about the vertical axis, in degrees
 * @param tilt      lean of the view, in degrees
 * @param scale     pixels per block
 * @param screenX   screen x of the camera centre
 * @param screenY   screen y of the camera centre
 * @param focusX    the world-space point held at the centre
 * @param focusY    world y
 * @param focusZ    world z
 */
public record MapCamera(double yaw, double tilt,
                        double scale, double screenX, double screenY,
                        double focusX, double focusY, double focusZ) {

    /**
     * A world point on screen, in the map widget's own pixels.
     *
     * @return {@code [screenX, screenY, depth]}
     */
    public double[] project(double x, double y, double z) {
        double ex = x - focusX, ey = y - focusY, ez = z - focusZ;

        double t = Math.toRadians(yaw);
        double e = Math.toRadians(tilt);

        // Yaw turns the offset about the vertical axis. At yaw 0, horizontal is ex and grade is
        // ez.
        double horizontal = ex * Math.cos(t) + ez * Math.sin(t);
        double grade = -ex * Math.sin(t) + ez * Math.cos(t);

        // At tilt 90 this gives sy = grade and depth = ey, a view from straight above. A higher
        // world y moves the point up the screen.
        double sy = grade * Math.sin(e) - ey * Math.cos(e);
        double depth = grade * Math.cos(e) + ey * Math.sin(e);

        // Depth is scaled as well, so all three outputs are in pixels.
        return new double[] { screenX + horizontal * scale, screenY + sy * scale, depth * scale };
    }

    /**
     * The same camera as a column-major model matrix.
     *
     * <p>Recovered from {@link #project} rather than restated, so the two cannot be made to disagree by
     * editing one.</p>
     */
    public float[] matrix() {
        // project is affine, so the origin plus the images of the unit axes reproduce it exactly.
        double[] origin = project(0, 0, 0);
        double[][] columns = { project(1, 0, 0), project(0, 1, 0), project(0, 0, 1) };

        float[] m = new float[16];
        for (int c = 0; c < 3; c++) {
            // Column c is the image of axis c less the origin, stored at c * 4 + r for
            // column-major order.
            for (int r = 0; r < 3; r++) m[c * 4 + r] = (float) (columns[c][r] - origin[r]);
        }
        // The translation goes in the last column, elements 12 to 14.
        m[12] = (float) origin[0];
        m[13] = (float) origin[1];
        m[14] = (float) origin[2];
        m[15] = 1;
        return m;
    }
}
