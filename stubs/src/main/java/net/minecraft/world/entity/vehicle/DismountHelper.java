// Stand-in for Minecraft's DismountHelper: tests spots where a rider can be set down.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public class DismountHelper {
    /** Whether a floor height (from Level's floor lookup) is one that can be stood on. */
    public static boolean m_38439_(double floor) {
        return !Double.isInfinite(floor) && floor < 1.0;
    }

    /** Whether the box, where the rider would stand, is clear of every block's collision shape. */
    public static boolean m_38456_(Level level, LivingEntity rider, AABB box) {
        CollisionContext context = CollisionContext.m_82750_(rider);
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_) - 1; y <= (int) Math.floor(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB part : level.m_8055_(pos).m_60742_(level, pos, context).m_83299_()) {
                        if (part.f_82288_ + x < box.f_82291_ && part.f_82291_ + x > box.f_82288_
                                && part.f_82289_ + y < box.f_82292_ && part.f_82292_ + y > box.f_82289_
                                && part.f_82290_ + z < box.f_82293_ && part.f_82293_ + z > box.f_82290_) {
                            return false;
                        }
                    }
                }
            }
        }
        // Unlike Minecraft, which also requires the box to lie inside the world border, any clear
        // spot passes here.
        return true;
    }
}
