// Stand-in for Curios' inventory of an entity: slot type ids mapped to growable lists of stacks.
package top.theillusivec4.curios.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosInventory implements ICuriosItemHandler {
    private final Map<String, Stacks> slots = new LinkedHashMap<>();

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(slots.get(identifier));
    }

    @Override
    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        // Creates missing slot types and slots in this stub; Curios ignores unknown types and
        // indexes past the slot count.
        slots.computeIfAbsent(identifier, id -> new Stacks()).setStackInSlot(index, stack);
    }

    /** One slot type's stacks; it has as many slots as the highest index ever set, plus one. */
    private static final class Stacks implements ICurioStacksHandler, IDynamicStackHandler {
        private final List<ItemStack> stacks = new ArrayList<>();

        @Override
        public IDynamicStackHandler getStacks() {
            return this;
        }

        @Override
        public int getSlots() {
            return stacks.size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Out of range gives an empty stack here, where Curios throws.
            return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : ItemStack.f_41583_;
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            if (slot < 0) throw new IndexOutOfBoundsException("slot " + slot);
            while (stacks.size() <= slot) stacks.add(ItemStack.f_41583_);
            stacks.set(slot, stack);
        }
    }
}
