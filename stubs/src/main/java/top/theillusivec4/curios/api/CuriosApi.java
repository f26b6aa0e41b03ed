// Stand-in for Curios' CuriosApi: each player's curio slots, and which items a slot accepts.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosInventory;

public final class CuriosApi {
    /** Players' inventories, made on first ask and dropped with the player. */
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = new WeakHashMap<>();

    /** The entity's curio slots; only players have any. */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (!(entity instanceof Player)) return LazyOptional.empty();
        synchronized (INVENTORIES) {
            CuriosInventory inventory = INVENTORIES.computeIfAbsent(entity, e -> new CuriosInventory());
            return LazyOptional.of(() -> inventory);
        }
    }

    /**
     * Whether the stack may go in the slot: it is not empty and its item is in the item tag
     * {@code curios:<slot id>}, or in {@code curios:curio}, which fits every slot.
     */
    public static boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        if (stack.m_41619_()) return false;
        return stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", slotContext.identifier())))
                || stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", "curio")));
    }
}
