// Stand-in for Minecraft's ClientLevel: the level as the client sees it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    /** A client-side level under the key. */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** A changed block is handed to the client's level renderer. */
    @Override
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {
        Minecraft.m_91087_().f_91060_.m_109544_(this, pos, old, now, flags);
    }

    /** The players in the level, the client's own among them. */
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }
}
