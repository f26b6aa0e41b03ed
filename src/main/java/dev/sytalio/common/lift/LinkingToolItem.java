package dev.sytalio.common.lift;

import dev.sytalio.common.Permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Links stations and towers into a lift.
 *
 * <p>Click a station, then each tower, then another station to link them. Sneak-click a
 * linked station to take its lift apart. Sneak-use the tool in the air to drop whatever
 * was picked.</p>
 *
 * <p>The chain is kept on the stack, as block positions. The pick is only trusted in
 * the dimension it was made in — a click in another dimension starts a new chain.</p>
 */
public final class LinkingToolItem extends Item {
    /**
     * Keys on the stack's tag. Renaming them drops chains already stored on tools.
     */
    private static final String SUPPORTS = "Supports";
    private static final String DIMENSION = "Dimension";

    public LinkingToolItem(Properties properties) {
        super(properties);
    }

    /** The picked chain, starting station first. */
    public static List<BlockPos> pending(ItemStack tool) {
        // A stack with no tag has picked nothing, so the chain is empty.
        CompoundTag tag = tool.m_41783_();
        return tag == null ? List.of() : Arrays.stream(tag.m_128467_(SUPPORTS))
                .mapToObj(BlockPos::m_122022_).toList();
    }

    /**
     * The standing part of {@code picks} — everything before the first loaded block that
     * is no longer a station (for the first pick) or a tower (for the rest).
     */
    public static List<BlockPos> standing(Level level, List<BlockPos> picks) {
        // Picks in unloaded chunks are kept unchecked. Only a loaded block of the wrong kind cuts
        // the chain. When nothing is cut, picks itself is returned, so callers copy the result
        // before adding to it.
        for (int i = 0; i < picks.size(); i++) {
            BlockPos pos = picks.get(i);
            if (level.m_46749_(pos)) {
                Block block = level.m_8055_(pos).m_60734_();
                if (i == 0 ? !(block instanceof StationBlock) : !(block instanceof TowerBlock)) {
                    // Everything from the first broken pick on is dropped, even later picks that
                    // still stand, so the chain stays in click order.
                    return picks.subList(0, i);
                }
            }
        }
        return picks;
    }

    /** The dimension the chain was picked in, or an empty string if nothing has been picked. */
    public static String pendingDimension(ItemStack tool) {
        CompoundTag tag = tool.m_41783_();
        return tag == null ? "" : tag.m_128461_(DIMENSION);
    }

    private static void remember(ItemStack tool, Level level, List<BlockPos> supports) {
        CompoundTag tag = tool.m_41784_();
        // One long per pick, in order, as pending reads them back.
        tag.m_128388_(SUPPORTS, supports.stream().mapToLong(BlockPos::m_121878_).toArray());
        // The dimension is rewritten on every save, so it always matches the chain's latest edit.
        tag.m_128359_(DIMENSION, level.m_46472_().m_135782_().toString());
    }

    private static void clear(ItemStack tool) {
        // Both keys go together, so pending and pendingDimension never disagree.
        tool.m_41749_(SUPPORTS);
        tool.m_41749_(DIMENSION);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Block block = level.m_8055_(pos).m_60734_();
        boolean station = block instanceof StationBlock;
        // Any other block is left to its normal use.
        if (!station && !(block instanceof TowerBlock)) {
            return InteractionResult.PASS;
        }

        // The chain and the lift change only on the server. The client returns the same kind of
        // result without touching the stack.
        if (level instanceof ServerLevel server && context.m_43723_() instanceof ServerPlayer player) {
            if (Permissions.refuses(player, Permissions.LIFT_BUILD)) {
                return InteractionResult.FAIL;
            }

            Component said = choose(server, player, context.m_43722_(), pos, station);
            if (said != null) {
                player.m_5661_(said, false);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** The message for this click, and the stack edited to match — or null to stay quiet. */
    @Nullable
    private static Component choose(ServerLevel level, ServerPlayer player, ItemStack tool,
                                    BlockPos pos, boolean station) {
        // A block already in a lift: a sneaking click on its station takes the lift
        // apart, if the player may; anything else is refused.
        Optional<LiftLine> existing = LiftLinking.lineAt(level, pos);
        if (existing.isPresent()) {
            // A plain click on a station, or any click on a tower, that is already in a lift is
            // refused.
            if (!station || !player.m_6144_()) {
                return message("already");
            }
            if (!LiftLinking.mayManage(player, existing.get())) {
                return message("not_yours");
            }
            LiftLinking.dismantle(level, existing.get());
            return message("removed");
        }

        // A chain from another dimension is ignored, not erased. It stays on the stack until the
        // next remember or clear overwrites it.
        List<BlockPos> picked = pendingDimension(tool).equals(level.m_46472_().m_135782_().toString())
                ? pending(tool) : List.of();
        List<BlockPos> chosen = new ArrayList<>(standing(level, picked));

        // Picks that are no longer standing are dropped, and the player is told.
        if (chosen.size() < picked.size()) {
            // The shortened chain is saved now, so it is kept even if this click is refused
            // further down.
            remember(tool, level, chosen);
            player.m_5661_(message("gone"), false);
        }

        // A repeat click does nothing and says nothing. This also keeps the starting station from
        // being used as the far end.
        if (chosen.contains(pos)) {
            return null;
        }

        if (chosen.isEmpty() && !station) {
            return message("start_at_station");
        }

        chosen.add(pos);
        // A single pick is always a station, because of the check above.
        if (chosen.size() == 1) {
            remember(tool, level, chosen);
            return message("start");
        }

        if (!station) {
            remember(tool, level, chosen);
            // The count of towers so far: a station and two towers give 2.
            return message("tower_added", chosen.size() - 1);
        }

        // link gets the whole chain, starting station first and ending station last. On a refusal
        // the stored chain stays as it was, without this station, so the player can try again.
        LiftLinking.Result result = LiftLinking.link(level, player, chosen);
        if (result.line() == null) {
            return result.refusal();
        }
        clear(tool);
        return message("linked");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack tool = player.m_21120_(hand);
        // With nothing picked, sneak-use is left to the normal item behaviour.
        if (player.m_6144_() && !pending(tool).isEmpty()) {
            // The stack is only changed on the server.
            if (!level.f_46443_) {
                clear(tool);
                player.m_5661_(message("cleared"), false);
            }
            return InteractionResultHolder.m_19092_(tool, level.f_46443_);
        }
        return InteractionResultHolder.m_19098_(tool);
    }

    private static Component message(String key, Object... details) {
        return Component.m_237110_("message.sytalio.lift." + key, details);
    }
}
