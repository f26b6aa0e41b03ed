package dev.sytalio.cat;

/**
 * Размеры и ход машины: ширина, длина, высота, скорость вперёд и назад, поворот за тик и bin.
 */
public record CatSize(double width, double length, double height, double speed, double reverse, double turn, int bin) {

    /**
     * Reverse speed is half of forward speed in both sizes.
     */
    public static final CatSize COMPACT = new CatSize(3, 4, 2.9, 0.35, 0.175, 3.5, 512);

    public static final CatSize FULL = new CatSize(5, 7, 3.9, 0.3, 0.15, 3, 1024);
}
