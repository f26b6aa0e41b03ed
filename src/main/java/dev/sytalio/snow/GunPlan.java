package dev.sytalio.snow;

// How many snow calls a gun makes this tick at a given supply rate. The fraction
// left over carries to the next tick.
public final class GunPlan {

    private GunPlan() {
    }

    public static double perTick(GunReach.Kind kind) {
        return kind == GunReach.Kind.FAN ? 2.0 : 3.0;
    }

    public record Calls(int calls, double carry) {
    }

    public static Calls calls(GunReach.Kind kind, double rate, double carry) {
        double total = perTick(kind) * rate + carry;
        // The epsilon lets a total a hair under a whole number count as that number. The max keeps
        // the carry from going negative. Example: a fan at rate 0.6 makes 1 call and carries 0.2.
        int whole = (int) Math.floor(total + 1e-9);
        return new Calls(whole, Math.max(0.0, total - whole));
    }
}
