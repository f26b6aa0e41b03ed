// Stand-in for Forge's AnvilUpdateEvent: the anvil's inputs changed; listeners may set the output and costs, or cancel.
package net.minecraftforge.event;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class AnvilUpdateEvent extends Event {
    private final ItemStack left;
    private final ItemStack right;
    private final String name;
    private final Player player;
    private ItemStack output = ItemStack.f_41583_;
    private int cost;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, @Nullable String name, int cost,
            @Nullable Player player) {
        this.left = left;
        this.right = right;
        this.name = name;
        this.cost = cost;
        this.player = player;
    }

    public ItemStack getLeft() {
        return left;
    }

    public ItemStack getRight() {
        return right;
    }

    /** The text of the anvil's name field, or null. */
    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    /** The result; an empty stack leaves the anvil to its own recipe. */
    public ItemStack getOutput() {
        return output;
    }

    public void setOutput(ItemStack output) {
        this.output = output;
    }

    /** The level cost. */
    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    /**
     * Ignored here, with no getter; Forge's event keeps this value as the number of right-hand
     * items the anvil uses up.
     */
    public void setMaterialCost(int materialCost) {
    }
}
