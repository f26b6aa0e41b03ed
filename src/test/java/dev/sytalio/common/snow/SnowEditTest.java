/*
 * Exercises SnowEdit, which gathers snow changes around a position with set and commits them all
 * with finish. The first test checks three things: a cancelled multi-place event makes finish
 * return false and write nothing; the same pending edit still commits when finished again without
 * a player; and an edit with nothing set reports false. The second test checks that finishing an
 * edit lifts a player standing in the new block onto its top and flips the ground's f_61451_
 * property on when snow is laid and off when it is cleared. Both tests share one booted
 * ServerLevel and use separate coordinates so their blocks never meet.
 */
package dev.sytalio.common.snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** The rules of the one way the mod changes snow that the snow jobs rest on. */
class SnowEditTest {

    /**
     * Built once for the class, so every test shares this level; each test therefore works at its
     * own coordinates (300 and 320 here).
     */
    private static final ServerLevel LEVEL = StandInLauncher.boot().server().m_129880_(Level.f_46428_);

    /**
     * Puts the player at the centre of the column (x and z plus 0.5) with feet at the block's y,
     * then registers it with the player list. Every caller must remove the player again with
     * m_11286_ in a finally block, or it stays in the shared level for later tests.
     */
    private static ServerPlayer standingAt(BlockPos feet) {
        ServerPlayer player = new ServerPlayer(LEVEL.m_7654_(), LEVEL, new GameProfile(UUID.randomUUID(), "skier"));
        player.m_6027_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
        LEVEL.m_7654_().m_6846_().placeNewPlayer(player);
        return player;
    }

    @Test
    void aCancelledEditLeavesTheWorldAsItWas() {
        BlockPos ground = new BlockPos(300, 60, 300);
        LEVEL.m_46597_(ground, Blocks.f_50069_.m_49966_());
        SnowEdit edit = new SnowEdit(LEVEL, ground, 1);
        // The first argument is the depth in eighths, as the later check of 4 eighths shows; set
        // only records the change, which is why changed is already true before anything is
        // written.
        edit.set(ground.m_7494_(), SlopeSnowBlock.of(4, 0, false));
        assertTrue(edit.changed());
        // The listener cancels every multi-place event; keeping the same Consumer reference is
        // what lets the finally block unregister it from the shared event bus.
        Consumer<BlockEvent.EntityMultiPlaceEvent> claim = event -> event.setCanceled(true);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BlockEvent.EntityMultiPlaceEvent.class, claim);
        ServerPlayer player = standingAt(ground.m_122030_(3));
        try {
            // A refused edit returns false, and the assertion after the finally block shows
            // nothing above the ground was written.
            assertFalse(edit.finish(player));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(claim);
            LEVEL.m_7654_().m_6846_().m_11286_(player);
        }
        assertTrue(LEVEL.m_8055_(ground.m_7494_()).m_60795_());
        // Uncancelled, the same edit stands.
        assertTrue(edit.finish(null));
        assertEquals(4, SnowStacks.eighths(LEVEL.m_8055_(ground.m_7494_())));
        // Nothing to change is no edit.
        assertFalse(new SnowEdit(LEVEL, ground, 1).finish(null));
    }

    @Test
    void whoeverStandsWhereSnowIsLaidIsLiftedOntoItAndTheGroundSettles() {
        BlockPos grass = new BlockPos(320, 60, 320);
        LEVEL.m_46597_(grass, Blocks.f_50440_.m_49966_());
        ServerPlayer player = standingAt(grass.m_7494_());
        try {
            SnowEdit edit = new SnowEdit(LEVEL, grass, 1);
            edit.set(grass.m_7494_(), Blocks.f_50127_.m_49966_());
            assertTrue(edit.finish(player));
            // The grass is at y 60 and the player starts at 61 inside the new full block, so
            // finishing lifts the player to its top at 62.0.
            assertEquals(62.0, player.m_20186_(), 1e-9);
            assertTrue(LEVEL.m_8055_(grass).m_61143_(BlockStateProperties.f_61451_));
            // Clearing the snow settles the ground back.
            SnowEdit clear = new SnowEdit(LEVEL, grass, 1);
            clear.set(grass.m_7494_(), Blocks.f_50016_.m_49966_());
            assertTrue(clear.finish(player));
            assertFalse(LEVEL.m_8055_(grass).m_61143_(BlockStateProperties.f_61451_));
        } finally {
            LEVEL.m_7654_().m_6846_().m_11286_(player);
        }
    }
}
