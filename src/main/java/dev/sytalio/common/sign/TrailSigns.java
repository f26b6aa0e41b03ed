package dev.sytalio.common.sign;

import dev.sytalio.common.Permissions;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.sign.SignEditPacket;
import dev.sytalio.net.sign.SignScreenPacket;
import dev.sytalio.sign.SignBoard;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * The sign's edit dialogue, both ways: opening the screen, and applying
 * what the screen sends back.
 */
public final class TrailSigns {

    /**
     * The greatest distance, in blocks, at which an edit is accepted.
     */
    static final double REACH = 8.0;

    private TrailSigns() {
    }

    /**
     * Operators may edit any board; other players only boards they own.
     */
    public static boolean mayEdit(ServerPlayer player, TrailSignBlockEntity sign, int board) {
        // A null owner never matches, so unowned boards are editable only by operators.
        return player.m_20310_(2) || player.m_20148_().equals(sign.board(board).owner());
    }

    /**
     * Opens the edit screen for one board, if the player may build, the
     * board exists and the player may edit it; otherwise tells the player
     * it is not theirs.
     */
    public static void open(ServerPlayer player, BlockPos pos, int board) {
        // These cases return silently; only a missing ownership shows the player a message.
        if (!player.m_36326_() || !(player.m_284548_().m_7702_(pos) instanceof TrailSignBlockEntity sign)
                || !has(sign, board)) {
            return;
        }

        if (!mayEdit(player, sign, board)) {
            player.m_5661_(Component.m_237115_("message.sytalio.sign.not_yours"), true);
            return;
        }

        SignBoard shown = sign.board(board);

        SkiNetwork.send(PacketDistributor.PLAYER.with(() -> player),
                new SignScreenPacket(pos, board, shown.rating(), shown.arrow(), shown.name()));
    }

    /**
     * Applies an edit sent by the client, checking permission, reach and
     * ownership again for every packet.
     */
    public static boolean apply(ServerPlayer player, SignEditPacket packet) {
        BlockPos pos = packet.pos();

        if (player.m_5833_() || !player.m_36326_()
                || !Permissions.allowed(player, Permissions.SIGN)) {
            return false;
        }

        // Squared distances are compared, so 8 blocks means 64.
        if (player.m_20238_(pos.m_252807_()) > REACH * REACH) {
            // Out of reach of the sign's centre.
            player.m_5661_(Component.m_237115_("message.sytalio.sign.too_far"), true);
            return false;
        }

        // The loaded check comes first, so a packet for an unloaded position goes no further.
        if (!player.m_284548_().m_46749_(pos)
                || !(player.m_284548_().m_7702_(pos) instanceof TrailSignBlockEntity sign)
                || !has(sign, packet.board()) || !mayEdit(player, sign, packet.board())) {
            return false;
        }

        sign.set(packet.board(), packet.rating(), packet.arrow(), packet.name());

        return true;
    }

    /** Whether the sign has a board at this index; index 0 is always the bottom board. */
    private static boolean has(TrailSignBlockEntity sign, int board) {
        // Negative indexes are rejected as well, since the index comes from a client packet.
        return board >= 0 && board < sign.boards().size();
    }
}
