package dev.sytalio.ski;

/**
 * Free look keeps steering on a frozen yaw while the key is held and eases
 * the view back to it over a few ticks after release. The frozen yaw, not
 * the eased view, becomes the course once the return finishes.
 */
public final class FreeLook {

    public static final int RETURN_TICKS = 5;

    public record Result(float steerYaw, float viewYaw) {}

    private boolean engaged;
    private boolean hasLast;
    private float last;
    private float frozen;
    private int returning;

    /**
     * Held: steer on the frozen yaw and pass the view through. Released while engaged: steer on
     * the frozen yaw and ease the view toward it. Otherwise both follow the view.
     */
    public Result tick(boolean held, float viewYaw) {
        if (held) {
            if (!engaged) {
                engaged = true;
                // The yaw from the last free tick is used if there is one, so turning the view on
                // the press tick does not move the course.
                frozen = hasLast ? last : viewYaw;
            }
            // A re-press during the return cancels it and keeps the same frozen yaw.
            returning = 0;
            return new Result(frozen, viewYaw);
        }
        if (engaged) {
            if (returning == 0) returning = RETURN_TICKS;
            // Each tick closes 1/returning of the remaining gap. Over 5,4,3,2,1 the last tick
            // divides by 1 and lands exactly on the frozen yaw.
            float view = viewYaw + SkiPhysics.wrap(frozen - viewYaw) / returning;
            if (--returning == 0) {
                engaged = false;
                last = frozen;
            }
            return new Result(frozen, view);
        }
        hasLast = true;
        last = viewYaw;
        return new Result(viewYaw, viewYaw);
    }

    public void reset() {
        engaged = false;
        hasLast = false;
        returning = 0;
    }
}
