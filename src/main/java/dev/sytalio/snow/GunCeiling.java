package dev.sytalio.snow;

// Height of a gun's throw at a distance: the nozzle height plus the rise along its pitch.
public final class GunCeiling {

    private static final double FAN_NOZZLE = 0.7;
    private static final double FIXED_NOZZLE = 1.1;

    private GunCeiling() {
    }

    public static double height(GunReach.Kind kind, double distance) {
        return height(kind, distance, GunAim.defaultPitch(kind));
    }

    public static double height(GunReach.Kind kind, double distance, double pitch) {
        double nozzle = kind == GunReach.Kind.FAN ? FAN_NOZZLE : FIXED_NOZZLE;
        // Example: a fan at its default 30 degrees reaches 0.7 + 10 * tan 30, about 6.47, at
        // distance 10.
        return nozzle + distance * Math.tan(Math.toRadians(pitch));
    }
}
