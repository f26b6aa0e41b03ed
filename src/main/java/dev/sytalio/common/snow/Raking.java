package dev.sytalio.common.snow;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Raking: a square of snow groomed level.
 */
public final class Raking {

    /** Moves allowed for a rake of size 3 or less. */
    private static final int SMALL_MOVES = 12;
    /** Moves allowed for a larger rake. */
    private static final int LARGE_MOVES = 32;
    /** How far past the rake's square the grooming reaches. */
    private static final int BEYOND = 2;

    private Raking() {}

    /**
     * Grooms the snow around the clicked block with a square rake of the given size, and
     * returns what {@link Grooming#groom} returns.
     */
    public static boolean rake(ServerPlayer player, BlockPos snow, int size, ItemStack tool) {
        // Integer division: size 3 gives half 1 and a 3x3 square. Sizes 4 and 5 both give half 2
        // and a 5x5 square, reaching half + 2 blocks out.
        int half = size / 2;
        return Grooming.groom(
                player,
                snow,
                half + BEYOND,
                (x, z) -> Math.max(Math.abs(x), Math.abs(z)) <= half,
                size <= 3 ? SMALL_MOVES : LARGE_MOVES,
                tool,
                0);
    }
}
