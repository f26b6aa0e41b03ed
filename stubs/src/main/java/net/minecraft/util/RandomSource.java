// Stand-in for Minecraft's RandomSource: random numbers, backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** A source with a random seed. */
    static RandomSource m_216327_() {
        // Backed by java.util.Random, unlike Minecraft, whose own factory gives its own generator,
        // so number sequences differ from the game's.
        return new Backed(new Random());
    }

    /** From 0 (included) to the bound (excluded). */
    int m_188503_(int bound);

    /** From 0 (included) to 1 (excluded). */
    float m_188501_();

    /** From 0 (included) to 1 (excluded). */
    double m_188500_();

    /** The source the factories give. */
    final class Backed implements RandomSource {
        private final Random random;

        private Backed(Random random) {
            this.random = random;
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }
    }
}
