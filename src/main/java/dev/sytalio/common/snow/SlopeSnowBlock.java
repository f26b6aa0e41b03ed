/*
 * Defines a block of layered snow whose state holds a layer count, a powder amount that is never
 * more than the layer count, a packed flag and a grooming level, all set through the static of and
 * covered helpers. Its collision shape comes from solid, which reads the surrounding surface
 * through SnowWorld and SnowMesh and caches the stepped shape under a key packed from the step
 * heights. Survival defers to SnowStacks. Random ticks either melt the block and call
 * SnowEdit.settleGround or hand over to Storms.settleCovered. Placement on a server level is
 * reported to HandSnow.
 */
package dev.sytalio.common.snow;

import dev.sytalio.snow.SnowMesh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Layered snow whose collision follows the surrounding slope as stepped shapes.
 */
public class SlopeSnowBlock extends Block {

    /**
     * Layers run from 1 to 8; the checks below treat 8 as a full block, and the fallback shape
     * uses two sixteenths per layer.
     */
    public static final IntegerProperty LAYERS = IntegerProperty.m_61631_("layers", 1, 8);
    /**
     * Powder may range up to 8, but of clamps it to the layer count, so no built state carries
     * more powder than layers.
     */
    public static final IntegerProperty POWDER = IntegerProperty.m_61631_("powder", 0, 8);
    public static final BooleanProperty PACKED = BooleanProperty.m_61465_("packed");
    public static final IntegerProperty GROOMED = IntegerProperty.m_61631_("groomed", 0, 4);

    /** Block light above which unpacked snow melts. */
    private static final int MELTING_LIGHT = 11;

    private static final VoxelShape FLOOR = Block.m_49796_(0, 0, 0, 16, 1, 16);

    /**
     * Cache of stepped collision shapes, cleared whole once it grows past MOST_SHAPES.
     */
    private static final Map<Steps, VoxelShape> SHAPES = new ConcurrentHashMap<>();
    /**
     * Once the cache holds more than this many entries, the next shape request empties it entirely
     * before adding its own entry, which keeps the cache bounded at the cost of rebuilding shapes.
     */
    private static final int MOST_SHAPES = 20_000;

    /** Sixteen step heights of six bits each, packed eight to a long - the whole of a shape's identity. */
    private record Steps(long first, long second) {}

    public SlopeSnowBlock() {
        super(Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60978_(0.1f)
                .m_60999_().m_60918_(SoundType.f_56747_).m_60988_().m_60977_().m_278166_(PushReaction.DESTROY)
                .m_60971_((state, level, pos) -> false).m_60960_((state, level, pos) -> false));
        // The default state has one layer, no powder, is unpacked and is ungroomed.
        m_49959_(of(f_49792_.m_61090_(), 1, 0, false));
    }

    public static BlockState of(int layers, int powder, boolean packed) {
        return of(SnowRegistry.SLOPED.get().m_49966_(), layers, powder, packed);
    }

    /** The covered variant with the given content, ungroomed. */
    static BlockState covered(int layers, int powder, boolean packed) {
        return of(SnowRegistry.COVERED.get().m_49966_(), layers, powder, packed);
    }

    /** The veneer block carrying an existing snow block's content and grooming. */
    static BlockState coveredLike(BlockState snow) {
        // covered resets grooming to 0, so grooming has to be copied onto the result afterwards.
        return covered(snow.m_61143_(LAYERS), snow.m_61143_(POWDER), snow.m_61143_(PACKED))
                .m_61124_(GROOMED, snow.m_61143_(GROOMED));
    }

    private static BlockState of(BlockState state, int layers, int powder, boolean packed) {
        // Powder is clamped into 0..layers, so layers 3 with powder 5 gives powder 3, and powder
        // -2 gives 0. Grooming is always reset here.
        return state.m_61124_(LAYERS, layers).m_61124_(POWDER, Math.max(0, Math.min(powder, layers)))
                .m_61124_(PACKED, packed).m_61124_(GROOMED, 0);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LAYERS, POWDER, PACKED, GROOMED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return solid(state, level, pos);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return solid(state, level, pos);
    }

