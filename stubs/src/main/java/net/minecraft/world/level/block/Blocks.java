// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ice, cactus, magma block, oak log and moving piston are plain Block instances in this stub, and
 * sweet berry bush and wither rose are plain bushes. Vanilla gives each of these its own class,
 * with melting, damage, an axis or a block entity.
 */
public class Blocks {
    /** AIR: nothing there. */
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().m_280170_().m_60910_()
            .m_222994_()) {
        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.m_83040_();
        }
    });
    /** WATER: a still water source. */
    public static final Block f_49990_ = register("water", new Block(Properties.m_284310_()
            .m_284180_(MapColor.f_283864_).m_280170_().m_60910_().m_60978_(100.0F).m_222994_()) {
        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.m_83040_();
        }

        @Override
        public FluidState m_5888_(BlockState state) {
            // This is always a still source, because the block has no level property. Vanilla
            // water is a liquid block whose level property gives flowing states and lets it
            // spread.
            return Fluids.f_76193_.m_76145_();
        }
    });
    /** STONE. */
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_()
            .m_284180_(MapColor.f_283947_).m_60913_(1.5F, 6.0F)));
    /** SNOW: snow layers. */
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(Properties.m_284310_()
            .m_284180_(MapColor.f_283811_).m_280170_().m_60977_().m_60978_(0.1F).m_60999_()
            .m_60918_(SoundType.f_56747_).m_278166_(PushReaction.DESTROY)));
    /** SNOW_BLOCK. */
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_()
            .m_284180_(MapColor.f_283811_).m_60999_().m_60978_(0.2F).m_60918_(SoundType.f_56747_)));
    /** POWDER_SNOW: soft snow that entities sink into. */
    public static final Block f_152499_ = register("powder_snow", new PowderSnowBlock(Properties.m_284310_()
            .m_284180_(MapColor.f_283811_).m_60978_(0.25F).m_60910_().m_60988_()));
    /** ICE. */
    public static final Block f_50126_ = register("ice", new Block(Properties.m_284310_().m_60977_()
            .m_60978_(0.5F).m_60955_()));
    /** PACKED_ICE. */
    public static final Block f_50354_ = register("packed_ice", new Block(Properties.m_284310_().m_60978_(0.5F)));
    /** BLUE_ICE. */
    public static final Block f_50568_ = register("blue_ice", new Block(Properties.m_284310_().m_60978_(2.8F)));
    /** DIRT_PATH: a path fifteen pixels high. */
    public static final Block f_152481_ = register("dirt_path", new Block(Properties.m_284310_().m_60978_(0.65F)
            .m_60918_(SoundType.f_56740_)) {
        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Vanilla dirt path also turns to dirt when a solid block is set above it, and nothing
            // in this stub does that.
            return m_49796_(0, 0, 0, 16, 15, 16);
        }
    });
    /** CACTUS. */
    public static final Block f_50128_ = register("cactus", new Block(Properties.m_284310_()
            .m_284180_(MapColor.f_283915_).m_60977_().m_60978_(0.4F).m_60918_(SoundType.f_56745_)
            .m_278166_(PushReaction.DESTROY)));
    /** MAGMA_BLOCK. */
    public static final Block f_50450_ = register("magma_block", new Block(Properties.m_284310_().m_60999_()
            .m_60977_().m_60978_(0.5F)));
    /** SWEET_BERRY_BUSH. */
    public static final Block f_50685_ = register("sweet_berry_bush", new BushBlock(Properties.m_284310_()
            .m_284180_(MapColor.f_283915_).m_60977_().m_60910_().m_278166_(PushReaction.DESTROY)));
    /** WITHER_ROSE. */
    public static final Block f_50070_ = register("wither_rose", new BushBlock(Properties.m_284310_()
            .m_284180_(MapColor.f_283915_).m_60910_().m_60966_().m_60918_(SoundType.f_56740_)
            .m_278166_(PushReaction.DESTROY)));
    /** MOVING_PISTON: a block on its way, while a piston moves it. */
    public static final Block f_50375_ = register("moving_piston", new Block(Properties.m_284310_()
            .m_60978_(-1.0F).m_60988_().m_60955_().m_60910_().m_278166_(PushReaction.BLOCK)));

    /** LAVA: a still lava source, bright as it burns. */
    public static final Block f_49991_ = register("lava", new Block(Properties.m_284310_()
            .m_280170_().m_60910_().m_60978_(100.0F).m_60953_(state -> 15).m_222994_()) {
        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.m_83040_();
        }

        @Override
        public FluidState m_5888_(BlockState state) {
            // As with water, this is always a still lava source, with no level property and no
            // spreading.
            return Fluids.f_76195_.m_76145_();
        }
    });
    /** GRASS_BLOCK: snowy while snow lies on it. */
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_()
            .m_284180_(MapColor.f_283915_).m_60978_(0.6F).m_60918_(SoundType.f_56740_)) {
        {
            // Snowy starts false and no neighbour update changes it. In vanilla, snow set above a
            // grass block turns the property true.
            m_49959_(m_49966_().m_61124_(BlockStateProperties.f_61451_, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(BlockStateProperties.f_61451_);
        }
    });
    /** DIRT. */
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_()
            .m_284180_(MapColor.f_283825_).m_60978_(0.5F)));
    /** FARMLAND: tilled ground fifteen pixels high. */
    public static final Block f_50093_ = register("farmland", new Block(Properties.m_284310_()
            .m_284180_(MapColor.f_283825_).m_60978_(0.6F)) {
        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Vanilla farmland also has a moisture property and can turn back to dirt, and this
            // stub has neither.
            return m_49796_(0, 0, 0, 16, 15, 16);
        }
    });
    /** OAK_LOG. */
    public static final Block f_49999_ = register("oak_log", new Block(Properties.m_284310_()
            .m_60978_(2.0F).m_60918_(SoundType.f_56736_)));
    /** OAK_LEAVES. */
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(Properties.m_284310_()
            .m_284180_(MapColor.f_283915_).m_60978_(0.2F).m_60977_().m_60955_().m_60918_(SoundType.f_56740_)));
    /** GLASS: nothing spawns on it. */
    public static final Block f_50058_ = register("glass", new Block(Properties.m_284310_().m_60978_(0.3F)
            .m_60955_()) {
        @Override
        public boolean isValidSpawn(BlockState state, BlockGetter level, BlockPos pos, SpawnPlacements.Type type,
                                    EntityType<?> entityType) {
            return false;
        }
    });
    /** STONE_SLAB. */
    public static final Block f_50404_ = register("stone_slab", new SlabBlock(Properties.m_284310_()
            .m_284180_(MapColor.f_283947_).m_60999_().m_60913_(2.0F, 6.0F)));
    /** OAK_STAIRS. */
    public static final Block f_50086_ = register("oak_stairs", new StairBlock(Properties.m_284310_()
            .m_60913_(2.0F, 3.0F).m_60918_(SoundType.f_56736_)));
    /** OAK_FENCE: a four-pixel post with two-pixel arms, a block and a half high to collide with. */
    public static final Block f_50132_ = register("oak_fence", new CrossCollisionBlock(4, 2, 16, 24,
            Properties.m_284310_().m_60913_(2.0F, 3.0F).m_60918_(SoundType.f_56736_)));
    /** IRON_BARS: a two-pixel post with two-pixel arms. */
    public static final Block f_50183_ = register("iron_bars", new CrossCollisionBlock(2, 2, 16, 16,
            Properties.m_284310_().m_60999_().m_60913_(5.0F, 6.0F).m_60918_(SoundType.f_56743_).m_60955_()));
    /** TORCH: gives light 14 and stands on the block below. */
    public static final Block f_50081_ = register("torch", new Propped(Properties.m_284310_().m_60910_()
            .m_60966_().m_60953_(state -> 14).m_60918_(SoundType.f_56736_).m_278166_(PushReaction.DESTROY),
            Block.m_49796_(6, 0, 6, 10, 10, 10)));
    /** WALL_TORCH: gives light 14, held by the side of the block behind it. */
    public static final Block f_50082_ = register("wall_torch", new WallTorchBlock(Properties.m_284310_()
            .m_60910_().m_60966_().m_60953_(state -> 14).m_60918_(SoundType.f_56736_)
            .m_278166_(PushReaction.DESTROY)));
    /** RAIL: two pixels high, on the block below. */
    public static final Block f_50156_ = register("rail", new Propped(Properties.m_284310_().m_60910_()
            .m_60978_(0.7F).m_60918_(SoundType.f_56743_), Block.m_49796_(0, 0, 0, 16, 2, 16)));
    /** STONE_PRESSURE_PLATE: one pixel high, on the block below. */
    public static final Block f_50165_ = register("stone_pressure_plate", new Propped(Properties.m_284310_()
            .m_284180_(MapColor.f_283947_).m_60910_().m_60999_().m_60978_(0.5F).m_278166_(PushReaction.DESTROY),
            Block.m_49796_(1, 0, 1, 15, 1, 15)));
    /** WHITE_CARPET: one pixel of wool on the block below. */
    public static final Block f_50336_ = register("white_carpet", new Propped(Properties.m_284310_()
            .m_284180_(MapColor.f_283811_).m_60978_(0.1F).m_60918_(SoundType.f_56745_),
            Block.m_49796_(0, 0, 0, 16, 1, 16)));
    /** CHEST: keeps a block entity of the vanilla chest type (its contents are not kept here). */
    public static final Block f_50087_ = withEntity("chest", new BlockWithEntity(Properties.m_284310_()
            .m_60978_(2.5F).m_60918_(SoundType.f_56736_), Block.m_49796_(1, 0, 1, 15, 14, 15)));
    /** GRASS: the short grass plant. */
    public static final Block f_50034_ = register("grass", new BushBlock(plant().m_280170_()));
    /** FERN. */
    public static final Block f_50035_ = register("fern", new BushBlock(plant().m_280170_()));
    /** DEAD_BUSH. */
    public static final Block f_50036_ = register("dead_bush", new BushBlock(plant().m_280170_()));
    /** DANDELION. */
    public static final Block f_50111_ = register("dandelion", new BushBlock(plant()));
    /** POPPY. */
    public static final Block f_50112_ = register("poppy", new BushBlock(plant()));
    /** OAK_SAPLING. */
    public static final Block f_50746_ = register("oak_sapling", new SaplingBlock(plant().m_60977_()));
    /** SPRUCE_SAPLING. */
    public static final Block f_50747_ = register("spruce_sapling", new SaplingBlock(plant().m_60977_()));
    /** MANGROVE_PROPAGULE. */
    public static final Block f_220831_ = register("mangrove_propagule", new SaplingBlock(plant().m_60977_()));
    /** CHERRY_SAPLING. */
    public static final Block f_271334_ = register("cherry_sapling", new SaplingBlock(plant().m_60977_()));
    /** SUNFLOWER. */
    public static final Block f_50355_ = register("sunflower", new DoublePlantBlock(plant()));
    /** LILAC. */
    public static final Block f_50356_ = register("lilac", new DoublePlantBlock(plant()));
    /** ROSE_BUSH. */
    public static final Block f_50357_ = register("rose_bush", new DoublePlantBlock(plant()));
    /** PEONY. */
    public static final Block f_50358_ = register("peony", new DoublePlantBlock(plant()));
    /** TALL_GRASS. */
    public static final Block f_50359_ = register("tall_grass", new DoublePlantBlock(plant().m_280170_()));
    /** LARGE_FERN. */
    public static final Block f_50360_ = register("large_fern", new DoublePlantBlock(plant().m_280170_()));
    /** WHEAT: a crop on farmland. */
    public static final Block f_50092_ = register("wheat", crop());
    /** CARROTS: a crop on farmland. */
    public static final Block f_50249_ = register("carrots", crop());

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", name), block);
    }

    /** The settings of a small plant: no collision, breaks at once, goes when pushed. */
    private static Properties plant() {
        return Properties.m_284310_().m_284180_(MapColor.f_283915_).m_60910_().m_60966_()
                .m_60918_(SoundType.f_56740_).m_278166_(PushReaction.DESTROY);
    }

    /** A crop: a plant that stands on farmland. */
    private static Block crop() {
        return new BushBlock(plant().m_60977_()) {
            @Override
            public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
                // Only the block below counts here. There is no age property and no light check,
                // whereas vanilla crops grow through ages and need light to survive.
                return level.m_8055_(pos.m_7495_()).m_60713_(f_50093_);
            }
        };
    }

    /** Registers the block and a block entity type of the same name for it. */
    private static Block withEntity(String name, BlockWithEntity block) {
        register(name, block);
        block.type = BuiltInRegistries.f_257049_.register(new ResourceLocation("minecraft", name),
                BlockEntityType.Builder.<BlockEntity>m_155273_(block::m_142194_, block).m_58966_(null));
        return block;
    }

    /** A thin block of the given shape that stands on a whole top face below and goes when it loses it. */
    private static class Propped extends Block {
        private final VoxelShape shape;

        Propped(Properties properties, VoxelShape shape) {
            super(properties);
            this.shape = shape;
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }

        @Override
        public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
            BlockPos below = pos.m_7495_();
            // Every propped block in this stub needs a whole top face below. Vanilla torches need
            // support only at the centre, so they can stand on a fence post, and vanilla carpet
            // stands on any block below that is not air.
            return level.m_8055_(below).m_60783_(level, below, Direction.UP);
        }

        @Override
        public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                                  BlockPos pos, BlockPos neighbourPos) {
            return direction == Direction.DOWN && !state.m_60710_(level, pos) ? f_50016_.m_49966_() : state;
        }
    }

    /** A block of the given shape keeping a plain block entity of its own type. */
    private static class BlockWithEntity extends Block implements EntityBlock {
        private final VoxelShape shape;
        private BlockEntityType<BlockEntity> type;

        BlockWithEntity(Properties properties, VoxelShape shape) {
            super(properties);
            this.shape = shape;
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new BlockEntity(type, pos, state);
        }
    }
}
