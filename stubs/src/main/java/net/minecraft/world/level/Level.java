// Stand-in for Minecraft's Level: keeps block states, block entities and entities in maps and lists, and runs their ticks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

public abstract class Level implements LevelAccessor {
    /** The key of the overworld, in the registry of dimensions. */
    public static final ResourceKey<Level> f_46428_ = dimensionKey("overworld");

    /** The key of the nether, in the registry of dimensions. */
    public static final ResourceKey<Level> f_46429_ = dimensionKey("the_nether");

    /** How many times shape updates may pass from block to block for one change. */
    private static final int SHAPE_UPDATE_DEPTH = 512;

    /** How much of a blast's strength each block of distance takes away. */
    private static final double BLAST_FALLOFF = 0.75;

    private static final RegistryAccess REGISTRIES = new RegistryAccess();

    public final boolean f_46443_;
    public final RandomSource f_46441_;

    private final ResourceKey<Level> dimension;
    private final GameRules rules = new GameRules();
    /**
     * Every dimension spans -64 to 320 here, while in Minecraft the nether spans 0 to 256.
     */
    private final int minY = -64;
    private final int height = 384;

    /** The set blocks by column (x and z packed), each by y; air is never stored. */
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Positions of the stored blocks that give off light. */
    private final Set<BlockPos> lights = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    /** The packed positions of the loaded chunks. */
    private final Set<Long> loaded = new HashSet<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<ScheduledTick> scheduled = new ArrayList<>();
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    private Holder<Biome> biome;

    private final DamageSources damageSources = new DamageSources();

