package dev.sytalio.cat;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks held buttons and latches presses until they are read once.
 */
public final class CatButtons {

    private final Set<Integer> held = new HashSet<>();
    private final Set<Integer> unread = new HashSet<>();

    /**
     * A raw button update. A wanted press is held (and latched on its first down) and
     * returns true; otherwise the hold is released, and the result is true only for the
     * release of a button that was held.
     */
    public boolean change(int button, boolean down, boolean wanted) {
        if (down && wanted) {
            // Only the first down latches, so repeated down events while held do not latch again.
            if (held.add(button)) {
                unread.add(button);
            }
            return true;
        }
        // A down event that is not wanted still drops the hold and returns false.
        boolean ours = held.remove(button);
        return ours && !down;
    }

    public boolean held(int button) {
        return held.contains(button);
    }

    /** True once per latched press. */
    public boolean pressed(int button) {
        // A latched press stays readable after release until it is read here.
        return unread.remove(button);
    }
}
