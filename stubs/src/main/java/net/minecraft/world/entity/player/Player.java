// Stand-in for Minecraft's Player: profile, inventory and hands, abilities, open menu, poses, and the player tick events.
package net.minecraft.world.entity.player;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    /** The key, in the persistent data, of what Forge keeps across death and respawn. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private static final double BLOCK_REACH = 4.5;

    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    /** View bobbing while walking, now and at the previous tick. */
    public float f_36100_;
    public float f_36099_;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        m_20084_(profile.getId());
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    /**
     * Always false here, unlike Minecraft, where each kind of player reports its game mode, so
     * canReach never gives the creative reach.
     */
    public boolean m_7500_() {
        return false;
    }

    public boolean m_36326_() {
        return abilities.f_35938_;
    }

    @Override
    public boolean m_142265_(Level level, BlockPos pos) {
        return level.m_7966_(this, pos);
    }

    /** Sneak-use: the player is holding sneak. */
    public boolean m_36341_() {
        return m_6144_();
    }

    /** Whether the player asks to get off what it rides: while holding sneak. Nothing in the stand-in asks it. */
    protected boolean m_36342_() {
        return m_6144_();
    }

    /**
     * The move as it is to be made. In the game a crouching player backs off from edges here; the stand-in's
     * movement keeps no such guard, so the move is made as it is.
     */
    @Override
    protected Vec3 m_5763_(Vec3 wanted, MoverType type) {
        return super.m_5763_(wanted, type);
    }

    /** Holding sneak crouches a player standing on its own feet. */
    @Override
    public void m_20260_(boolean down) {
        super.m_20260_(down);
        // Set at once here, unlike Minecraft, where the tick chooses the pose and stays crouched
        // where there is no room to stand.
        m_20124_(down && !m_20159_() ? Pose.CROUCHING : Pose.STANDING);
    }

    /** Shows a message on the chat or action bar; players on a server keep what they are shown. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    /** Whether the block's centre is within reach of the eyes, with the padding added. */
    public boolean canReach(BlockPos pos, double padding) {
        // A fixed number here, unlike Forge, which reads the block-reach attribute, so that
        // attribute's modifiers change nothing.
        double reach = (m_7500_() ? 5.0 : BLOCK_REACH) + padding;
        return m_146892_().m_82557_(net.minecraft.world.phys.Vec3.m_82512_(pos)) < reach * reach;
    }

    // --- Hands are the selected slot and the offhand slot -------------------------------------

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.f_35976_.get(0);
    }

    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else inventory.f_35976_.set(0, stack);
    }

    // --- Damage -------------------------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is not scaled by difficulty for sources that scale with it, unlike Minecraft.
        if (abilities.f_35934_ && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return !abilities.f_35936_ && super.m_142535_(distance, multiplier, source);
    }

    // --- Ticking ------------------------------------------------------------------------------

    /** The player's own tick, between Forge's START and END player tick events. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    // --- Size by pose -------------------------------------------------------------------------

    @Override
    protected float[] dimensions(Pose pose) {
        // Sleeping, dying, fall-flying and spin-attack poses get the standing size here, unlike
        // Minecraft.
        return switch (pose) {
            case CROUCHING -> new float[] { 0.6F, 1.5F };
            case SWIMMING -> new float[] { 0.6F, 0.6F };
            default -> new float[] { 0.6F, 1.8F };
        };
    }

    @Override
    public float m_20192_() {
        return switch (m_20089_()) {
            case CROUCHING -> 1.27F;
            case SWIMMING -> 0.4F;
            default -> 1.62F;
        };
    }

    @Override
    public List<Pose> m_7431_() {
        return List.of(Pose.STANDING, Pose.CROUCHING, Pose.SWIMMING);
    }

    @Override
    public double m_6049_() {
        return -0.35;
    }
}