    private long gameTime;
    private boolean raining;

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension")),
                new ResourceLocation("minecraft", name));
    }

    /** A level under the key, temperate and rainy everywhere until told otherwise, with a randomly seeded random. */
    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this(dimension, clientSide, Holder.m_205709_(new Biome(0.8F, true)), RandomSource.m_216327_());
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide, Holder<Biome> biome, RandomSource random) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.biome = biome;
        this.f_46441_ = random;
    }

    // --- what the level is ---

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public GameRules m_46469_() {
        return rules;
    }

    /** The server running the level; null on a level that has none. */
    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    /** Makes the level's damage sources. */
    public DamageSources m_269111_() {
        return damageSources;
    }

    /** The registries the level reads: the built-in ones. */
    public RegistryAccess m_9598_() {
        return REGISTRIES;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public boolean m_46471_() {
        return raining;
    }

    /** Starts or stops the rain (the stand-in's weather is rain or clear, nothing else). */
    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    @Override
    public int m_141928_() {
        return height;
    }

    @Override
    public int m_141937_() {
        return minY;
    }

    // --- blocks ---

    @Override
    public BlockState m_8055_(BlockPos pos) {
        TreeMap<Integer, BlockState> column = columns.get(columnKey(pos.m_123341_(), pos.m_123343_()));
        BlockState state = column == null ? null : column.get(pos.m_123342_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /**
     * Sets the state at the position. Flag 1 tells the six neighbours (neighborChanged), flag 2 those watching
     * the level (sendBlockUpdated; on a client not with flag 4), flag 16 keeps the neighbours' shapes from
     * being updated, flag 64 marks a move. The old block's onRemove and the new one's
     * onPlace run on the server side; the block entity of an {@link EntityBlock} is made or dropped.
     *
     * @return whether the state changed
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return m_6933_(pos, state, flags, SHAPE_UPDATE_DEPTH);
    }

    /** Sets the state as {@link #m_7731_} does, with {@code depth} levels of neighbour shape updates left. */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int depth) {
        if (m_151570_(pos)) return false;
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        if (old == state) return false;
        boolean moved = (flags & 64) != 0;
        store(at, state);
        load(at.m_123341_() >> 4, at.m_123343_() >> 4);

        Block oldBlock = old.m_60734_();
        Block newBlock = state.m_60734_();
        if (!f_46443_) old.m_60753_(this, at, state, moved);
        BlockEntity entity = blockEntities.get(at);
        // The block entity goes with its block; a change of state within the same block keeps it.
        if (entity != null && (oldBlock != newBlock || !(newBlock instanceof EntityBlock))
                && m_8055_(at) == state) {
            dropBlockEntity(at);
            entity = null;
        }
        if (entity != null) {
            entity.m_155250_(state);
        } else if (newBlock instanceof EntityBlock maker && m_8055_(at) == state) {
            BlockEntity made = maker.m_142194_(at, state);
            if (made != null) {
                made.m_142339_(this);
                blockEntities.put(at, made);
            }
        }
        if (!f_46443_ && m_8055_(at) == state) state.m_60696_(this, at, old, moved);

        if ((flags & 2) != 0 && (!f_46443_ || (flags & 4) == 0)) m_7260_(at, old, state, flags);
        if (!f_46443_) {
            // The neighbours are told of the new block here; Minecraft passes the old block, and
            // also updates comparators when the new state has an analog output signal.
            if ((flags & 1) != 0) m_46672_(at, newBlock);
            // Only flag 32 is cleared here; Minecraft clears flags 1 and 32, so neighbours
            // reshaped in this stub also notify their own neighbours.
            if ((flags & 16) == 0 && depth > 0) updateNeighbourShapes(at, state, flags & ~32, depth - 1);
        }
        return true;
    }

    /** Asks each of the six neighbours for its shape next to the new state, and sets what they answer. */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int depth) {
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.m_121945_(direction);
            BlockState there = m_8055_(next);
            if (there.m_60795_()) continue;
            BlockState updated = there.m_60728_(direction.m_122424_(), m_8055_(pos), this, next, pos);
            // The answer is set directly here; Minecraft's updateOrDestroy breaks a block that is
            // answered with air, with drops unless flag 32 is set.
            if (updated != there) m_6933_(next, updated, flags, depth);
        }
    }

    private void store(BlockPos pos, BlockState state) {
        long key = columnKey(pos.m_123341_(), pos.m_123343_());
        if (state.m_60795_()) {
            TreeMap<Integer, BlockState> column = columns.get(key);
            if (column != null) {
                column.remove(pos.m_123342_());
                if (column.isEmpty()) columns.remove(key);
            }
        } else {
            columns.computeIfAbsent(key, k -> new TreeMap<>()).put(pos.m_123342_(), state);
        }
        if (state.m_60791_() > 0) lights.add(pos);
        else lights.remove(pos);
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** Sets air in the block's place. */
    public boolean m_7471_(BlockPos pos, boolean moved) {
        // Always air here; Minecraft puts the block's fluid in its place, so a waterlogged block
        // leaves water.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (moved ? 64 : 0));
    }

    /**
     * Breaks the block: level event 2001 shows it breaking, its drops fall around it when asked for (on the
     * server side), and the fluid it held, or air, takes its place.
     *
     * @return whether there was a block to break
     */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        FluidState fluid = m_6425_(pos);
        // Sent for every block here, while Minecraft skips this event for fire.
        m_46796_(2001, pos, Block.m_49956_(state));
        if (drop && this instanceof ServerLevel server) {
            // Only the loot drops here; Minecraft's dropResources also runs the block's
            // spawnAfterBreak, which can give experience.
            for (ItemStack stack : Block.m_49869_(state, server, pos, m_7702_(pos))) {
                Block.m_49840_(this, pos, stack);
            }
        }
        return m_7731_(pos, fluid.m_76188_(), 3);
    }

    /**
     * A blast of the given radius at the point. Each block within the radius whose explosion resistance the
     * blast's strength there overcomes (the radius, less {@value #BLAST_FALLOFF} a block of distance) is
     * broken as by {@link #m_46961_} with its drops. Entities are not hurt or pushed in the stand-in.
     */
    public void m_254849_(@Nullable Entity source, double x, double y, double z, float radius,
                          ExplosionInteraction interaction) {
        if (f_46443_) return;
        int reach = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.m_274561_(x, y, z);
        for (BlockPos pos : BlockPos.m_121940_(centre.m_7918_(-reach, -reach, -reach),
                centre.m_7918_(reach, reach, reach))) {
            double dx = pos.m_123341_() + 0.5 - x;
            double dy = pos.m_123342_() + 0.5 - y;
            double dz = pos.m_123343_() + 0.5 - z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance > radius) continue;
            BlockState state = m_8055_(pos);
            if (state.m_60795_()) continue;
            // A fixed sphere test; Minecraft casts rays from the centre with random strength, so
            // blocks shielded by resistant ones can survive.
            if (radius - distance * BLAST_FALLOFF > state.m_60734_().m_7325_()) {
                m_46961_(pos.m_7949_(), true);
            }
        }
    }

    /** What a blast does to blocks. */
    public enum ExplosionInteraction {
        /** Breaks blocks. */
        BLOCK
    }

    /** Tells the six neighbours of the position that the block there changed. */
    public void m_46672_(BlockPos pos, Block changed) {
        // Neighbours are told in Direction order here; Minecraft tells west, east, down, up,
        // north, then south.
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.m_121945_(direction);
            BlockState there = m_8055_(next);
            there.m_60734_().m_6861_(there, this, next, changed, pos, false);
        }
    }

    /** Marks a block as changed for those watching the level; the stand-in has no one watching. */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    // --- sounds, particles and level events: heard and seen by no one in the stand-in ---

    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
                        float pitch) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                        boolean delayed) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_46796_(int type, BlockPos pos, int data) {
    }

    /** The stored states of the column, by y (a read-only view). */
    public SortedMap<Integer, BlockState> column(int x, int z) {
        TreeMap<Integer, BlockState> column = columns.get(columnKey(x, z));
        return column == null ? Collections.emptySortedMap() : Collections.unmodifiableSortedMap(column);
    }

    private static long columnKey(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    // --- block entities ---

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Drops the block entity at the position, marking it removed. */
    private void dropBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) entity.m_7651_();
    }

    /** Runs the ticker of every block entity whose block gives one. */
    protected void tickBlockEntities() {
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            BlockPos pos = entity.m_58899_();
            if (blockEntities.get(pos) != entity) continue;
            BlockState state = m_8055_(pos);
            if (state.m_60734_() instanceof EntityBlock block) {
                tick(block.m_142354_(this, state, entity.m_58903_()), pos, state, entity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(@Nullable BlockEntityTicker<T> ticker, BlockPos pos, BlockState state,
                                              BlockEntity entity) {
        if (ticker != null) ticker.m_155252_(this, pos, state, (T) entity);
    }

    // --- scheduled ticks ---

    /** Ticks the block at the position after the delay, if it is still that block then; asking twice does nothing. */
    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.m_7949_();
        for (ScheduledTick tick : scheduled) {
            if (tick.pos().equals(at) && tick.block() == block) return;
        }
        scheduled.add(new ScheduledTick(at, block, gameTime + delay));
    }

    /** The scheduled ticks that are due by now, in the order they were asked for; they are taken off the list. */
    protected List<ScheduledTick> dueTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        // Due ticks come in request order here; Minecraft runs them by due time, then priority,
        // then request order.
        scheduled.removeIf(tick -> tick.due() <= gameTime && due.add(tick));
        return due;
    }

    protected record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    // --- time ---

    /** Advances the game time by one tick. */
    protected void advanceTime() {
        gameTime++;
    }

    // --- entities ---

    /** Adds an entity to the level; an entity already in it is not added twice. */
    public boolean m_7967_(Entity entity) {
        // No EntityJoinLevelEvent is posted here, while under Forge a listener can cancel the add
        // through that event.
        if (entities.contains(entity)) return false;
        entities.add(entity);
        BlockPos pos = entity.m_20183_();
        load(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return true;
    }

    /** The entities of the level that are not removed. */
    public List<Entity> entities() {
        entities.removeIf(Entity::m_213877_);
        return List.copyOf(entities);
    }

    /** The entity with the id number, if it is in the level. */
    @Nullable
    public Entity m_6815_(int id) {
        for (Entity entity : entities) {
            if (entity.m_19879_() == id && !entity.m_213877_()) return entity;
        }
        return null;
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            // Multipart pieces are not searched here; Minecraft's level also returns the parts of
            // a multipart entity such as the ender dragon.
            if (entity != except && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && test.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(box)
                    && test.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    /** Ticks every entity that rides nothing, then its passengers; removed entities leave the level. */
    protected void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (entity.m_213877_() || entity.m_20202_() != null) continue;
            // Minecraft's level sets the old position and rotation and counts up tickCount before
            // calling tick; this loop does neither.
            entity.m_8119_();
            tickPassengers(entity);
        }
        entities.removeIf(Entity::m_213877_);
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : List.copyOf(vehicle.m_20197_())) {
            if (passenger.m_213877_() || passenger.m_20202_() != vehicle) continue;
            passenger.m_6083_();
            tickPassengers(passenger);
        }
    }

    /** Whether the player may change the block at the position: anywhere inside the build height. */
    public boolean m_7966_(Player player, BlockPos pos) {
        // Only build height is checked; Minecraft's server level checks spawn protection and the
        // world border instead.
        return !m_151570_(pos);
    }

    // --- chunks ---

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return loaded.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** Whether the position is inside the build height and its chunk is loaded. */
    public boolean m_46749_(BlockPos pos) {
        // Horizontal limits are not checked here; Minecraft also rejects an x or z beyond 30
        // million.
        return !m_151570_(pos) && m_46805_(pos);
    }

    @Override
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        load(chunkX, chunkZ);
        return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** The chunk holding the position, loading it if it is not. */
    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** The loaded chunks. */
    public List<LevelChunk> loadedChunks() {
        return List.copyOf(chunks.values());
    }

    /** The chunk if it is loaded, else null. */
    @Nullable
    public LevelChunk loadedChunk(int chunkX, int chunkZ) {
        return m_7232_(chunkX, chunkZ) ? chunks.get(ChunkPos.m_45589_(chunkX, chunkZ)) : null;
    }

    /** Loads the chunk if it is not loaded, telling the event bus (ChunkEvent.Load). */
    public void load(int chunkX, int chunkZ) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        if (loaded.add(key)) {
            LevelChunk chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(this, chunk));
        }
    }

    /** Unloads the chunk; its blocks stay stored and are there again when it loads. */
    public void unload(int chunkX, int chunkZ) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        // No ChunkEvent.Unload is posted here, unlike Forge, which posts one when a chunk unloads.
        loaded.remove(key);
        chunks.remove(key);
    }

    // --- heights, light, biomes ---

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        TreeMap<Integer, BlockState> column = columns.get(columnKey(x, z));
        if (column != null) {
            for (Map.Entry<Integer, BlockState> entry : column.descendingMap().entrySet()) {
                if (type.counts(entry.getValue())) return entry.getKey() + 1;
            }
        }
        return minY;
    }

    /** Block light: each light-giving block lights its surroundings one less per block walked. */
    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        // The layer is ignored, so sky light never counts, and light passes through every block,
        // unlike Minecraft, where opaque blocks stop it.
        int light = 0;
        for (BlockPos source : lights) {
            int distance = Math.abs(source.m_123341_() - pos.m_123341_())
                    + Math.abs(source.m_123342_() - pos.m_123342_())
                    + Math.abs(source.m_123343_() - pos.m_123343_());
            light = Math.max(light, m_8055_(source).m_60791_() - distance);
        }
        return Math.max(0, Math.min(15, light));
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return biomes.getOrDefault(columnKey(pos.m_123341_(), pos.m_123343_()), biome);
    }

    /** Sets the biome of the column of the position. */
    public void setBiome(BlockPos pos, Holder<Biome> biome) {
        biomes.put(columnKey(pos.m_123341_(), pos.m_123343_()), biome);
    }
}
