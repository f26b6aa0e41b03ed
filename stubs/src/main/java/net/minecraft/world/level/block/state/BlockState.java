// Stand-in for Minecraft's BlockState: one block with one value for each of its properties; asks its block for behaviour.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final StateDefinition<Block, BlockState> definition;
    /** This state's place among its block's states; its property values follow from it. */
    private final int index;

    public BlockState(Block owner, StateDefinition<Block, BlockState> definition, int index) {
        this.owner = owner;
        this.definition = definition;
        this.index = index;
    }

    private BlockBehaviour.Properties settings() {
        return ((BlockBehaviour) owner).properties;
    }

    // --- property values ---

    /** The value of a property; throws when the block has no such property. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        return definition.value(index, property);
    }

    /** The state of the same block with the property set to the value. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        return definition.with(index, property, value);
    }

    /** Whether the block has the property. */
    public boolean m_61138_(Property<?> property) {
        return definition.properties().contains(property);
    }

    /** Every property with its value, in the order the block added them. */
    public Map<Property<?>, Comparable<?>> m_61148_() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : definition.properties()) {
            values.put(property, m_61143_(property));
        }
        return values;
    }

    // --- the block ---

    public Block m_60734_() {
        return owner;
    }

    /** Whether this is a state of the block. */
    public boolean m_60713_(Block block) {
        return owner == block;
    }

    /** Whether the block is in the tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        return tag.contains(owner);
    }

    public boolean m_60795_() {
        // Only the plain air block counts as air in this stub, while Minecraft also counts cave
        // air and void air.
        return owner == Blocks.f_50016_;
    }

    /** Whether the block gives way to blocks placed into it. */
    public boolean m_247087_() {
        return settings().replaceable;
    }

    /** The light the block gives off, 0 to 15, as its settings say (none unless set with m_60953_). */
    public int m_60791_() {
        return settings().lightEmission.applyAsInt(this);
    }

    /** Where the block's model is drawn from its position: no block here is drawn off its place. */
    public Vec3 m_60824_(BlockGetter level, BlockPos pos) {
        // Every block gets a fixed zero offset here, unlike Minecraft, which shifts blocks that
        // have an offset type (flowers, grass and the like) by an amount worked out from the
        // position.
        return Vec3.f_82478_;
    }

    /** What pistons do with the block. */
    public PushReaction m_60811_() {
        return settings().pushReaction;
    }

    /** Whether the block drops anything only when broken with the right tool. */
    public boolean m_60834_() {
        return settings().requiresCorrectToolForDrops;
    }

    /** Whether the block gets random ticks. */
    public boolean m_60823_() {
        // This reads only the block's settings, while Minecraft asks the block, which may answer
        // differently for each state.
        return settings().isRandomlyTicking;
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        MapColor color = settings().mapColor;
        return color != null ? color : MapColor.m_284175_(0);
    }

    public FluidState m_60819_() {
        return owner.m_5888_(this);
    }

    public BlockState m_60717_(Rotation rotation) {
        return owner.m_6843_(this, rotation);
    }

    // --- shapes ---

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return owner.m_5940_(this, level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.m_5940_(this, level, pos, context);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return m_60742_(level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.m_5939_(this, level, pos, context);
    }

    /** Whether the block hides what is behind it: it occludes and fills its whole space. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return settings().canOcclude && spans(owner.m_7947_(this, level, pos), null);
    }

    /** Whether the side of the block is whole, so something can rest against it. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction side) {
        return spans(owner.m_7952_(this, level, pos), side);
    }

    /** Whether the block counts as solid: forced so, or its shape is at least a block tall. */
    public boolean m_280296_() {
        if (settings().forceSolidOn) return true;
        VoxelShape shape = m_60812_(null, BlockPos.f_121853_);
        // Only the height of the collision shape is measured here, while Minecraft also counts a
        // shape whose bounds are large enough overall, whatever their height.
        return !shape.m_83281_() && shape.m_83297_(Direction.Axis.Y) - shape.m_83288_(Direction.Axis.Y) >= 1.0;
    }

    /** Whether the block stops movement: when it is solid. */
    public boolean m_280555_() {
        return m_280296_();
    }

    /**
     * Whether the shape reaches the block's side ({@code side}) across its whole width, or with a
     * null side, fills the whole block.
     */
    private static boolean spans(VoxelShape shape, Direction side) {
        // Only the shape's bounds are compared, so a hollow or L-shaped shape that reaches every
        // edge counts as filling, unlike Minecraft, which tests whether the face is actually
        // covered.
        if (shape.m_83281_()) return false;
        for (Direction.Axis axis : Direction.Axis.values()) {
            boolean low = shape.m_83288_(axis) <= 0.0;
            boolean high = shape.m_83297_(axis) >= 1.0;
            if (side == null || side.m_122434_() != axis) {
                if (!low || !high) return false;
            } else if (side == Direction.UP || side == Direction.SOUTH || side == Direction.EAST ? !high : !low) {
                return false;
            }
        }
        return true;
    }

    // --- what the level asks ---

    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return owner.m_7898_(this, level, pos);
    }

    public BlockState m_60728_(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos,
                               BlockPos neighbourPos) {
        return owner.m_7417_(this, direction, neighbour, level, pos, neighbourPos);
    }

    public void m_60696_(Level level, BlockPos pos, BlockState old, boolean moved) {
        owner.m_6807_(this, level, pos, old, moved);
    }

    public void m_60753_(Level level, BlockPos pos, BlockState replacement, boolean moved) {
        owner.m_6810_(this, level, pos, replacement, moved);
    }

    /** Whether mobs may path through the block by land, water or air. */
    public boolean m_60647_(BlockGetter level, BlockPos pos, PathComputationType type) {
        return owner.m_7357_(this, level, pos, type);
    }

    /** A player uses the block: the block's use at the hit position. */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    public void m_222963_(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.m_213897_(this, level, pos, random);
    }

    public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.m_213898_(this, level, pos, random);
    }

    @Override
    public String toString() {
        String name = owner.toString();
        if (definition.properties().isEmpty()) return name;
        return name + m_61148_().entrySet().stream()
                .map(e -> e.getKey().m_61708_() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
