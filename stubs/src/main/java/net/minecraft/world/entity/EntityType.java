// Stand-in for Minecraft's EntityType: makes entities of one kind and gives their size.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> f_20461_ =
            register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /** Players are made by the server as they join, never by their type. */
    public static final EntityType<Player> f_20532_ =
            register("player", Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20698_()
                    .m_20699_(0.6F, 1.8F));
    /**
     * Pig, cow and rabbit are filed under MISC in this stub, while Minecraft puts them under
     * CREATURE and the zombie under MONSTER; the builder here drops the category anyway.
     */
    public static final EntityType<Pig> f_20510_ =
            register("pig", Builder.<Pig>m_20704_(Pig::new, MobCategory.MISC).m_20699_(0.9F, 0.9F));
    public static final EntityType<Cow> f_20557_ =
            register("cow", Builder.<Cow>m_20704_(Cow::new, MobCategory.MISC).m_20699_(0.9F, 1.4F));
    public static final EntityType<Rabbit> f_20517_ =
            register("rabbit", Builder.<Rabbit>m_20704_(Rabbit::new, MobCategory.MISC).m_20699_(0.4F, 0.5F));
    public static final EntityType<Villager> f_20492_ =
            register("villager", Builder.<Villager>m_20704_(Villager::new, MobCategory.MISC).m_20699_(0.6F, 1.95F));
    public static final EntityType<Zombie> f_20501_ =
            register("zombie", Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MISC).m_20699_(0.6F, 1.95F));
    public static final EntityType<ArmorStand> f_20529_ =
            register("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC)
                    .m_20699_(0.5F, 1.975F));

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final boolean serialize;
    private final String name;

    private EntityType(EntityFactory<T> factory, float width, float height, boolean serialize, String name) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.serialize = serialize;
        this.name = name;
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", name), builder.m_20712_(name));
    }

    /** The type's id in the entity type registry. */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return BuiltInRegistries.f_256780_.m_7981_(type);
    }

    /** An entity made from a tag saved with its type id, or empty when the id names no type. */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(tag.m_128461_("id")));
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity != null) entity.m_20258_(tag);
        return Optional.ofNullable(entity);
    }

    /** A new entity of this type in the level, not yet added to it. */
    public T m_20615_(Level level) {
        return factory.m_20721_(this, level);
    }

    /** The box an entity of this type would have standing with its feet at the point. */
    public AABB m_20585_(double x, double y, double z) {
        float half = width / 2;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    public float m_20678_() {
        return width;
    }

    public float m_20679_() {
        return height;
    }

    /** Whether entities of this type are saved with the level. */
    public boolean m_20584_() {
        return serialize;
    }

    @Override
    public String toString() {
        return "EntityType[" + name + "]";
    }

    /** Collects the settings of a type. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean serialize = true;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            // The category argument is ignored in this stub, unlike Minecraft's builder, which
            // keeps it for the built type.
            return new Builder<>(factory);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> m_20719_() {
            return this;
        }

        /**
         * The range is dropped in this stub; Minecraft's builder stores it on the type.
         */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        /**
         * The interval is dropped in this stub; Minecraft's builder stores it on the type.
         */
        public Builder<T> m_20717_(int interval) {
            return this;
        }

        public Builder<T> m_20716_() {
            return this;
        }

        public Builder<T> m_20698_() {
            serialize = false;
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, width, height, serialize, name);
        }
    }
}
