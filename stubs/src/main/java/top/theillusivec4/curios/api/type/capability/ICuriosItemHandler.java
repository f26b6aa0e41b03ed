// Stand-in for Curios' ICuriosItemHandler: an entity's curio slots, by slot type id.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    /** The slots of the type, or empty when the entity has no slot of that id. */
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    /** Puts the stack in the slot at the index, giving the entity that slot if it lacked it. */
    void setEquippedCurio(String identifier, int index, ItemStack stack);
}
