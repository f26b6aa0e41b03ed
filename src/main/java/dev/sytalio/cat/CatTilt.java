package dev.sytalio.cat;

/**
 * Плавный наклон корпуса по земле.
 */
public final class CatTilt {

    /** доля, на которую наклон за шаг подтягивается к наклону земли */
    private static final double EASE = 0.25;

    private CatTilt() {}

    /** сдвигает наклон к тому, каким он был бы по земле */
    public static double ease(double now, double ground) {
        // Closes a quarter of the gap per call; from 0 toward 1 this gives 0.25, 0.4375, 0.578.
        return now + EASE * (ground - now);
    }

    /**
     * Поворачивает вектор из осей корпуса с учётом наклона.
     *
     * @param pitch наклон вдоль
     * @param roll наклон поперёк
     * @param ahead вперёд, блоки
     * @param right вправо, блоки
     * @param up вверх, блоки
     * @return вперёд, вправо и вверх после наклона
     */
    public static double[] apply(double pitch, double roll, double ahead, double right, double up) {
        // сначала крен
        double sideways = Math.hypot(1, roll);
        // Roll is a slope, not an angle; dividing by hypot(1, roll) rotates without changing the
        // length.
        double leanedRight = (right - roll * up) / sideways;
        double leanedUp = (up + roll * right) / sideways;
        // затем тангаж
        double forward = Math.hypot(1, pitch);
        // Pitch turns ahead and up the same way; right is left as rolled.
        return new double[]{
                (ahead - pitch * leanedUp) / forward,
                leanedRight,
                (leanedUp + pitch * ahead) / forward
        };
    }
}
