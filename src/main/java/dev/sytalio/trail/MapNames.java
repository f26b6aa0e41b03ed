package dev.sytalio.trail;

import dev.sytalio.sign.SignName;

import java.util.Optional;

/**
 * How saved names are shown on the map.
 *
 * <p>A name is cleaned the way {@link SignName} cleans it, and counts as missing when nothing is
 * left.</p>
 */
public final class MapNames {

    /**
     * Static helpers only; never instantiated.
     */
    private MapNames() {}

    /**
     * What a saved name displays as, or {@code empty} when it has none.
     *
     * <p>Not a fallback: the caller decides what to show instead.</p>
     */
    public static Optional<String> valid(String saved) {
        String clean = SignName.clean(saved);
        return clean.isEmpty() ? Optional.empty() : Optional.of(clean);
    }

    /**
     * A lift's name, or "Lift" and its number when it has none.
     */
    public static String liftLabel(String saved, int number) {
        // Example: an unnamed lift numbered 3 reads "Lift 3", and a named lift shows its cleaned
        // name, not the saved text.
        return valid(saved).orElse("Lift " + number);
    }
}
