package dev.sytalio.ski;

/**
 * Turns raw pole key states into press edges. A press on one pole waits a
 * few ticks for the other, so two near-simultaneous presses count as BOTH.
 * Each pole ignores presses for a while after it was planted.
 */
public final class PoleTracker {

    private static final int PAIR_WINDOW = 3;
    private static final int COOLDOWN = 12;

    private boolean leftWasDown;
    private boolean rightWasDown;
    private Plant waiting = Plant.NONE;
    private int wait;
    private int leftCooldown;
    private int rightCooldown;

    /** Call once per tick with the current key states. */
    public Plant tick(boolean leftDown, boolean rightDown) {
        // Cooldowns count down before edge detection, so a planted pole accepts a press again 12
        // ticks later.
        leftCooldown = Math.max(0, leftCooldown - 1);
        rightCooldown = Math.max(0, rightCooldown - 1);
        // A press needs the key up on the previous tick. The down state is recorded even during
        // cooldown, so a key held through the cooldown never fires.
        boolean left = leftDown && !leftWasDown && leftCooldown == 0;
        boolean right = rightDown && !rightWasDown && rightCooldown == 0;
        leftWasDown = leftDown;
        rightWasDown = rightDown;
        // A repeat press of the pole already waiting does not restart the window.
        if (left && right) return plant(Plant.BOTH);
        if (waiting != Plant.NONE) {
            if ((waiting == Plant.LEFT && right) || (waiting == Plant.RIGHT && left)) {
                return plant(Plant.BOTH);
            }
            // A lone press resolves on the third tick after it (wait goes 3→2→1→0).
            return --wait <= 0 ? plant(waiting) : Plant.NONE;
        }
        if (left || right) {
            waiting = left ? Plant.LEFT : Plant.RIGHT;
            wait = PAIR_WINDOW;
        }
        return Plant.NONE;
    }

    public void reset() {
        leftWasDown = false;
        rightWasDown = false;
        waiting = Plant.NONE;
        wait = 0;
        leftCooldown = 0;
        rightCooldown = 0;
    }

    private Plant plant(Plant plant) {
        waiting = Plant.NONE;
        // BOTH starts both cooldowns, a single plant only its own.
        if (plant != Plant.RIGHT) leftCooldown = COOLDOWN;
        if (plant != Plant.LEFT) rightCooldown = COOLDOWN;
        return plant;
    }
}
