// Stand-in for Minecraft's Block: a kind of block, with its states, default state, placement and naming.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    /** Numbers handed to states as they are first asked for, for level events. */
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.m_61101_(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** The block's states and properties. */
    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    /** A box in sixteenths of a block. */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** The number of a state; the same state always gets the same number. */
    public static synchronized int m_49956_(BlockState state) {
        // Numbers follow the order states are first asked for; Minecraft fixes them when states
        // are registered, so they differ.
        return IDS.computeIfAbsent(state, s -> IDS.size());
    }

    /** Drops the stack as an item near the middle of the block, on the server side. */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        // No game-rule check here; Minecraft drops nothing while the block-drops rule is off.
        if (level.f_46443_ || stack.m_41619_()) return;
        double x = pos.m_123341_() + 0.25 + level.f_46441_.m_188500_() * 0.5;
        double y = pos.m_123342_() + 0.25 + level.f_46441_.m_188500_() * 0.5;
        double z = pos.m_123343_() + 0.25 + level.f_46441_.m_188500_() * 0.5;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.m_32010_(10);
        level.m_7967_(item);
    }

    /** What breaking the state drops, with no one breaking it and no tool. */
    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos,
                                           @Nullable BlockEntity blockEntity) {
        return m_49874_(state, level, pos, blockEntity, null, ItemStack.f_41583_);
    }

    /** What breaking the state drops when the entity breaks it with the tool (see BlockBehaviour's drops). */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos,
                                           @Nullable BlockEntity blockEntity, @Nullable Entity breaker,
                                           ItemStack tool) {
        // Level, position, block entity and breaker are ignored; Minecraft feeds all of them to
        // the block's loot table.
        return state.m_60734_().drops(state, tool);
    }

    /** Adds the block's properties; none by default. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) {
        defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    /** The state to place for the context, or null to place nothing: the default state. */
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** Called after the block was placed by an item; nothing by default. */
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** The item that places this block, air when there is none. */
    public Item m_5456_() {
        return Item.m_41439_(this);
    }

    /** What pick-block gives: the block's item. */
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(m_5456_());
    }

    /** The translation key, "block.namespace.path". */
    public String m_7705_() {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(this);
        return key == null ? "block.unregistered" : "block." + key.m_135827_() + "." + key.m_135815_();
    }

    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    /** Forge: whether a mob may spawn on the state: on a whole top face. */
    public boolean isValidSpawn(BlockState state, BlockGetter level, BlockPos pos, SpawnPlacements.Type type,
                                EntityType<?> entityType) {
        // Only the top face counts here; Minecraft's default also refuses states giving light 14
        // or more, and block properties may set their own rule.
        return state.m_60783_(level, pos, Direction.UP);
    }

    /** Forge: a player breaks the block; it is replaced by the fluid it held. Returns whether it was removed. */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest,
                                       FluidState fluid) {
        // Forge first calls the block's hook for a player about to break it (break particles, game
        // event); this stub skips it.
        return level.m_7731_(pos, fluid.m_76188_(), level.f_46443_ ? 11 : 3);
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}
