/*
 * Snaps barrel angles to whole STEP degrees: yaw wraps into 0 to 355 and pitch clamps to 0 to
 * MAX_PITCH, so a yaw of 357.6 and a pitch of -3 both become 0.
 */
package dev.sytalio.snow;

public final class GunAim {

    public static final int STEP = 5;
    public static final int MAX_PITCH = 60;

    private GunAim() {
    }

    public static int defaultPitch(GunReach.Kind kind) {
        return kind == GunReach.Kind.FAN ? 30 : 20;
    }

    public static int yawOfFacing(int facing) {
        // floorMod keeps negative facings in range: -1 gives 270.
        return Math.floorMod(facing, 4) * 90;
    }

    public static int snapYaw(double degrees) {
        return Math.floorMod((int) Math.round(degrees / STEP) * STEP, 360);
    }

    public static int snapPitch(double degrees) {
        return Math.max(0, Math.min(MAX_PITCH, (int) Math.round(degrees / STEP) * STEP));
    }
}
