package dev.sytalio.cat;

/**
 * Камера водителя: вид при езде и плавное расширение обзора.
 */
public final class RiderView {

    /** вид менять не нужно */
    public static final int KEEP = -1;

    private static final int THIRD_PERSON_BACK = 1;

    /** изменение доли перехода за тик */
    private static final double EASE = 0.08;

    /** вид, выбранный при езде */
    private int chosen = THIRD_PERSON_BACK;
    /** вид до посадки, возвращается при выходе */
    private int outside = KEEP;
    private boolean riding;
    /** доля перехода от 0 до 1 */
    private double blend;

    /** вид, который надо поставить, или {@link #KEEP} */
    public int tick(boolean nowRiding, int current) {
        // On boarding, the current view is kept for the exit and the ride view is set.
        if (nowRiding && !riding) {
            riding = true;
            outside = current;
            return chosen == current ? KEEP : chosen;
        }
        if (nowRiding) {
            // A view picked while riding becomes the ride view next time.
            chosen = current;
            return KEEP;
        }
        // On leaving, the pre-ride view is restored once.
        if (riding) {
            riding = false;
            int back = outside;
            outside = KEEP;
            return back == current ? KEEP : back;
        }
        return KEEP;
    }

    /** плавно доводит расширение обзора до degrees при езде и обратно до нуля без неё */
    public double widen(boolean nowRiding, double degrees) {
        blend = Math.max(0, Math.min(1, blend + (nowRiding ? EASE : -EASE)));
        // Smoothstep 3b² − 2b³; at blend 0.5 it gives half of degrees. 13 ticks take blend from 0
        // to 1.
        return degrees * blend * blend * (3 - 2 * blend);
    }
}
