package dev.sytalio.cat;

/**
 * @param speed скорость вдоль корпуса
 * @param fall скорость падения
 */
public record CatState(double x, double y, double z, float yaw, double speed, double fall) {

    /** стоящая машина в данной точке */
    public static CatState at(double x, double y, double z, float yaw) {
        // Speed and fall are zero, so acceleration and gravity start from rest.
        return new CatState(x, y, z, yaw, 0, 0);
    }
}
