// Stand-in for Minecraft's CreativeModeTab: a tab of the creative inventory; its contents are given to an Output.
package net.minecraft.world.item;

public class CreativeModeTab {

    /** Takes the stacks a tab shows, in order. */
    public interface Output {
        /** Adds the stack to the tab. */
        void m_246342_(ItemStack stack);

        /** Adds one of the item to the tab. */
        default void m_246326_(Item item) {
            m_246342_(new ItemStack(item));
        }
    }
}