    /** Stepped shape following the surface; a plain layer box where the level can't be read. */
    private static VoxelShape solid(final BlockState state, final BlockGetter level, final BlockPos pos) {
        // Falls back to a box two sixteenths tall per layer, so 3 layers gives a box 6/16 tall.
        // This happens when neighbours may not be read or when the position no longer holds this
        // block, so the surface lookup only runs for placed snow.
        if (!mayRead(level) || !level.m_8055_(pos).m_60713_(state.m_60734_())) {
            return Block.m_49796_(0, 0, 0, 16, 2 * state.m_61143_(LAYERS), 16);
        }
        final var surface = SnowWorld.surface(level, pos);
        final var heights = SnowMesh.steps(surface.shape(), pos.m_123342_(), surface.top());
        final long[] key = new long[2];
        // Each of the 16 cells of the 4x4 height grid is rounded to sixteenths and shifted into
        // six bits, eight cells per long. Rows 0 and 1 fill key[0] and rows 2 and 3 fill key[1],
        // and a height of 0.5 becomes 8. Six bits hold rounded values from 0 to 63.
        for (int i = 0; i < 16; i++) {
            key[i / 8] = key[i / 8] << 6 | Math.round(heights[i / 4][i % 4] * 16);
        }
        if (SHAPES.size() > MOST_SHAPES) {
            SHAPES.clear();
        }
        // Equal keys share one cached shape, so StepShape builds shapes only for step patterns not
        // seen since the last clear.
        return SHAPES.computeIfAbsent(new Steps(key[0], key[1]), k -> StepShape.of(heights));
    }

    /**
     * Whether neighbouring blocks may be read from this level: on a server level only from its own thread.
     */
    private static boolean mayRead(BlockGetter level) {
        if (level instanceof ServerLevel server) {
            return server.m_7654_().m_18695_();
        }
        // Other Level instances and path-finding regions may be read. Any other getter gets the
        // plain layer box from solid.
        return level instanceof Level || level instanceof PathNavigationRegion;
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        // Always a slab one sixteenth tall, whatever the layer count or slope.
        return FLOOR;
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Always the empty shape, regardless of state.
        return Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        // A full cube only at 8 layers; any fewer layers give an empty shape.
        return state.m_61143_(LAYERS) == 8 ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1;
    }

    @Override
    public boolean m_7898_(final BlockState state, final LevelReader level, final BlockPos pos) {
        // On snow, only a full block can carry this one.
        final BlockState below = level.m_8055_(pos.m_7495_());
        if (SnowWorld.isSnow(below)) {
            return below.m_61143_(LAYERS) == 8;
        }
        // Off snow, support is decided by SnowStacks.restsOn.
        return SnowStacks.restsOn(level, pos);
    }

    @Override
    public BlockState m_7417_(final BlockState state, final Direction direction, final BlockState neighbour, final LevelAccessor level, final BlockPos pos, final BlockPos neighbourPos) {
        // When the state fails the survival check, the block becomes the default state of
        // Blocks.f_50016_ rather than taking the ordinary neighbour update.
        return state.m_60710_(level, pos) ? super.m_7417_(state, direction, neighbour, level, pos, neighbourPos) : Blocks.f_50016_.m_49966_();
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // With MELTING_LIGHT at 11, block light of 12 or more melts the block. Packed snow, or
        // snow with snow directly above, never melts here.
        if (!state.m_61143_(PACKED) && !SnowWorld.isSnow(level.m_8055_(pos.m_7494_())) && level.m_45517_(LightLayer.BLOCK, pos) > MELTING_LIGHT) {
            // Unpacked snow with no snow above melts in bright block light.
            level.m_7471_(pos, false);
            // After removal, the block below is passed to SnowEdit.settleGround.
            SnowEdit.settleGround(level, pos.m_7495_());
        } else {
            // Every tick that does not melt the block goes to Storms.settleCovered instead.
            Storms.settleCovered(level, pos, random);
        }
    }

    @Override
    public void m_6807_(final BlockState state, final Level level, final BlockPos pos, final BlockState old, final boolean moving) {
        if (level instanceof ServerLevel server) {
            // Only server levels report the placement; on any other level nothing happens.
            HandSnow.placed(server, pos);
        }
    }

    @Override
    public boolean isValidSpawn(BlockState state, BlockGetter level, BlockPos pos, SpawnPlacements.Type type, EntityType<?> entityType) {
        // A single layer defers to the block underneath, asked at that block's own position. Eight
        // layers defer to the inherited rule, and 2 to 7 layers never allow spawning.
        if (state.m_61143_(LAYERS) == 1) {
            final BlockState below = level.m_8055_(pos.m_7495_());
            return below.m_60734_().isValidSpawn(below, level, pos.m_7495_(), type, entityType);
        }

        return state.m_61143_(LAYERS) == 8 && super.isValidSpawn(state, level, pos, type, entityType);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Only land path-finding may pass, and only through 1 to 4 layers.
        return type == PathComputationType.LAND && state.m_61143_(LAYERS) < 5;
    }

    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        // A stack matching Items.f_41979_ can replace snow below 8 layers when m_7058_ is false or
        // the clicked face is UP. In every other case, including 8 layers with that item, only a
        // single layer is replaceable.
        if (context.m_43722_().m_150930_(Items.f_41979_) && state.m_61143_(LAYERS) < 8) {
            return !context.m_7058_() || context.m_43719_() == Direction.UP;
        } else {
            return state.m_61143_(LAYERS) == 1;
        }
    }

}
