package dev.sytalio.common.snow;

import com.mojang.authlib.GameProfile;

import dev.sytalio.common.machine.MachineView;
import dev.sytalio.snow.GunAim;
import dev.sytalio.snow.GunReach;
import dev.sytalio.snow.GunSupply;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

public abstract class AbstractGunBlockEntity extends BlockEntity implements MachineView {

    private boolean working;
    private @Nullable GameProfile owner;
    /** The committed nozzle direction; negative means never aimed, so the block's facing is used. */
    private int aimYaw = -1;
    /**
     * Set and cleared together with aimYaw.
     */
    private int aimPitch = -1;
    /** Whether the gun is switched on. */
    private boolean enabled = true;

    protected AbstractGunBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract GunReach.Kind kind();

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean on) {
        enabled = on;
        // Marked dirty so the switch is saved.
        m_6596_();
    }

    /** The nozzle direction: where it points in the UI too. */
    public int yaw() {
        // A negative yaw means never aimed, so the block's horizontal facing decides.
        return aimYaw >= 0 ? aimYaw
                : GunAim.yawOfFacing(m_58900_().m_61143_(HorizontalDirectionalBlock.f_54117_).m_122416_());
    }

    public int pitch() {
        return aimPitch >= 0 ? aimPitch : GunAim.defaultPitch(kind());
    }

    /**
     * Commit a direction, snapped by {@link GunAim}, and send it to the
     * clients.
     */
    public void setAim(int yaw, int pitch) {
        // Snapped before storing, so stored values are always snapped ones.
        aimYaw = GunAim.snapYaw(yaw);
        aimPitch = GunAim.snapPitch(pitch);
        m_6596_();
        if (f_58857_ != null) {
            // Flag 2 sends the new aim to clients, which draw the nozzle from it.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    public abstract FluidTank water();

    /**
     * Fill a gun's tank from a water bucket in hand, leaving an empty
     * bucket outside creative. Returns whether the bucket was used on
     * either side; only the server fills the tank.
     */
    public static boolean useBucket(Level level, Player player, InteractionHand hand,
            AbstractGunBlockEntity gun) {
        var stack = player.m_21120_(hand);
        var tank = gun.water();
        int room = tank.getCapacity() - tank.getFluidAmount();
        // No water bucket, or a full tank, means the bucket is not used.
        if (!stack.m_150930_(Items.f_42447_) || room <= 0) return false;
        // The client reports use without touching the tank; the server fills it.
        if (level.f_46443_) return true;

        // Fills exactly the free room, so a bucket always tops the tank up whatever it held.
        tank.fill(new FluidStack(Fluids.f_76193_, room), IFluidHandler.FluidAction.EXECUTE);
        if (!player.m_150110_().f_35937_)
            player.m_21008_(hand, new ItemStack(Items.f_42446_));

        level.m_5594_(null, gun.m_58899_(), SoundEvents.f_11778_,
                SoundSource.BLOCKS, 1, 1);
        return true;
    }

    @Override
    public int[] aim() {
        return new int[] { yaw(), pitch() };
    }

    /**
     * What this gun would say right now: off, working, ready, or the list
     * of its problems.
     */
    public Component status(ServerLevel level) {
        if (!enabled) return Component.m_237115_("screen.sytalio.machine.off");
        var problems = problems(level);
        if (problems.isEmpty())
            return Component.m_237115_(working
                    ? "screen.sytalio.machine.working"
                    : "screen.sytalio.machine.ready");
        var text = Component.m_237119_();
        // Separators go only between problems, never after the last.
        for (int i = 0; i < problems.size(); i++) {
            text.m_7220_(Component.m_237115_("screen.sytalio.machine.problem." + problems.get(i)));
            if (i < problems.size() - 1) text.m_7220_(Component.m_237113_(", "));
        }
        return text;
    }

    /** The problem keys for this gun's missing supplies. */
    protected abstract List<String> supplyProblems();

    /** The gun's supplies, for the status read-out. */
    protected abstract Component supplies();

    public @Nullable GameProfile owner() {
        return owner;
    }

    /** Record the player as the owner. */
    public void setOwner(Player player) {
        setOwner(player.m_36316_());
    }

    public void setOwner(@Nullable GameProfile profile) {
        owner = profile;
        m_6596_();
    }

    public boolean working() {
        return working;
    }

    protected boolean snowsHere(ServerLevel level) {
        return Snowmaking.anywhere.getAsBoolean()
                || Snowmaking.cold.at(level, f_58858_.m_123341_(), f_58858_.m_123343_());
    }

    /**
     * Why we are not blowing: the supply problems, plus "warm" where it is
     * too warm to make snow. Any non-empty list means we are not.
     */
    public List<String> problems(ServerLevel level) {
        var found = new ArrayList<>(supplyProblems());
        if (!snowsHere(level)) found.add("warm");
        return found;
    }

    /** A read-out of the gun's name, supplies and problems. */
    public Component describe(ServerLevel level) {
        var out = Component.m_237110_("message.sytalio.gun.status",
                m_58900_().m_60734_().m_49954_(), supplies());
        for (var problem : problems(level))
            out.m_7220_(Component.m_237113_(" | "))
                    .m_7220_(Component.m_237115_("message.sytalio.gun." + problem));
        return out;
    }

    /** Whether a supply covers at least a fifth of the need. */
    protected static boolean has(int have, int need) {
        // For example, has(20, 100) is true and has(19, 100) is false.
        return GunPower.fraction(have, need) >= GunSupply.LEAST;
    }

    protected void setWorking(Level level, boolean now) {
        // An unchanged state is skipped so no save or client update is sent.
        if (working == now) return;
        working = now;
        m_6596_();
        // Clients need the flag because clientTick reads it to spray.
        level.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    /** Sprays particles off the nozzle while the gun works, with a sound every 12 ticks. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, AbstractGunBlockEntity gun) {
        if (!gun.working) return;
        RandomSource random = level.f_46441_;

        // A lance throws a tight cone at speed; a blower a wider, slower one.
        boolean blower = gun.kind() == GunReach.Kind.FAN;
        double yaw = Math.toRadians(gun.yaw());
        double pitch = Math.toRadians(gun.pitch());
        double hx = -Math.sin(yaw);
        double hz = Math.cos(yaw);
        double speed = blower ? 0.5 : 0.9;
        double spread = blower ? 0.22 : 0.06;
        int burst = blower ? 4 : 3;

        for (int i = 0; i < burst; i++) {
            // Particles start 0.6 blocks out from the centre along the heading.
            double x = pos.m_123341_() + 0.5 + hx * 0.6;
            double y = pos.m_123342_() + (blower ? 0.7 : 1.1);
            double z = pos.m_123343_() + 0.5 + hz * 0.6;
            // Sideways scatter is within plus or minus spread, across the heading.
            double side = (random.m_188500_() - 0.5) * 2 * spread;
            // The random factor runs from 0.6 to 1.1 of the base speed.
            double out = speed * Math.cos(pitch) * 1.15 * (0.6 + 0.5 * random.m_188500_());
            double vx = hx * out + hz * side;
            double vz = hz * out - hx * side;
            double vy = speed * Math.sin(pitch) * (0.6 + 0.5 * random.m_188500_())
                    + 0.04 * random.m_188500_();
            level.m_7106_(ParticleTypes.f_175821_, x, y, z, vx, vy, vz);
        }
        // Counted on game time, so every gun sounds on the same ticks.
        if (level.m_46467_() % 12 == 0) {
            level.m_7785_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    SoundEvents.f_11937_, SoundSource.BLOCKS, 0.1F,
                    1.9F, false);
        }
    }

    /* sync */

    @Override
    public CompoundTag m_5995_() {
        // The update tag carries the full saved state.
        return this.m_187482_();
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Working", working);
        // Stored inverted so a tag without it loads as switched on.
        tag.m_128379_("Off", !enabled);
        // A negative aim is the live "off the facing" marker, not a value to persist.
        if (aimYaw >= 0) {
            tag.m_128405_("AimYaw", aimYaw);
            tag.m_128405_("AimPitch", aimPitch);
        }
        if (owner != null) {
            tag.m_128362_("OwnerId", owner.getId());
            tag.m_128359_("OwnerName", owner.getName());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        working = tag.m_128471_("Working");
        enabled = !tag.m_128471_("Off");
        // Pitch is read only when a yaw was saved, since both are written together; otherwise both
        // fall back to -1.
        aimYaw = tag.m_128441_("AimYaw") ? tag.m_128451_("AimYaw") : -1;
        aimPitch = tag.m_128441_("AimYaw") ? tag.m_128451_("AimPitch") : -1;
        // The owner is restored only when an id was saved.
        owner = tag.m_128403_("OwnerId")
                ? new GameProfile(tag.m_128342_("OwnerId"), tag.m_128461_("OwnerName"))
                : null;
    }

    @Override
    public Packet m_58483_() {
        return this.getUpdatePacket();
    }
}
