// Stand-in for Curios' SlotContext: names one curio slot of one entity.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/**
 * @param identifier the slot type's id, e.g. "ring"
 * @param entity     the entity wearing the slot
 * @param index      the slot's index within that type
 * @param cosmetic   whether it is the cosmetic slot
 * @param visible    whether what it holds is rendered
 */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
