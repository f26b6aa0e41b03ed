package dev.sytalio.cat;

import java.util.ArrayList;
import java.util.List;

/**
 * Прямоугольник корпуса на плоскости мира.
 */
public final class Footprint {
    private Footprint() {
    }

    /** смещение вперёд и вправо от корпуса в мировых x и z */
    public static double[] offset(double yaw, double ahead, double right) {
        double angle = Math.toRadians(yaw);
        double sin = Math.sin(angle), cos = Math.cos(angle);
        // At yaw 0, ahead is +z and right is -x; at yaw 90, ahead is -x.
        return new double[]{-sin * ahead - cos * right, cos * ahead - sin * right};
    }

    /** лежит ли точка внутри корпуса с данным центром и поворотом */
    public static boolean contains(double x, double z, double yaw,
                                   double width, double length, double px, double pz) {
        double dx = px - x, dz = pz - z;
        return Math.abs(ahead(yaw, dx, dz)) <= length / 2
                && Math.abs(right(yaw, dx, dz)) <= width / 2;
    }

    /**
     * клетки блоков, центры которых лежат в полосе шириной корпуса
     * от from до to вперёд от центра
     */
    public static List<int[]> cells(double x, double z, double yaw, double width,
                                    double from, double to) {
        // допуск на погрешность округления на границах
        final double slack = 1e-9;
        // Half-diagonal of the strip plus one block, so every candidate centre is scanned.
        double radius = Math.hypot(Math.max(Math.abs(from), Math.abs(to)), width / 2) + 1;
        List<int[]> cells = new ArrayList<>();
        for (int bx = (int) Math.floor(x - radius); bx <= x + radius; bx++) {
            for (int bz = (int) Math.floor(z - radius); bz <= z + radius; bz++) {
                double ahead = ahead(yaw, bx + 0.5 - x, bz + 0.5 - z);
                double right = right(yaw, bx + 0.5 - x, bz + 0.5 - z);
                // Half-open bounds put a centre on a shared edge into only one strip; slack moves
                // both ends down equally.
                if (!(right >= -width / 2 - slack && right < width / 2 - slack)) continue;
                if (!(ahead >= from - slack && ahead < to - slack)) continue;
                cells.add(new int[]{bx, bz});
            }
        }
        return cells;
    }

    /** ширина полосы блоков поперёк корпуса при данном повороте */
    public static double lane(double yaw, double width) {
        final double angle = Math.toRadians(yaw);
        // Width plus one block's projected size across the body, minus 0.02. Yaw 0 gives width +
        // 0.98; yaw 45 gives width + 1.394.
        return width + Math.abs(Math.sin(angle)) + Math.abs(Math.cos(angle)) - 0.02;
    }

    /**
     * Inverse of offset: ahead(yaw, offset(yaw, a, r)) returns a, and right returns r.
     */
    public static double ahead(double yaw, double dx, double dz) {
        double angle = Math.toRadians(yaw);
        return -Math.sin(angle) * dx + Math.cos(angle) * dz;
    }

    public static double right(double yaw, double dx, double dz) {
        double angle = Math.toRadians(yaw);
        return -Math.cos(angle) * dx - Math.sin(angle) * dz;
    }
}
