package dev.sytalio.cat;

/**
 * The push blade's settings, ordered from raised to lowest; {@link #up()} and
 * {@link #down()} step through them.
 */
public enum BladeSetting {
    /** Tucked up, not pushing. */
    RAISED(0),
    /**
     * RAISED and LEVEL share offset 0 and differ only in lowered().
     */
    UP_ONE(8),
    UP_HALF(4),
    LEVEL(0),
    DOWN_HALF(-4);

    private final int offset;

    BladeSetting(int offset) {
        this.offset = offset;
    }

    public int offset() {
        return offset;
    }

    /** Every setting but {@link #RAISED} counts as lowered. */
    public boolean lowered() {
        return this != RAISED;
    }

    /**
     * Both steps clamp: RAISED.up() stays RAISED, and DOWN_HALF.down() stays DOWN_HALF.
     */
    public BladeSetting up() {
        return values()[Math.max(0, ordinal() - 1)];
    }

    public BladeSetting down() {
        return values()[Math.min(values().length - 1, ordinal() + 1)];
    }
}
