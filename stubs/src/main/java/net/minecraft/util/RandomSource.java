// Stand-in for Minecraft's RandomSource: random numbers, backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** A source with a random seed. */
    static RandomSource m_216327_() {
        return new Backed(new Random());
    }

    /** A source that always gives the same numbers for the same seed. */
    static RandomSource m_216335_(long seed) {
        return new Backed(new Random(seed));
    }

    void m_188584_(long seed);

    int m_188502_();

    /** From 0 (included) to the bound (excluded). */
    int m_188503_(int bound);

    long m_188505_();

    boolean m_188499_();

    /** From 0 (included) to 1 (excluded). */
    float m_188501_();

    /** From 0 (included) to 1 (excluded). */
    double m_188500_();

    double m_188583_();

    /** The source the factories give. */
    final class Backed implements RandomSource {
        private final Random random;

        private Backed(Random random) {
            this.random = random;
        }

        @Override
        public void m_188584_(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int m_188502_() {
            return random.nextInt();
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public double m_188583_() {
            return random.nextGaussian();
        }
    }
}
