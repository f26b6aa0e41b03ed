// Stand-in for Minecraft's ItemLike: anything that stands for an item, a block by the item that places it.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    /** The item this stands for. */
    Item m_5456_();
}
