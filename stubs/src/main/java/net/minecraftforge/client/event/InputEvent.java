// Stand-in for Forge's InputEvent: client input events.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    private InputEvent() {}

    /**
     * An attack, use or pick-block key was pressed, before it acts; cancelling stops the action,
     * and the hand swings unless told not to.
     */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;

        /** {@code button} is 0 for attack, 1 for use and 2 for pick block. */
        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
        }

        public boolean isAttack() {
            return button == 0;
        }

        public boolean isUseItem() {
            return button == 1;
        }

        /**
         * Ignored here; in Forge it sets whether the hand swings, which shouldSwingHand returns.
         */
        public void setSwingHand(boolean swingHand) {
        }
    }
}
