// Stand-in for Minecraft's DamageSources: makes the damage sources of each kind.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static DamageSource of(String type) {
        return new DamageSource(DamageTypes.key(type), null, null);
    }

    /** Landing after a fall. */
    public DamageSource fall() {
        return of("fall");
    }

    /** Running into something at speed. */
    public DamageSource m_269515_() {
        return new DamageSource(DamageTypes.f_268576_, null, null);
    }

    public DamageSource m_269549_() {
        return of("on_fire");
    }

    public DamageSource m_269341_() {
        return of("out_of_world");
    }

    public DamageSource m_269264_() {
        return of("generic_kill");
    }

    public DamageSource m_269036_(@Nullable Entity direct, @Nullable Entity causing) {
        // Always the explosion type here; Minecraft picks player_explosion when both entities are
        // given.
        return new DamageSource(DamageTypes.key("explosion"), direct, causing);
    }

    public DamageSource m_269075_(Player player) {
        return new DamageSource(DamageTypes.key("player_attack"), player, player);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource(DamageTypes.key("mob_attack"), mob, mob);
    }
}
