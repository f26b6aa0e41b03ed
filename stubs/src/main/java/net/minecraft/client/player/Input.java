// Stand-in for Minecraft's Input: the movement impulses and the jump key the local player's keys give.
package net.minecraft.client.player;

public class Input {
    /** Sideways impulse, positive to the left. */
    public float f_108566_;
    /** Forward impulse, negative backwards. */
    public float f_108567_;
    /** The jump key is held. */
    public boolean f_108572_;
}
