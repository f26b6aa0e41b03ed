/*
 * Opens the level's trail map when the held map is used. On the server, a ServerPlayer's use calls
 * TrailMaps.open with no board position, and both sides hand back the held stack as it was.
 */
package dev.sytalio.common.trail;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The trail map in hand: using it opens the map of the level's trails, as the board on a wall
 * does.
 */
public final class TrailMapItem extends Item {

    public TrailMapItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack map = player.m_21120_(hand);
        // Only the server opens the map, at no board since it is held. A reader the permission
        // refuses gets nothing, and the use still counts as done, as on the board.
        if (!level.f_46443_ && player instanceof ServerPlayer server) {
            TrailMaps.open(server, null);
        }
        // The result depends only on the level's client flag, so the client and the server both
        // report the use as handled, and the stack stays in the hand.
        return InteractionResultHolder.m_19092_(map, level.f_46443_);
    }
}
