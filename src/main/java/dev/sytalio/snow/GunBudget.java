package dev.sytalio.snow;

// Shares a cap among the wanted amounts one unit at a time, round-robin, never
// giving any entry more than it wants.
public final class GunBudget {

    private GunBudget() {
    }

    /**
     * Stops when a full lap gives nothing out. Example: cap 5 and wanted {1,3,3} give {1,2,2}.
     * Negative caps and negative wants get nothing.
     */
    public static int[] share(int cap, int[] wanted) {
        int[] given = new int[wanted.length];
        int left = Math.max(0, cap);
        boolean any = true;
        while (left > 0 && any) {
            any = false;
            for (int i = 0; i < wanted.length && left > 0; i++) {
                if (given[i] < wanted[i]) {
                    given[i]++;
                    left--;
                    any = true;
                }
            }
        }
        return given;
    }
}
