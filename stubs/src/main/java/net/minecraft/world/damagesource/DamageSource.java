// Stand-in for Minecraft's DamageSource: the kind of damage and the entities behind it.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    @Nullable
    private final Entity direct;
    @Nullable
    private final Entity causing;

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    /** Whether this kind of damage is in the tag. */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return tag.containsId(type.m_135782_());
    }

    public boolean m_276093_(ResourceKey<DamageType> kind) {
        return type.equals(kind);
    }

    /** The entity to blame, such as the one who shot. */
    @Nullable
    public Entity m_7639_() {
        return causing;
    }

    /** The entity that hit, such as the arrow. */
    @Nullable
    public Entity m_7640_() {
        return direct;
    }

    @Override
    public String toString() {
        // Minecraft prints the type's message id here, not its registry id.
        return "DamageSource (" + type.m_135782_() + ")";
    }
}
