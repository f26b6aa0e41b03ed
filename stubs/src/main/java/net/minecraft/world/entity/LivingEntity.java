// Stand-in for Minecraft's LivingEntity: health, hurting and dying, fall damage, hand items and attributes.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;

public abstract class LivingEntity extends Entity {
    private static final float MAX_HEALTH = 20.0F;
    private static final float BASE_STEP = 0.6F;

    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private float health = MAX_HEALTH;
    private boolean dead;
    private DamageSource lastDamageSource;
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;
    public float f_20883_;
    /** Body yaw at the previous tick, in degrees. */
    public float f_20884_;
    /** Head yaw, in degrees. */
    public float f_20885_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // A living thing stands in the way of blocks being put where it is.
        f_19850_ = true;
    }

    public float m_6080_() {
        return f_20885_;
    }

    public void m_5616_(float yaw) {
        f_20885_ = yaw;
    }

    // --- Health -------------------------------------------------------------------------------

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0, Math.min(health, m_21233_()));
    }

    /**
     * This stub always gives a fixed 20, while Minecraft reads the maximum from the entity's
     * max-health attribute.
     */
    public float m_21233_() {
        return MAX_HEALTH;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0;
    }

    @Override
    public boolean m_6094_() {
        return m_6084_() && !m_5833_();
    }

    public DamageSource m_21225_() {
        return lastDamageSource;
    }

    /**
     * Takes the damage off the health, unless dead, on the client, or within the cooldown after
     * the last hurt. Dies at zero.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // This stub refuses all damage inside the cooldown and fires no hurt or attack events;
        // Minecraft still applies the part above the last hit, after armour and absorption.
        if (m_9236_().f_46443_ || dead || health <= 0 || f_19802_ > 10) return false;
        f_19802_ = 20;
        lastDamageSource = source;
        m_21153_(health - amount);
        if (health <= 0) m_6667_(source);
        return true;
    }

    /** Dies, unless a LivingDeathEvent handler cancels; players stay in the level until they respawn. */
    public void m_6667_(DamageSource source) {
        if (dead || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        health = 0;
        // This stub removes non-players at once, while Minecraft keeps the body for a short death
        // animation before removing it.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) m_142687_(RemovalReason.KILLED);
    }

    /** Kills: hurts past any health by the generic kill, and dies even where the hurt was refused. */
    @Override
    public void m_6074_() {
        DamageSource source = m_269291_().m_269264_();
        if (!m_6469_(source, Float.MAX_VALUE) && m_6084_()) m_6667_(source);
    }

    /** Hurts by the fall beyond three blocks, after LivingFallEvent handlers had their say. */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        // Jump boost is not subtracted here as it is in Minecraft, and no fall sound plays.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        return damage > 0 && m_6469_(source, damage);
    }

    // --- Saved data ---------------------------------------------------------------------------

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128347_("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The saved value goes in unclamped, while Minecraft loads it through the health setter.
        if (tag.m_128441_("Health")) health = (float) tag.m_128459_("Health");
    }

    // --- Hands --------------------------------------------------------------------------------

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    /** Tells watching clients the item in that hand broke; there are none here. */
    public void m_21190_(InteractionHand hand) {
    }

    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }

    // --- Attributes ---------------------------------------------------------------------------

    /** The entity's instance of an attribute, made at its default value when first asked for. */
    public AttributeInstance m_21051_(Attribute attribute) {
        // This stub makes any attribute on demand, while Minecraft gives null for one the entity
        // does not have.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double m_21133_(Attribute attribute) {
        return m_21051_(attribute).m_22135_();
    }

    /** Forge's step height: the base plus the STEP_HEIGHT_ADDITION attribute. */
    @Override
    public float getStepHeight() {
        return (float) (BASE_STEP + m_21133_(ForgeMod.STEP_HEIGHT_ADDITION.get()));
    }

    // --- Movement -----------------------------------------------------------------------------

    /** Moves by its motion for a tick; the input (sideways, up, forward) steers nothing in the stand-in. */
    public void m_7023_(Vec3 input) {
        m_6478_(MoverType.SELF, m_20184_());
    }

    // --- Riding -------------------------------------------------------------------------------

    /** Gets off, and on the server steps to where the vehicle lets its passengers out. */
    @Override
    public void m_8127_() {
        Entity vehicle = m_20202_();
        super.m_8127_();
        if (vehicle != null && !m_9236_().f_46443_ && !m_213877_()) {
            Vec3 to = vehicle.m_213877_() ? m_20182_() : vehicle.m_7688_(this);
            m_6027_(to.f_82479_, to.f_82480_, to.f_82481_);
        }
    }

    // --- Poses and state ----------------------------------------------------------------------

    /** The box this entity would have in the pose, around its feet at the origin. */
    public AABB m_21270_(Pose pose) {
        float[] size = dimensions(pose);
        return new AABB(-size[0] / 2, 0, -size[0] / 2, size[0] / 2, size[1], size[0] / 2);
    }

    /** The poses tried, in order, when this entity gets off a vehicle. */
    public List<Pose> m_7431_() {
        return List.of(Pose.STANDING);
    }

    /** Starts swinging the arm of the hand. */
    public void m_6674_(InteractionHand hand) {
    }

    public void m_5618_(float yBodyRot) {
        f_20883_ = yBodyRot;
    }

    public boolean m_21255_() {
        return false;
    }

    public boolean m_5803_() {
        return false;
    }

    public boolean m_6117_() {
        return false;
    }
}
