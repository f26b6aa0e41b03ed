// Stand-in for Minecraft's ServerLevel: a level on the server, with its server, chunk source, saved data and tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    /** How far from a player particles are still sent to it. */
    private static final double PARTICLE_RANGE = 32.0;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    /** A level of the server under the key. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** The server's crafting recipes. */
    public RecipeManager m_7465_() {
        return server.m_129894_();
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** The players in this level. */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    @Nullable
    public Entity m_8791_(UUID id) {
        for (Entity entity : entities()) {
            if (entity.m_20148_().equals(id)) return entity;
        }
        return null;
    }

    /** Whether entities at the position are ticked: when its chunk is loaded. */
    public boolean m_143340_(BlockPos pos) {
        // A loaded chunk is enough here. The game also requires the chunk to be at entity-ticking
        // level, which a loaded chunk may not have reached.
        return m_46805_(pos);
    }

    /**
     * Particles for the players nearby; the stand-in draws nothing.
     *
     * @return how many players were near enough to be shown them
     */
    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count, double dx,
                                                   double dy, double dz, double speed) {
        int shown = 0;
        for (ServerPlayer player : m_6907_()) {
            double ox = player.m_20185_() - x;
            double oy = player.m_20186_() - y;
            double oz = player.m_20189_() - z;
            if (ox * ox + oy * oy + oz * oz <= PARTICLE_RANGE * PARTICLE_RANGE) shown++;
        }
        return shown;
    }

    /**
     * One loaded chunk's tick. The game's weather and random block ticks happen here; the stand-in has
     * neither, so nothing of its own is done.
     */
    public void m_8714_(LevelChunk chunk, int randomTickSpeed) {
    }

    /**
     * One tick of the level: the game time moves on, each loaded chunk ticks, due scheduled block ticks run,
     * then the entities and the block entities tick.
     */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        // The hasTimeLeft argument is never read here.
        advanceTime();
        int randomTickSpeed = m_46469_().m_46215_(GameRules.f_46143_);
        // Here chunks tick before the scheduled block ticks, and only block ticks are scheduled.
        // The game runs its scheduled block and fluid ticks before the chunks tick.
        for (LevelChunk chunk : loadedChunks()) m_8714_(chunk, randomTickSpeed);
        for (ScheduledTick tick : dueTicks()) {
            BlockState state = m_8055_(tick.pos());
            if (state.m_60713_(tick.block())) state.m_222963_(this, tick.pos(), f_46441_);
        }
        tickEntities();
        tickBlockEntities();
    }
}
