// Stand-in for Minecraft's GameTestHelper: a test's view of a level from its structure's origin; the stand-in runs no game tests.
package net.minecraft.gametest.framework;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    /** Block updates and a client update, as a test's own block changes make them. */
    private static final int SET_FLAGS = 3;

    private final ServerLevel level;
    private final BlockPos origin;

    /** A helper for the test whose structure starts at origin in the level. */
    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel m_177100_() {
        return level;
    }

    // --- Positions ----------------------------------------------------------------------------

    /** The level position of a position relative to the structure's origin. */
    public BlockPos m_177449_(BlockPos relative) {
        // Only the origin is added in this stub; Minecraft also turns the position by the test's
        // structure rotation about the origin.
        return origin.m_7918_(relative.m_123341_(), relative.m_123342_(), relative.m_123343_());
    }

    /** The level point of a point relative to the structure's origin. */
    public Vec3 m_177227_(Vec3 relative) {
        // As with positions, no structure rotation is applied here, unlike Minecraft.
        return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    // --- Blocks -------------------------------------------------------------------------------

    /** Sets the block's default state at the relative position. */
    public void m_177245_(BlockPos relative, Block block) {
        m_177252_(relative, block.m_49966_());
    }

    /** Sets the state at the relative position. */
    public void m_177252_(BlockPos relative, BlockState state) {
        level.m_7731_(m_177449_(relative), state, SET_FLAGS);
    }

    public BlockState m_177232_(BlockPos relative) {
        return level.m_8055_(m_177449_(relative));
    }

    /** The block entity at the relative position, as the caller's type; null if there is none. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T m_177347_(BlockPos relative) {
        return (T) level.m_7702_(m_177449_(relative));
    }

    // --- Entities -----------------------------------------------------------------------------

    /** A new entity of the type standing at the bottom centre of the relative block, added to the level. */
    public <E extends Entity> E m_177176_(EntityType<E> type, BlockPos relative) {
        return spawnAt(type, Vec3.m_82539_(m_177449_(relative)));
    }

    public <E extends Entity> E m_177168_(EntityType<E> type, int x, int y, int z) {
        return m_177176_(type, new BlockPos(x, y, z));
    }

    /** A new entity of the type at the relative point, added to the level. */
    public <E extends Entity> E m_177173_(EntityType<E> type, Vec3 relative) {
        return spawnAt(type, m_177227_(relative));
    }

    /**
     * Spawns a mob meant to stay where it is put. The stand-in's mobs have no goals of their own, so
     * this spawns as the plain call does.
     */
    public <E extends Entity> E m_177321_(EntityType<E> type, int x, int y, int z) {
        return m_177176_(type, new BlockPos(x, y, z));
    }

    /** As m_177321_, at a relative point. */
    public <E extends Entity> E m_177326_(EntityType<E> type, Vec3 relative) {
        return m_177173_(type, relative);
    }

    private <E extends Entity> E spawnAt(EntityType<E> type, Vec3 at) {
        E entity = type.m_20615_(level);
        if (entity == null) m_177284_("could not make a " + type);
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, entity.m_146908_(), entity.m_146909_());
        level.m_7967_(entity);
        return entity;
    }

    /** A creative player in the level that is not added to it and has no connection. */
    public Player m_177368_() {
        return new Player(level, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean m_7500_() {
                return true;
            }

            @Override
            public boolean m_5833_() {
                return false;
            }
        };
    }

    // --- Outcome and timing -------------------------------------------------------------------

    /** Fails the test with the message. */
    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    /** Passes the test. */
    public void m_177412_() {
    }

    /** Runs the step once the given number of ticks have passed; no game test runs here. */
    public void m_177306_(long delay, Runnable step) {
    }

    /** Passes the test on the first tick the check runs without failing; no game test runs here. */
    public void m_177361_(Runnable check) {
    }
}
