// Stand-in for Minecraft's BlockBehaviour: a block's settings and the overridable behaviour every block state asks its block for.
package net.minecraft.world.level.block.state;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class BlockBehaviour {
    final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    // --- shapes ---

    /** The outline shape: a full cube by default. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    /** What entities collide with: the outline, or nothing for a block without collision. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The game asks the outline with an empty collision context here, not the caller's; this
        // stub passes the caller's through.
        return properties.hasCollision ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    /** What holds up blocks resting on this one: the collision shape. */
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return m_5939_(state, level, pos, CollisionContext.m_82749_());
    }

    /** What the camera treats as solid: the collision shape. */
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return m_5939_(state, level, pos, context);
    }

    /** What hides neighbouring faces: the outline. */
    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        return m_5940_(state, level, pos, CollisionContext.m_82749_());
    }

    // --- light ---

    /** Whether sky light passes down through: when the block does not fill its space and holds no fluid. */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return !state.m_60804_(level, pos) && state.m_60819_().m_76178_();
    }

    /** How much light the block takes away. */
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60804_(level, pos) ? 15 : m_7420_(state, level, pos) ? 0 : 1;
    }

    /** How bright the block's faces are drawn. */
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60804_(level, pos) ? 0.2F : 1.0F;
    }

    // --- placement and survival ---

    /** Whether the state can stay at the position. */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** The state after the neighbour on the given side changed. */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    /** Whether placing with the context may replace this state: replaceable blocks give way to other blocks. */
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        return state.m_247087_()
                && (context.m_43722_().m_41619_() || !context.m_43722_().m_150930_(state.m_60734_().m_5456_()));
    }

    /** Whether mobs may path through by land, water or air. */
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return switch (type) {
            // The game treats land and air as open whenever the collision shape is not a full
            // block, and water only for water; here land and air need an empty shape and any fluid
            // passes.
            case LAND, AIR -> state.m_60812_(level, pos).m_83281_();
            case WATER -> !state.m_60819_().m_76178_();
        };
    }

    // --- level hooks ---

    /** Called once the state was set in the level; nothing by default. */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
    }

    /** Called when the state is replaced; nothing by default, the level drops a block entity itself. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
    }

    /** A neighbour of the block changed; nothing by default. */
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos,
                        boolean moved) {
    }

    /** A scheduled tick; nothing by default. */
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** A random tick, for blocks made with random ticks; nothing by default. */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** A player using the block; passes by default. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** How well the block stands explosions. */
    public float m_7325_() {
        return properties.explosionResistance;
    }

    /**
     * What breaking the state with the tool drops: nothing when made without a loot table, and nothing when it
     * needs the right tool and the tool is not. A block loot table on the class path made only of one-roll pools
     * of one item entry, with block state and explosion conditions, gives its items; any other block drops one
     * of its own item.
     */
    public List<ItemStack> drops(BlockState state, ItemStack tool) {
        if (properties.noLootTable || properties.requiresCorrectToolForDrops && !tool.m_41735_(state)) {
            return List.of();
        }
        List<ItemStack> table = lootTable(state);
        if (table != null) {
            return table;
        }
        ItemStack own = new ItemStack(state.m_60734_().m_5456_());
        return own.m_41619_() ? List.of() : List.of(own);
    }

    /** The items the block's plain loot table gives for the state, or null when it has none or not a plain one. */
    @SuppressWarnings("unchecked")
    private static List<ItemStack> lootTable(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (id == null) return null;
        String path = "data/" + id.m_135827_() + "/loot_tables/blocks/" + id.m_135815_() + ".json";
        Map<String, Object> table;
        try (InputStream in = BlockBehaviour.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            table = (Map<String, Object>) RecipeManager.Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        List<ItemStack> out = new ArrayList<>();
        for (Object each : (List<Object>) table.getOrDefault("pools", List.of())) {
            Map<String, Object> pool = (Map<String, Object>) each;
            List<Object> entries = (List<Object>) pool.get("entries");
            if (!(pool.get("rolls") instanceof Number rolls) || rolls.doubleValue() != 1 || pool.containsKey("functions")
                    || entries == null || entries.size() != 1) return null;
            Map<String, Object> entry = (Map<String, Object>) entries.get(0);
            if (!"minecraft:item".equals(entry.get("type")) || entry.containsKey("functions")) return null;
            Boolean met = met(id, state, pool.get("conditions"));
            Boolean entryMet = met(id, state, entry.get("conditions"));
            if (met == null || entryMet == null) return null;
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation((String) entry.get("name")));
            if (met && entryMet && item != null) out.add(new ItemStack(item));
        }
        return out;
    }

    /** Whether the conditions hold for a block broken by hand (no explosion); null for a condition not known here. */
    @SuppressWarnings("unchecked")
    private static Boolean met(ResourceLocation block, BlockState state, Object conditions) {
        boolean all = true;
        for (Object each : conditions == null ? List.of() : (List<Object>) conditions) {
            Map<String, Object> condition = (Map<String, Object>) each;
            Object kind = condition.get("condition");
            if ("minecraft:survives_explosion".equals(kind)) continue;
            if (!"minecraft:block_state_property".equals(kind)) return null;
            all &= block.toString().equals(condition.get("block"));
            Map<String, Object> wanted = (Map<String, Object>) condition.getOrDefault("properties", Map.of());
            for (Map.Entry<Property<?>, Comparable<?>> value : state.m_61148_().entrySet()) {
                Object name = wanted.get(value.getKey().m_61708_());
                if (name != null) all &= name.equals(nameOf(value.getKey(), value.getValue()));
            }
        }
        return all;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }

    // --- state transforms and looks ---

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The fluid in the block: none by default. */
    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    /** Tells whether a state matches (state, level, position). */
    @FunctionalInterface
    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** The settings a block is made with. */
    public static class Properties {
        MapColor mapColor;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isRandomlyTicking;
        boolean requiresCorrectToolForDrops;
        boolean forceSolidOn;
        boolean replaceable;
        java.util.function.ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean noLootTable;
        PushReaction pushReaction = PushReaction.NORMAL;

        /** Fresh settings: a solid, occluding block that breaks at once, of no map colour. */
        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties m_284180_(MapColor color) {
            mapColor = color;
            return this;
        }

        public Properties m_60918_(SoundType sound) {
            // The sound is ignored; the game's settings keep it for the block's sounds.
            return this;
        }

        /** Sets how long it takes to break and how well it stands explosions. */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            // The breaking time is ignored here; the game stores it as the block's hardness.
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** Sets both breaking time and explosion resistance to the same value. */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** Breaks at once. */
        public Properties m_60966_() {
            return m_60978_(0.0F);
        }

        /** Entities pass through; also stops it hiding neighbours. */
        public Properties m_60910_() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        /** Does not hide neighbouring faces. */
        public Properties m_60955_() {
            canOcclude = false;
            return this;
        }

        public Properties m_60977_() {
            isRandomlyTicking = true;
            return this;
        }

        public Properties m_60999_() {
            requiresCorrectToolForDrops = true;
            return this;
        }

        /** The shape changes with the state, so it is not cached. */
        public Properties m_60988_() {
            // No flag is kept; the game records it and skips caching the block's shapes.
            return this;
        }

        /** Counts as solid whatever its shape. */
        public Properties m_280606_() {
            forceSolidOn = true;
            return this;
        }

        /** Gives way to blocks placed into it. */
        /** How much light (0 to 15) each state gives off. */
        public Properties m_60953_(java.util.function.ToIntFunction<BlockState> emission) {
            lightEmission = emission;
            return this;
        }

        public Properties m_280170_() {
            replaceable = true;
            return this;
        }

        /** Drops nothing when broken. */
        public Properties m_222994_() {
            noLootTable = true;
            return this;
        }

        public Properties m_278166_(PushReaction reaction) {
            pushReaction = reaction;
            return this;
        }

        public Properties m_60960_(StatePredicate predicate) {
            // The predicate is dropped; the game's settings keep it and ask it later.
            return this;
        }

        public Properties m_60971_(StatePredicate predicate) {
            // Dropped as well; the game keeps this predicate too.
            return this;
        }
    }
}
