/*
 * Runs a rideable vehicle entity. Owner, seat occupants, blade, loading, bin fill, jam flag and
 * both colours are kept in synchronized entity data, while tilt, travel, glide targets and the
 * driver's held input are plain fields. On each update the server ages the held input. With no
 * driver it steps physics with no input; with a driver it pushes creatures aside and runs the
 * blade, tipping and grooming helpers. Clients either pass control to the static clientDriver hook
 * or glide toward the last position received. Seat slots hold rider UUIDs, and seat 0 is the
 * driver, so filling or emptying it resets the controls.
 */
package dev.sytalio.common.cat;

import dev.sytalio.cat.BladeSetting;
import dev.sytalio.cat.CatBudget;
import dev.sytalio.cat.CatCab;
import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatSize;
import dev.sytalio.cat.Footprint;
import dev.sytalio.common.Permissions;
import dev.sytalio.net.cat.CatCorrectPacket;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SnowcatEntity extends Entity {

    /**
     * Static hooks with inert defaults. Until they are reassigned, drivenHere and seatedHere
     * answer false for every cat and the consumers ignore their argument, so clients always take
     * the glide branch.
     */
    public static Consumer<CatCorrectPacket> clientCorrection = msg -> {};
    public static Predicate<SnowcatEntity> drivenHere = cat -> false;
    public static Consumer<SnowcatEntity> clientDriver = cat -> {};
    public static Predicate<SnowcatEntity> seatedHere = cat -> false;

    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(SnowcatEntity.class, EntityDataSerializers.f_135041_);
    /**
     * One synchronized UUID slot per seat of CatCab.FULL. Every seat loop is bounded by
     * cab().seats().size(), which must not exceed this list's size or SEATS.get throws.
     */
    private static final List<EntityDataAccessor<Optional<UUID>>> SEATS = java.util.stream.Stream
            .generate(() -> SynchedEntityData.m_135353_(SnowcatEntity.class, EntityDataSerializers.f_135041_))
            .limit(CatCab.FULL.seats().size()).toList();
    private static final EntityDataAccessor<Boolean> GROOMER = SynchedEntityData.m_135353_(SnowcatEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Holds a BladeSetting ordinal rather than the enum, and blade() clamps it when reading.
     */
    private static final EntityDataAccessor<Integer> BLADE = SynchedEntityData.m_135353_(SnowcatEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> LOADING = SynchedEntityData.m_135353_(SnowcatEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> BIN = SynchedEntityData.m_135353_(SnowcatEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> JAMMED = SynchedEntityData.m_135353_(SnowcatEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> BODY_RGB = SynchedEntityData.m_135353_(SnowcatEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TRIM_RGB = SynchedEntityData.m_135353_(SnowcatEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Held input counts for FRESH update steps after the last intent call; heldAge stops counting
     * at this value.
     */
    private static final int FRESH = 5;
    /**
     * The forward share of a move must be at least this fraction of its length. For example, a
     * 2-block move whose forward part is 1.2 falls below 1.4, so it grooms nothing.
     */
    private static final double MOSTLY_AHEAD = 0.7;

    public static final int BODY_RED = 0xB3312C;
    public static final int TRIM_WHITE = 0xF0F0F0;

    /**
     * Horizontal push speed for creatures in the way. LIFT adds a small upward push, and REACH is
     * the extra search margin around the box.
     */
    private static final double NUDGE = 0.3;
    private static final double LIFT = 0.05;
    private static final double REACH = 0.2;

    private double pitch;
    private double roll;
    private double lastPitch;
    private double lastRoll;
    private double travel;
    private double lastTravel;
    private double fall;
    private final CatBudget budget;

    /**
     * Target of the client glide, plus the number of steps left to reach it.
     */
    private double glideX;
    private double glideY;
    private double glideZ;
    private float glideYaw;
    private int glideSteps;
    /**
     * Point from which grooming distance is measured; it is reset when grooming switches on or
     * when a move is not mostly forward.
     */
    private double markX;
    private double markZ;

    /**
     * Latest driver input, and how many server steps have passed since it arrived.
     */
    private int heldDrive;
    private boolean heldTip;
    private int heldAge;
    final CatTipping.Mark pourMark = new CatTipping.Mark();
    final CatRefusals refusals = new CatRefusals();

    public SnowcatEntity(EntityType<? extends SnowcatEntity> type, Level level) {
        super(type, level);
        this.f_19850_ = true;
        // Built from size(), which depends on the entity type already set by the superclass
        // constructor.
        this.budget = new CatBudget(size());
    }

    /**
     * Only the registered FULL type maps to FULL; every other type gets COMPACT. cab() makes the
     * same choice.
     */
    public CatSize size() {
        return m_6095_() == CatRegistry.FULL.get() ? CatSize.FULL : CatSize.COMPACT;
    }

    public CatCab cab() {
        return m_6095_() == CatRegistry.FULL.get() ? CatCab.FULL : CatCab.COMPACT;
    }

    @Nullable
    public UUID owner() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    public void setOwner(UUID owner) {
        f_19804_.m_135381_(OWNER, Optional.of(owner));
    }

    public boolean isDriver(Entity entity) {
        return seatOf(entity) == 0;
    }

    /**
     * Returns -1 when rider fails the first check or when no seat slot holds its UUID. The scan
     * runs from 0, so the lowest matching seat wins.
     */
    public int seatOf(Entity rider) {
        if (!m_20363_(rider)) return -1;
        for (int i = 0; i < cab().seats().size(); i++) {
            if (holds(i, rider)) return i;
        }
        return -1;
    }

    private boolean holds(int seat, Entity entity) {
        // An empty slot counts as not holding anyone.
        return f_19804_.m_135370_(SEATS.get(seat)).map(entity.m_20148_()::equals).orElse(false);
    }

    @Nullable
    public Player driver() {
        for (Entity passenger : m_20197_()) {
            if (passenger instanceof Player player && isDriver(player)) return player;
        }
        return null;
    }

    public dev.sytalio.cat.CatState state() {
        // Passes 0 in the fifth position and carries the fall value the server keeps.
        return new dev.sytalio.cat.CatState(m_20185_(), m_20186_(), m_20189_(), m_146908_(), 0, fall);
    }

    public void moveCat(double x, double y, double z, float yaw) {
        m_6034_(x, y, z);
        m_146922_(yaw);
    }

    public double pitch(float partial) {
        return Mth.m_14139_(partial, lastPitch, pitch);
    }

    public double roll(float partial) {
        return Mth.m_14139_(partial, lastRoll, roll);
    }

    public boolean groomer() {
        return f_19804_.m_135370_(GROOMER);
    }

    /**
     * The mark moves only when grooming turns from off to on, so the distance groomed is measured
     * from where grooming began.
     */
    public void setGroomer(boolean on) {
        if (on && !groomer()) {
            markX = m_20185_();
            markZ = m_20189_();
        }
        f_19804_.m_135381_(GROOMER, on);
    }

    public BladeSetting blade() {
        BladeSetting[] all = BladeSetting.values();
        // Clamping keeps an out-of-range synced ordinal from indexing past the enum.
        return all[Mth.m_14045_(f_19804_.m_135370_(BLADE), 0, all.length - 1)];
    }

    public void setBlade(BladeSetting setting) {
        // The jam clears only when the setting really changes; choosing the current setting again
        // leaves it jammed.
        if (setting != blade()) {
            f_19804_.m_135381_(BLADE, setting.ordinal());
            setJammed(false);
        }
    }

    public boolean loading() {
        return f_19804_.m_135370_(LOADING);
    }

    public void setLoading(boolean on) {
        if (on != loading()) {
            f_19804_.m_135381_(LOADING, on);
            setJammed(false);
        }
    }

    public int bin() {
        return f_19804_.m_135370_(BIN);
    }

    public void setBin(int eighths) {
        // Stored in eighths and clamped to 0..size().bin(): a negative value stores 0 and anything
        // higher stores size().bin().
        f_19804_.m_135381_(BIN, Mth.m_14045_(eighths, 0, size().bin()));
    }

    public boolean jammed() {
        return f_19804_.m_135370_(JAMMED);
    }

    public void setJammed(boolean on) {
        f_19804_.m_135381_(JAMMED, on);
    }

    public int bodyColour() {
        return f_19804_.m_135370_(BODY_RGB);
    }

    public int trimColour() {
        return f_19804_.m_135370_(TRIM_RGB);
    }

    public void setColours(int body, int trim) {
        f_19804_.m_135381_(BODY_RGB, body);
        f_19804_.m_135381_(TRIM_RGB, trim);
    }

    /**
     * Packs each component as a byte, shifting the earlier ones left. For example, parts 1.0, 0.5
     * and 0.0 become 255, 128 and 0, giving 0xFF8000.
     */
    static int rgb(DyeColor dye) {
        int rgb = 0;
        for (float part : dye.m_41068_()) {
            rgb = rgb << 8 | Math.round(part * 255);
        }
        return rgb;
    }

    /**
     * Clamps drive to -1..1 and restarts the freshness count. A reverse request also clears a jam.
     */
    public void intent(int drive, boolean tip) {
        heldDrive = Mth.m_14045_(drive, -1, 1);
        heldTip = tip;
        heldAge = 0;
        if (heldDrive < 0) setJammed(false);
    }

    /**
     * Drops to 0 once FRESH server steps pass without a new intent, so a driver whose input stops
     * arriving comes to a halt.
     */
    public int driving() {
        return heldAge < FRESH ? heldDrive : 0;
    }

    public boolean tipping() {
        return heldAge < FRESH && heldTip;
    }

    /**
     * setBlade and setLoading clear the jam only when they change something, so the explicit
     * setJammed(false) covers the case where both were already at rest.
     */
    private void resetControls() {
        refusals.clear();
        setBlade(BladeSetting.RAISED);
        setLoading(false);
        setGroomer(false);
        setJammed(false);
        heldDrive = 0;
        heldTip = false;
    }

    /**
     * Only a server-side player driver with grooming on gets here. Grooming lays one band per
     * whole block travelled since the mark, along the direction of travel.
     */
    public void groomBehind() {
        if (!groomer() || !(driver() instanceof net.minecraft.server.level.ServerPlayer driver)) return;
        double dx = m_20185_() - markX;
        double dz = m_20189_() - markZ;
        double gone = Math.hypot(dx, dz);
        if (gone < 1.0) return; // less than a block travelled since the mark
        double[] ahead = Footprint.offset(m_146908_(), 1.0, 0.0);
        // Dot product of the move with the one-unit forward offset, which is the forward part of
        // the move.
        if (dx * ahead[0] + dz * ahead[1] < MOSTLY_AHEAD * gone) {
            markX = m_20185_();
            markZ = m_20189_();
            return; // not mostly forward: move the mark without grooming
        }
        // Each band advances the mark one unit toward the cat, and the fraction is carried over. A
        // 2.6-block move lays two bands and leaves 0.6 for next time.
        for (int block = (int) gone; block > 0; block--) {
            markX += dx / gone;
            markZ += dz / gone;
            // Band width is the cat width truncated to whole blocks.
            CatGrooming.band(driver, this, markX, m_20186_(), markZ, m_146908_(), size(), (int) size().width());
        }
    }

    public CatBudget budget() {
        return budget;
    }

    public double travel(float partial) {
        return Mth.m_14139_(partial, lastTravel, travel);
    }

    @Override
    public AABB m_6921_() {
        double past = pastTheBox(0.25);
        return m_20191_().m_82377_(past, 1, past);
    }

    private double pastTheBox(double spare) {
        // Half the footprint diagonal plus spare, minus the half width the box already covers. For
        // width 3 and length 4: 2.5 + 0.25 - 1.5 = 1.25.
        return Math.hypot(size().width(), size().length()) / 2 + spare - size().width() / 2;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20197_().forEach(Entity::m_183634_);
        // A client driving locally stops any pending glide so it doesn't fight the local movement.
        if (m_9236_().f_46443_) {
            if (drivenHere.test(this)) {
                glideSteps = 0;
                clientDriver.accept(this);
            } else {
                glide();
            }
        }
        CatLand land = new CatLand(m_9236_(), this);
        if (!m_9236_().f_46443_) {
            // The cap keeps heldAge from growing without bound between intents.
            heldAge = Math.min(heldAge + 1, FRESH);
            refusals.tick();
            if (driver() == null) {
                // nobody driving: step the physics with no input
                dev.sytalio.cat.CatState next = CatPhysics.step(land, size(), state(),
                        dev.sytalio.cat.CatInput.NONE);
                fall = next.fall();
                // The physics result is applied only when the height changes, so a step that
                // changes only x, z or yaw is discarded.
                if (next.y() != m_20186_()) moveCat(next.x(), next.y(), next.z(), next.yaw());
            } else {
                // A driven cat keeps no fall value.
                fall = 0;
                nudgeCreatures();
                if (driver() instanceof net.minecraft.server.level.ServerPlayer driver) {
                    CatBlade.work(driver, this);
                    CatTipping.pour(driver, this);
                }
                groomBehind();
            }
        }
        if (m_9236_().f_46443_) {
            double[] ahead = Footprint.offset(m_146908_(), 1.0, 0.0);
            lastTravel = travel;
            // Adds the displacement since f_19854_ and f_19856_, projected on the facing
            // direction, so driving backwards lowers travel.
            travel += (m_20185_() - f_19854_) * ahead[0] + (m_20189_() - f_19856_) * ahead[1];
        }
        dev.sytalio.cat.CatRest rest = CatPhysics.rest(land, size(), m_20185_(), m_20186_(), m_20189_(), m_146908_());
        // The previous tilt is kept so pitch(partial) and roll(partial) can interpolate between
        // steps while easing toward the rest pose.
        lastPitch = pitch;
        lastRoll = roll;
        pitch = dev.sytalio.cat.CatTilt.ease(pitch, rest.pitch());
        roll = dev.sytalio.cat.CatTilt.ease(roll, rest.roll());
    }

    private void nudgeCreatures() {
        // Searches past the rotated footprint by REACH horizontally and REACH vertically, then
        // keeps pushable creatures that are not riding and sit inside the widened footprint.
        double past = pastTheBox(REACH);
        for (LivingEntity near : m_9236_().m_6443_(LivingEntity.class,
                m_20191_().m_82377_(past, REACH, past),
                other -> other.m_6094_() && !other.m_20159_() && inTheWay(other))) {
            double dx = near.m_20185_() - m_20185_();
            double dz = near.m_20189_() - m_20189_();
            double away = Math.hypot(dx, dz);
            // A creature within 0.0001 of the centre has no direction away, so it is pushed along
            // the sideways offset of the yaw instead.
            double[] way = away > 0.0001 ? new double[] { dx / away, dz / away } : Footprint.offset(m_146908_(), 0.0, 1.0);
            near.m_5997_(way[0] * NUDGE, LIFT, way[1] * NUDGE);
            near.f_19864_ = true;
        }
    }

    private boolean inTheWay(Entity other) {
        // Grows both footprint sides by 0.4 plus the other entity's width, so a creature
        // overlapping the edge still counts.
        double wider = 0.4 + other.m_20205_();
        return Footprint.contains(m_20185_(), m_20189_(), m_146908_(), size().width() + wider, size().length() + wider,
                other.m_20185_(), other.m_20189_());
    }

    private void glide() {
        if (glideSteps > 0) {
            // Covers 1/glideSteps of the remaining gap each step, so the cat arrives exactly when
            // the count reaches 0. For example, with 6 blocks over 3 steps it moves 2, 2 and then
            // 2.
            moveCat(m_20185_() + (glideX - m_20185_()) / glideSteps, m_20186_() + (glideY - m_20186_()) / glideSteps,
                    m_20189_() + (glideZ - m_20189_()) / glideSteps,
                    m_146908_() + Mth.m_14177_(glideYaw - m_146908_()) / glideSteps);
            glideSteps--;
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // Records only the target position, yaw and step count; pitch and the teleport flag are
        // not stored.
        glideX = x;
        glideY = y;
        glideZ = z;
        glideYaw = yaw;
        // At least one step, so glide never divides by zero.
        glideSteps = Math.max(1, steps);
    }

    @Override
    protected boolean m_7310_(Entity rider) {
        // Only players may board, and only while passengers are fewer than seats.
        return rider instanceof Player && m_20197_().size() < cab().seats().size();
    }

    @Override
    protected void m_20348_(Entity rider) {
        // Picks the seat before the superclass call. Only the server writes the slot; clients
        // receive it through synced data.
        int seat = freeSeat();
        super.m_20348_(rider);
        if (!m_9236_().f_46443_ && seat >= 0) {
            f_19804_.m_135381_(SEATS.get(seat), Optional.of(rider.m_20148_()));
            // A new driver starts with raised blade, loading off, grooming off and no held input.
            if (seat == 0) resetControls();
        }
    }

    /**
     * Lowest seat whose slot matches no current passenger, so a slot still naming someone who left
     * counts as free. Returns -1 when every seat is matched.
     */
    private int freeSeat() {
        for (int i = 0; i < cab().seats().size(); i++) {
            int wanted = i;
            if (m_20197_().stream().noneMatch(rider -> holds(wanted, rider))) return i;
        }
        return -1;
    }

    @Override
    protected void m_20351_(Entity rider) {
        // Reads the seat before the superclass call, while the rider is still among the
        // passengers.
        int seat = seatOf(rider);
        super.m_20351_(rider);
        if (!m_9236_().f_46443_ && seat >= 0) {
            f_19804_.m_135381_(SEATS.get(seat), Optional.empty());
            if (seat == 0) resetControls();
        }
    }

    @Override
    protected void m_19956_(Entity rider, Entity.MoveFunction move) {
        if (!m_20363_(rider)) return;
        int held = seatOf(rider);
        // A rider with no recorded seat is placed at seat 1, which assumes the cab has at least
        // two seats.
        CatCab.Seat seat = cab().seats().get(held < 0 ? 1 : held);
        // The seat offset is tilted by the current pitch and roll, then turned by yaw. The height
        // drops by the gap between cab().bodyUp() and cab().up() and adds the rider's own offset.
        double[] body = dev.sytalio.cat.CatTilt.apply(pitch, roll, seat.ahead(), seat.right(), cab().bodyUp());
        double[] offset = Footprint.offset(m_146908_(), body[0], body[1]);
        double up = body[2] - (cab().bodyUp() - cab().up());
        move.m_20372_(rider, m_20185_() + offset[0], m_20186_() + up + rider.m_6049_(), m_20189_() + offset[1]);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Holding dye or sneaking counts as handling rather than driving, and each is checked
        // against its own permission.
        boolean riding = !(player.m_21120_(hand).m_41720_() instanceof DyeItem) && !player.m_36341_();
        if (!m_9236_().f_46443_ && player instanceof net.minecraft.server.level.ServerPlayer denied && Permissions.refuses(denied,
                riding ? Permissions.CAT_DRIVE : Permissions.CAT_HANDLE)) return InteractionResult.FAIL;
        if (player.m_21120_(hand).m_41720_() instanceof DyeItem dye) {
            if (!m_9236_().f_46443_) dye(player, player.m_21120_(hand), dye.m_41089_());
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (player.m_36341_()) {
            // A sneaking pick-up needs an empty main hand. Any other sneaking click passes.
            if (hand == InteractionHand.MAIN_HAND && player.m_21205_().m_41619_()) {
                if (!m_9236_().f_46443_) pickUp(player);
                return InteractionResult.m_19078_(m_9236_().f_46443_);
            }
            return InteractionResult.PASS;
        }
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // Mounting succeeds only when boarding is accepted.
        return player.m_20329_(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    private void dye(Player player, net.minecraft.world.item.ItemStack item, DyeColor colour) {
        // Sneaking dyes the trim and leaves the body colour alone, and the reverse when not
        // sneaking.
        boolean trim = player.m_36341_();
        int rgb = rgb(colour);
        if (!mayAlter(player)) say(player, "not_yours_dye");
        else if (driver() != null) say(player, "driven");
        else if (rgb != (trim ? trimColour() : bodyColour())) {
            setColours(trim ? bodyColour() : rgb, trim ? rgb : trimColour());
            m_216990_(net.minecraft.sounds.SoundEvents.f_144133_);
            if (!player.m_150110_().f_35937_) item.m_41774_(1);
        }
    }

    private boolean mayAlter(Player player) {
        UUID owner = owner();
        // An unowned cat may be altered by anyone. An owned cat may be altered by its owner or by
        // a player passing m_20310_(2).
        return owner == null || owner.equals(player.m_20148_()) || player.m_20310_(2);
    }

    private void pickUp(Player player) {
        if (!mayAlter(player)) say(player, "not_yours");
        else if (!m_20197_().isEmpty()) say(player, "occupied");
        else {
            // Writes only values that differ from the defaults, so an empty, default-coloured cat
            // gives a plain item.
            net.minecraft.world.item.ItemStack item = new net.minecraft.world.item.ItemStack(CatRegistry.itemFor(m_6095_()));
            if (bin() > 0) item.m_41784_().m_128405_("Bin", bin());
            if (bodyColour() != BODY_RED) item.m_41784_().m_128405_("Body", bodyColour());
            if (trimColour() != TRIM_WHITE) item.m_41784_().m_128405_("Trim", trimColour());
            // The entity is removed before the item is handed over. If the inventory won't take
            // the item, it is dropped at the cat instead.
            m_146870_();
            if (!player.m_150109_().m_36054_(item)) m_19983_(item);
        }
    }

    private static void say(Player player, String key) {
        player.m_5661_(Component.m_237115_("message.sytalio.snowcat." + key), true);
    }

    @Override
    public Vec3 m_7688_(LivingEntity rider) {
        // Tries each way down of the cab in order, at heights from one block above to two below.
        // It takes the first floor DismountHelper accepts where one of the rider's poses fits, and
        // sets that pose.
        for (double[] way : cab().waysDown(size())) {
            double[] offset = Footprint.offset(m_146908_(), way[0], way[1]);
            double x = m_20185_() + offset[0];
            double z = m_20189_() + offset[1];
            for (int up = 1; up >= -2; up--) {
                BlockPos pos = BlockPos.m_274561_(x, m_20186_() + up, z);
                double floor = m_9236_().m_45573_(pos);
                if (DismountHelper.m_38439_(floor)) {
                    Vec3 at = new Vec3(x, pos.m_123342_() + floor, z);
                    for (Pose pose : rider.m_7431_()) {
                        if (DismountHelper.m_38456_(m_9236_(), rider, rider.m_21270_(pose).m_82383_(at))) {
                            rider.m_20124_(pose);
                            return at;
                        }
                    }
                }
            }
        }
        return super.m_7688_(rider);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Clients and already-removed cats ignore damage. Damage with the f_268738_ tag removes
        // the cat outright without an item.
        if (m_9236_().f_46443_ || m_213877_()) return false;
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            m_146870_();
            return true;
        }
        // Only a player hitting directly, where the source entity is the player, counts.
        if (!(source.m_7639_() instanceof Player player) || source.m_7640_() != player) return false;
        if (player instanceof net.minecraft.server.level.ServerPlayer denied && Permissions.refuses(denied, Permissions.CAT_HANDLE)) return false;
        destroy(player);
        // Reports a hit only if the cat really was removed.
        return m_213877_();
    }

    private void destroy(Player player) {
        // With the f_35937_ ability flag, alter rights and no passengers, the cat is removed
        // without an item. Every other case goes through pickUp, with its checks and messages.
        if (player.m_150110_().f_35937_ && mayAlter(player) && m_20197_().isEmpty()) m_146870_();
        else pickUp(player);
    }

    @Override
    public boolean m_6128_() {
        return true;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Returns false for any distance and does nothing else.
        return false;
    }

    @Override
    public boolean m_6087_() {
        // Not pickable once removed, nor when the seatedHere hook says so.
        return !m_213877_() && !seatedHere.test(this);
    }

    @Override
    public boolean m_5829_() {
        return true;
    }

    @Override
    public PushReaction m_7752_() {
        // PushReaction.IGNORE makes pistons leave the cat alone.
        return PushReaction.IGNORE;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(OWNER, Optional.empty());
        // Every SEATS slot is registered, even for a compact cab.
        SEATS.forEach(seat -> f_19804_.m_135372_(seat, Optional.empty()));
        f_19804_.m_135372_(GROOMER, false);
        f_19804_.m_135372_(BLADE, BladeSetting.RAISED.ordinal());
        f_19804_.m_135372_(LOADING, false);
        f_19804_.m_135372_(BIN, 0);
        f_19804_.m_135372_(JAMMED, false);
        f_19804_.m_135372_(BODY_RGB, BODY_RED);
        f_19804_.m_135372_(TRIM_RGB, TRIM_WHITE);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The owner is restored only when a UUID was saved. The bin value passes through setBin's
        // clamp.
        if (tag.m_128403_("Owner")) setOwner(tag.m_128342_("Owner"));
        setBin(tag.m_128451_("Bin"));
        readColours(tag);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        UUID owner = owner();
        if (owner != null) tag.m_128362_("Owner", owner);
        // Writes both colours every time, unlike pickUp, which writes only non-default values.
        tag.m_128405_("Bin", bin());
        tag.m_128405_("Body", bodyColour());
        tag.m_128405_("Trim", trimColour());
    }

    /**
     * A missing key, or one that is not an int tag, falls back to the default red body and white
     * trim.
     */
    void readColours(CompoundTag tag) {
        // 3 is the int tag type
        setColours(tag.m_128425_("Body", 3) ? tag.m_128451_("Body") : BODY_RED,
                tag.m_128425_("Trim", 3) ? tag.m_128451_("Trim") : TRIM_WHITE);
    }
}
