// Stand-in for Minecraft's CollisionContext: who a block's shape is asked for.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface CollisionContext {
    /** The entity asking, null when no entity is. */
    @Nullable
    Entity entity();

    /** No entity asks. */
    static CollisionContext m_82749_() {
        return () -> null;
    }

    /** The entity asks. */
    static CollisionContext m_82750_(Entity entity) {
        return () -> entity;
    }
}
