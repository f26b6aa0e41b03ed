// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, and its using and breaking of blocks on the server.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType m_9290_() {
        return gameMode;
    }

    /** Sets the mode; false if it was that already. */
    boolean change(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }

    /**
     * The player uses the stack in the hand on the clicked block: a spectator does nothing; otherwise the
     * block is used first (unless the player sneaks with something in a hand), and if that does not take
     * the click, the stack is used on the block. In creative the stack keeps its count.
     */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        // A spectator always gets PASS here. In the game a spectator can still open a block's
        // menu.
        if (gameMode == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockState state = level.m_8055_(hit.m_82425_());
        boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        // Unlike the game, no Forge RightClickBlock event and no item cooldown check come before
        // the block is used.
        if (!(player.m_36341_() && holding)) {
            InteractionResult used = state.m_60664_(level, player, hand, hit);
            if (used.m_19077_()) return used;
        }
        if (stack.m_41619_()) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (gameMode == GameType.CREATIVE) {
            int count = stack.m_41613_();
            InteractionResult result = stack.m_41661_(context);
            stack.m_41764_(count);
            return result;
        }
        return stack.m_41661_(context);
    }

    /**
     * The player breaks the block. Forge's BreakEvent goes out first, already cancelled when the held item
     * may not break the block or the player may not build; a cancelled break leaves the block. The block
     * then goes as its onDestroyedByPlayer says; outside creative, the drops for the tool in hand follow
     * when the block needs no particular tool or the tool is the right one. True if the break went ahead.
     */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        ItemStack tool = player.m_21205_();
        boolean refused = !tool.m_41720_().m_6777_(state, level, pos, player) || !player.m_150110_().f_35938_;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        event.setCanceled(refused);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;

        BlockEntity blockEntity = level.m_7702_(pos);
        Block block = state.m_60734_();
        if (gameMode == GameType.CREATIVE) {
            block.onDestroyedByPlayer(state, level, pos, player, false, level.m_6425_(pos));
            return true;
        }
        // Breaking the block here puts no wear on the tool and counts no exhaustion or statistics.
        // In the game, mining wears the tool and playerDestroy adds exhaustion.
        ItemStack used = tool.m_41777_();
        boolean harvest = !state.m_60834_() || tool.m_41735_(state);
        boolean removed = block.onDestroyedByPlayer(state, level, pos, player, harvest, level.m_6425_(pos));
        if (removed && harvest) {
            for (ItemStack drop : Block.m_49874_(state, level, pos, blockEntity, player, used)) {
                Block.m_49840_(level, pos, drop);
            }
        }
        return true;
    }
}
