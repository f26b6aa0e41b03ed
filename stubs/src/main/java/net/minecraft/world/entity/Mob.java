// Stand-in for Minecraft's Mob: a living entity that, unless its AI is off, falls and walks where its navigation sends it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    private static final double GRAVITY = 0.08;
    /** How much of its speed a mob keeps from one tick to the next, in the air and along the ground. */
    private static final double DRAG = 0.98;

    private final PathNavigation navigation;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
    }

    /** Turns the mob's AI off (it then stays where it is put) or back on. */
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    /** The entity tick; then, with AI on, travel: a step along the navigation's way and a fall under gravity. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (noAi || m_213877_()) return;
        Vec3 v = m_20184_();
        // The navigation sets the horizontal motion outright in this stub, while a Minecraft mob
        // walks through its move control and goals.
        Vec3 walk = navigation.step();
        m_20334_(walk.f_82479_, v.f_82480_ - GRAVITY, walk.f_82481_);
        m_7023_(Vec3.f_82478_);
        v = m_20184_();
        m_20334_(0, v.f_82480_ * DRAG, 0);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("NoAI", noAi);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        noAi = tag.m_128471_("NoAI");
    }
}
