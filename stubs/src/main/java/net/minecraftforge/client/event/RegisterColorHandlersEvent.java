// Stand-in for Forge's RegisterColorHandlersEvent: the mod-bus events where colour handlers (tints) are registered.
package net.minecraftforge.client.event;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraftforge.eventbus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    protected RegisterColorHandlersEvent() {
    }

    /** Block colour handlers are registered. */
    public static class Block extends RegisterColorHandlersEvent {
        private final BlockColors blockColors;

        public Block(BlockColors blockColors) {
            this.blockColors = blockColors;
        }

        /** The block colours, with the handlers registered so far. */
        public BlockColors getBlockColors() {
            return blockColors;
        }

        /** Gives the blocks the handler. */
        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            blockColors.m_92589_(color, blocks);
        }
    }
}
