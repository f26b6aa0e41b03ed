// Stand-in for Minecraft's Entity: id, UUID, level, position, motion, rotation, box, riding, saved and synched data, and a plain collide-and-move.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    /** How close two faces must be to count as touching, as Minecraft's own collision allows. */
    private static final double EPSILON = 1.0E-7;

    private final EntityType<?> type;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData f_19804_;
    private CompoundTag persistentData;

    private double x, y, z;
    public double f_19854_, f_19855_, f_19856_;
    private float yRot, xRot;
    public float f_19859_;
    private Vec3 motion = Vec3.f_82478_;
    private AABB box;
    private Pose pose = Pose.STANDING;
    private boolean onGround;
    private boolean shiftKeyDown;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    public boolean f_19794_;
    public boolean f_19850_;
    public float f_19789_;
    /** Distance walked, as readers such as view bobbing take it; the stand-in's move adds nothing to it. */
    public float f_19787_;
    public int f_19797_;
    public int f_19802_;

    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6034_(0, 0, 0);
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        /**
         * Minecraft's enum also has reasons for unloading and for changing dimension, each with
         * its own save and destroy rules.
         */
        KILLED, DISCARDED
    }

    /** Places a passenger at the given position. */
    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    // --- Identity and level -------------------------------------------------------------------

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    /** Takes the id the server gave the entity, as a client's copy does. */
    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public DamageSources m_269291_() {
        return new DamageSources();
    }

    /** Forge's per-entity data, saved with the entity under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // --- Position, rotation and box -----------------------------------------------------------

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + m_20192_(), z);
    }

    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float half = m_20205_() / 2;
        this.box = new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** Sets position and rotation, and the old ones with them. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_146867_();
    }

    /** Moves to the point, keeping the rotation, as if it had always been there. */
    public void m_20219_(Vec3 pos) {
        m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yRot, xRot);
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_6027_(double x, double y, double z) {
        m_6021_(x, y, z);
    }

    /**
     * Teleports within the entity's own level, keeping its motion; false for another level. The
     * relative axes only tell a player's client to take the move as an offset.
     */
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relatives,
            float yRot, float xRot) {
        // This stub gives false for another level, where Minecraft moves a copy of the entity into
        // that level; on a same-level teleport Minecraft also clamps the pitch to -90..90 and
        // moves the passengers along.
        if (level != this.level) return false;
        m_7678_(x, y, z, yRot, xRot);
        return true;
    }

    public void m_146867_() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public AABB m_20191_() {
        return box;
    }

    public AABB m_6921_() {
        return box;
    }

    public float m_20205_() {
        return dimensions(pose)[0];
    }

    public float m_20206_() {
        return dimensions(pose)[1];
    }

    /** Width and height in this pose; the type's size unless a subclass says otherwise. */
    protected float[] dimensions(Pose pose) {
        return new float[] { type.m_20678_(), type.m_20679_() };
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
        m_6034_(x, y, z);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    // --- Motion -------------------------------------------------------------------------------

    public Vec3 m_20184_() {
        return motion;
    }

    public void m_20256_(Vec3 motion) {
        this.motion = motion;
    }

    public void m_20334_(double x, double y, double z) {
        this.motion = new Vec3(x, y, z);
    }

    public void m_5997_(double x, double y, double z) {
        m_20334_(motion.f_82479_ + x, motion.f_82480_ + y, motion.f_82481_ + z);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public void m_183634_() {
        f_19789_ = 0;
    }

    /** How high this entity walks up a ledge while moving. */
    public float getStepHeight() {
        return 0;
    }

    /** What this entity's movement gives off (steps, sounds, game events); the stand-in counts none of them. */
    protected MovementEmission m_142319_() {
        return MovementEmission.ALL;
    }

    /** What an entity's movement gives off. */
    public enum MovementEmission {
        /**
         * Minecraft's enum also has SOUNDS and EVENTS between these two.
         */
        NONE, ALL
    }

    /** The move as it is to be made; an entity keeps it as it is. */
    protected Vec3 m_5763_(Vec3 wanted, MoverType type) {
        return wanted;
    }

    /**
     * Moves by the given amount, stopped by the collision boxes of the blocks around and of solid
     * entities: first along y, then x, then z. Steps up ledges no higher than the step height.
     */
    public void m_6478_(MoverType type, Vec3 wanted) {
        wanted = m_5763_(wanted, type);
        if (f_19794_) {
            m_6034_(x + wanted.f_82479_, y + wanted.f_82480_, z + wanted.f_82481_);
            return;
        }
        double dx = wanted.f_82479_, dy = wanted.f_82480_, dz = wanted.f_82481_;
        List<AABB> obstacles = obstacles(box, dx, dy, dz, getStepHeight());
        AABB moved = collide(box, dx, dy, dz, obstacles);
        double step = getStepHeight();
        double mx = moved.f_82288_ - box.f_82288_, my = moved.f_82289_ - box.f_82289_, mz = moved.f_82290_ - box.f_82290_;
        boolean grounded = onGround || (my != dy && dy < 0);
        if (step > 0 && grounded && (mx != dx || mz != dz)) {
            // Up by the step, across, then back down onto whatever is there.
            AABB up = collide(box, 0, step, 0, obstacles);
            AABB across = collide(up, dx, 0, dz, obstacles);
            AABB down = collide(across, 0, -(across.f_82289_ - box.f_82289_) + Math.min(dy, 0), 0, obstacles);
            double sx = down.f_82288_ - box.f_82288_, sz = down.f_82290_ - box.f_82290_;
            if (sx * sx + sz * sz > mx * mx + mz * mz + EPSILON) {
                moved = down;
                mx = sx;
                my = down.f_82289_ - box.f_82289_;
                mz = sz;
            }
        }
        box = moved;
        x += mx;
        y += my;
        z += mz;
        boolean hitX = Math.abs(mx - dx) > 1.0E-5, hitZ = Math.abs(mz - dz) > 1.0E-5;
        f_19862_ = hitX || hitZ;
        f_19863_ = Math.abs(my - dy) > 1.0E-5;
        onGround = f_19863_ && dy < 0;
        if (onGround) {
            if (f_19789_ > 0) m_142535_(f_19789_, 1.0F, m_269291_().fall());
            m_183634_();
        } else if (my < 0) {
            f_19789_ -= (float) my;
        }
        m_20334_(hitX ? 0 : motion.f_82479_, f_19863_ ? 0 : motion.f_82480_, hitZ ? 0 : motion.f_82481_);
    }

    private List<AABB> obstacles(AABB from, double dx, double dy, double dz, double step) {
        double minX = from.f_82288_ + Math.min(dx, 0), maxX = from.f_82291_ + Math.max(dx, 0);
        double minY = from.f_82289_ + Math.min(dy, 0), maxY = from.f_82292_ + Math.max(dy, 0) + step;
        double minZ = from.f_82290_ + Math.min(dz, 0), maxZ = from.f_82293_ + Math.max(dz, 0);
        List<AABB> found = new ArrayList<>();
        CollisionContext context = CollisionContext.m_82750_(this);
        // One block lower, so shapes taller than a block (fences) below are seen.
        for (int bx = (int) Math.floor(minX - EPSILON); bx <= (int) Math.floor(maxX + EPSILON); bx++) {
            for (int by = (int) Math.floor(minY - EPSILON) - 1; by <= (int) Math.floor(maxY + EPSILON); by++) {
                for (int bz = (int) Math.floor(minZ - EPSILON); bz <= (int) Math.floor(maxZ + EPSILON); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    VoxelShape shape = level.m_8055_(pos).m_60742_(level, pos, context);
                    for (AABB part : shape.m_83299_()) {
                        found.add(new AABB(part.f_82288_ + bx, part.f_82289_ + by, part.f_82290_ + bz,
                                part.f_82291_ + bx, part.f_82292_ + by, part.f_82293_ + bz));
                    }
                }
            }
        }
        AABB swept = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        for (Entity other : level.m_45976_(Entity.class, swept)) {
            if (other != this && other.m_5829_() && other != vehicle && other.vehicle != this) {
                found.add(other.box);
            }
        }
        return found;
    }

    private static AABB collide(AABB box, double dx, double dy, double dz, List<AABB> obstacles) {
        dy = clip(1, box, dy, obstacles);
        box = new AABB(box.f_82288_, box.f_82289_ + dy, box.f_82290_, box.f_82291_, box.f_82292_ + dy, box.f_82293_);
        // This stub always clips x before z; Minecraft clips z first when the z move is larger
        // than the x move, so a slide along a corner can end elsewhere than in the game.
        dx = clip(0, box, dx, obstacles);
        box = new AABB(box.f_82288_ + dx, box.f_82289_, box.f_82290_, box.f_82291_ + dx, box.f_82292_, box.f_82293_);
        dz = clip(2, box, dz, obstacles);
        return new AABB(box.f_82288_, box.f_82289_, box.f_82290_ + dz, box.f_82291_, box.f_82292_, box.f_82293_ + dz);
    }

    /** Shortens a move along one axis (0 x, 1 y, 2 z) so the box stops at the first obstacle. */
    private static double clip(int axis, AABB box, double d, List<AABB> obstacles) {
        if (d == 0) return 0;
        for (AABB o : obstacles) {
            if (!overlaps(axis == 0 ? 1 : 0, box, o) || !overlaps(axis == 2 ? 1 : 2, box, o)) continue;
            if (d > 0 && min(o, axis) >= max(box, axis) - EPSILON) {
                d = Math.min(d, min(o, axis) - max(box, axis));
            } else if (d < 0 && max(o, axis) <= min(box, axis) + EPSILON) {
                d = Math.max(d, max(o, axis) - min(box, axis));
            }
        }
        return Math.abs(d) < EPSILON ? 0 : d;
    }

    private static boolean overlaps(int axis, AABB a, AABB b) {
        return min(a, axis) < max(b, axis) - EPSILON && max(a, axis) > min(b, axis) + EPSILON;
    }

    private static double min(AABB box, int axis) {
        return axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_;
    }

    private static double max(AABB box, int axis) {
        return axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_;
    }

    // --- Ticking ------------------------------------------------------------------------------

    /** The entity's tick: marks where it starts from and counts down the hurt cooldown. */
    public void m_8119_() {
        // In Minecraft the level, not tick(), saves the old position and counts up f_19797_ before
        // calling tick, and the tick runs baseTick work such as fire, fluids and portals, none of
        // which happens here.
        m_146867_();
        f_19797_++;
        if (f_19802_ > 0) f_19802_--;
    }

    /** A passenger's tick, which its vehicle's level runs: its own tick, then placed on the vehicle. */
    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (vehicle != null) vehicle.m_7332_(this);
    }

    // --- Riding -------------------------------------------------------------------------------

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    public boolean m_20363_(Entity passenger) {
        return passengers.contains(passenger);
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20329_(Entity vehicle) {
        return m_7998_(vehicle, false);
    }

    /** Mounts the vehicle; unless forced, only if the vehicle takes this passenger. */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) {
            if (v == this) return false;
        }
        if (!force && !vehicle.m_7310_(this)) return false;
        if (this.vehicle != null) m_8127_();
        m_20124_(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.m_20351_(this);
        }
    }

    public void m_20153_() {
        for (Entity passenger : m_20197_()) passenger.m_8127_();
    }

    protected void m_20348_(Entity passenger) {
        if (passenger.vehicle != this) throw new IllegalStateException("Use startRiding to mount");
        passengers.add(passenger);
    }

    protected void m_20351_(Entity passenger) {
        if (passenger.vehicle == this) throw new IllegalStateException("Use stopRiding to dismount");
        passengers.remove(passenger);
    }

    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    public void m_7332_(Entity passenger) {
        m_19956_(passenger, Entity::m_6034_);
    }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (!m_20363_(passenger)) return;
        move.m_20372_(passenger, x, y + m_6048_() + passenger.m_6049_(), z);
    }

    /** Height above this entity's feet where passengers sit. */
    public double m_6048_() {
        return m_20206_() * 0.75;
    }

    /** How far below the seat this entity's feet go when riding. */
    public double m_6049_() {
        return 0;
    }

    /** Where a passenger is put when it gets off: on top of this entity. */
    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(x, box.f_82292_, z);
    }

    /** Interpolation towards a position sent by the server; plain entities jump there. */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    // --- State --------------------------------------------------------------------------------

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean down) {
        shiftKeyDown = down;
    }

    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    private boolean invisible;

    /**
     * Empty body: the sprint flag is dropped, whereas Minecraft keeps it in the synched shared
     * flags.
     */
    public void m_6858_(boolean sprinting) {
    }

    /**
     * Always false, since nothing here sets the field; Minecraft reads a synched shared flag.
     */
    public boolean m_20145_() {
        return invisible;
    }

    public boolean m_6084_() {
        return removalReason == null;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_20069_() {
        // Always false here; Minecraft reports whether the entity is touching water.
        return false;
    }

    public boolean m_20077_() {
        // Always false here; Minecraft checks for lava around the entity.
        return false;
    }

    protected int m_8088_() {
        return 0;
    }

    public boolean m_20310_(int level) {
        return m_8088_() >= level;
    }

    /** Whether this entity may change the block at the position. */
    public boolean m_142265_(Level level, BlockPos pos) {
        return true;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_6128_() {
        return false;
    }

    public PushReaction m_7752_() {
        return PushReaction.NORMAL;
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Empty body: no sound plays, unlike Minecraft, which plays it at the entity unless the entity
     * is silent.
     */
    public void m_216990_(SoundEvent sound) {
    }

    /** Drops a stack here as an item entity in the level; null on the client or for an empty stack. */
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level.f_46443_) return null;
        // Minecraft also gives the dropped item the default pickup delay; this stub sets no delay.
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        level.m_7967_(item);
        return item;
    }

    // --- Removal ------------------------------------------------------------------------------

    public boolean m_213877_() {
        return removalReason != null;
    }

    /** Leaves the level: gets off its vehicle and sets its passengers down. */
    public void m_142687_(RemovalReason reason) {
        // Minecraft also tells the level to drop the entity, and dismounts it only for reasons
        // that destroy it; here nothing tells the level, and the entity is always dismounted.
        if (removalReason == null) removalReason = reason;
        m_8127_();
        m_20153_();
    }

    /** Kills the entity: a plain entity simply leaves its level. */
    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    // --- Saved and synched data ---------------------------------------------------------------

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    /** Whether the level saves this entity. */
    public boolean m_142391_() {
        // Minecraft also refuses to save a vehicle that carries exactly one player.
        return removalReason == null && !m_20159_();
    }

    /** Saves with the type's id, for loading back by type; false when this entity is not saved. */
    public boolean m_20223_(CompoundTag tag) {
        if (!m_142391_() || !type.m_20584_()) return false;
        tag.m_128359_("id", EntityType.m_20613_(type).toString());
        m_20240_(tag);
        return true;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        // Minecraft saves Pos and Motion as lists of three doubles and the rotation as a two-float
        // list under "Rotation"; these compounds and the Yaw and Pitch keys do not match that
        // format, so tags from the game do not load here.
        tag.m_128365_("Pos", triple(x, y, z));
        tag.m_128365_("Motion", triple(motion.f_82479_, motion.f_82480_, motion.f_82481_));
        tag.m_128347_("Yaw", yRot);
        tag.m_128347_("Pitch", xRot);
        tag.m_128347_("FallDistance", f_19789_);
        tag.m_128379_("OnGround", onGround);
        tag.m_128362_("UUID", uuid);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        CompoundTag pos = tag.m_128469_("Pos");
        CompoundTag motion = tag.m_128469_("Motion");
        m_20334_(motion.m_128459_("X"), motion.m_128459_("Y"), motion.m_128459_("Z"));
        m_7678_(pos.m_128459_("X"), pos.m_128459_("Y"), pos.m_128459_("Z"),
                (float) tag.m_128459_("Yaw"), (float) tag.m_128459_("Pitch"));
        f_19789_ = (float) tag.m_128459_("FallDistance");
        onGround = tag.m_128471_("OnGround");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    private static CompoundTag triple(double x, double y, double z) {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        return tag;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " at " + x + ", " + y + ", " + z + "]";
    }
}
