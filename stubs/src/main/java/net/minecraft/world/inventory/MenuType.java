// Stand-in for Minecraft's MenuType: names a kind of container menu (no menu here needs one).
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
