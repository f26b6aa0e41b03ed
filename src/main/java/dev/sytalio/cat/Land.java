package dev.sytalio.cat;

/**
 * Мир, по которому едет машина.
 */
public interface Land {
    /** высота поверхности в колонке, искомая между top и bottom */
    double surface(double x, double z, double top, double bottom);

    /** есть ли в колонке препятствие между bottom и top */
    boolean blocked(double x, double z, double bottom, double top);

    /** есть ли в колонке жидкость между bottom и top */
    boolean liquid(double x, double z, double bottom, double top);
}
