package dev.sytalio.cat;

/**
 * Опора машины в одном положении.
 *
 * @param blocked сколько точек опоры упирается в препятствие
 * @param height высота рамы
 * @param pitch наклон вдоль корпуса
 * @param roll наклон поперёк корпуса
 */
public record CatRest(int blocked, boolean supported, double height, double pitch, double roll) {
}
