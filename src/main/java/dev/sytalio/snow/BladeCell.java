package dev.sytalio.snow;

// One column under a blade: its offset ahead of and to the right of the blade, the
// ground and snow depth in eighths, whether snow may rest on it, and the most it holds.
public record BladeCell(double ahead, double right, int ground, int depth, boolean open, int most) {

    /**
     * Top of the snow in eighths: ground plus depth, the ground alone when depth is zero.
     */
    public int surface() {
        return ground + depth;
    }
}
