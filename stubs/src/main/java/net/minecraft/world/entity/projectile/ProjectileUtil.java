// Stand-in for Minecraft's ProjectileUtil: finds the first entity a line from one point to another passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    /**
     * The nearest entity, other than the shooter, in the search box and accepted by the filter, whose box
     * the line from {@code from} to {@code to} meets within the squared distance; an entity whose box holds
     * {@code from} is met at once. Null when there is none.
     */
    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB search,
            Predicate<Entity> filter, double maxDistanceSqr) {
        double nearest = maxDistanceSqr;
        Entity found = null;
        Vec3 where = null;
        for (Entity entity : shooter.m_9236_().m_6249_(shooter, search, filter)) {
            // Boxes are not grown by the entity's pick radius here, unlike Minecraft, which also
            // treats entities sharing the shooter's root vehicle apart.
            AABB box = entity.m_20191_();
            if (box.m_82390_(from)) {
                if (nearest > 0 || found == null) {
                    found = entity;
                    where = from;
                    nearest = 0;
                }
                continue;
            }
            Optional<Vec3> clip = box.m_82371_(from, to);
            if (clip.isPresent() && from.m_82557_(clip.get()) < nearest) {
                found = entity;
                where = clip.get();
                nearest = from.m_82557_(where);
            }
        }
        return found == null ? null : new EntityHitResult(found, where);
    }
}
