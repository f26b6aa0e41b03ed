package dev.sytalio.common.machine;

import com.mojang.authlib.GameProfile;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * What a machine shows on its screen: its gauges, status line, on/off state and aim.
 */
public interface MachineView {

    /** One gauge, such as a tank or a power store. */
    record Gauge(String label, String unit, int amount, int capacity, int colour) {
    }

    /** Gauge colour for water. */
    int WATER = 0x3F76E4;
    /** Gauge colour for air. */
    int AIR = 0xB0C4DE;
    /** Gauge colour for power. */
    int POWER = 0xE5C100;

    /** Every gauge of the machine, in display order. */
    List<Gauge> gauges();

    /** The machine's owner, or null when it has none. */
    @Nullable
    default GameProfile owner() {
        // With a null owner the permission checks carry no owner context, so by default every
        // player is allowed.
        return null;
    }

    /** Is the machine switched on? */
    boolean enabled();

    /** Switches the machine on or off. */
    void setEnabled(boolean enabled);

    /** The status line for the screen. */
    Component status(ServerLevel level);

    /** The machine's aim as {yaw, pitch}, or null when it cannot be aimed. */
    default int[] aim() {
        // Callers must expect null here, not an empty array.
        return null;
    }
}
