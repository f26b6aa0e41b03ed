package dev.sytalio.common.trail;

import dev.sytalio.common.Permissions;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.trail.TrailScreenPacket;
import dev.sytalio.sign.Rating;
import dev.sytalio.trail.MapNames;
import dev.sytalio.trail.Point;
import dev.sytalio.trail.TrailTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraftforge.network.PacketDistributor;

/**
 * The trail tool. Points are laid one after another on the ground, and are
 * kept on the tool itself until the trail is saved or cleared.
 */
public final class TrailToolItem extends Item {

    /** Points laid so far, as one long per point. */
    private static final String POINTS = "Points";

    /** The dimension the points were laid in. A line cannot cross worlds. */
    private static final String DIMENSION = "Dimension";

    public TrailToolItem(Properties properties) {
        super(properties);
    }

    /** The points laid on this tool, empty when it is not laid in this world. */
    public static List<BlockPos> pending(ItemStack tool, Level level) {
        // With no tag at all, nothing has been laid on this tool yet.
        CompoundTag tag = tool.m_41783_();
        // Points laid in another dimension are hidden here but left on the tool. Laying a point in
        // this world overwrites them.
        if (tag == null
                || !tag.m_128461_(DIMENSION).equals(level.m_46472_().m_135782_().toString())) {
            return List.of();
        }
        // Each long is decoded back into a position, the reverse of the encoding in remember.
        return Arrays.stream(tag.m_128467_(POINTS)).mapToObj(BlockPos::m_122022_).toList();
    }

    private static TrailTrace trace(ItemStack tool, Level level) {
        // Built fresh from the tool each time, so it always reflects what the tool holds now.
        return TrailTrace.of(pending(tool, level).stream().map(TrailToolItem::point).toList());
    }

    /** A block position as a trail point. */
    private static Point point(BlockPos pos) {
        return new Point(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    private static void remember(ItemStack tool, Level level, List<BlockPos> points) {
        // Points and dimension are always written together. An empty list still stamps the
        // dimension.
        CompoundTag tag = tool.m_41784_();
        tag.m_128388_(POINTS, points.stream().mapToLong(BlockPos::m_121878_).toArray());
        tag.m_128359_(DIMENSION, level.m_46472_().m_135782_().toString());
    }

    private static void clear(ItemStack tool) {
        // Both keys go together. A dimension left behind with no points would still read as an
        // empty trail.
        tool.m_41749_(POINTS);
        tool.m_41749_(DIMENSION);
    }

    // --- Using it on the ground lays out the line ---

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Only the server changes the tool. The client does nothing here.
        if (context.m_43725_() instanceof ServerLevel level
                && context.m_43723_() instanceof ServerPlayer player) {
            if (Permissions.refuses(player, Permissions.TRAIL_TRACE)) {
                return InteractionResult.FAIL;
            }
            click(level, player, context.m_43722_(), context.m_8083_());
        }
        // On the client this returns a different result than on the server. Permission refusals
        // returned FAIL above.
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    /** The rule behind laying the line, with the side effects around it. */
    static void click(ServerLevel level, ServerPlayer player, ItemStack tool, BlockPos pos) {
        // Copied into a mutable list, because pending may return an unmodifiable one.
        List<BlockPos> points = new ArrayList<>(pending(tool, level));

        // Sneaking takes back the point you laid last.
        if (player.m_6144_()) {
            // Undo on an empty trail is silently ignored and does not rewrite the tag.
            if (points.isEmpty()) {
                return;
            }
            points.remove(points.size() - 1);
            remember(tool, level, points);
            tell(player, "removed_last", points.size());
            return;
        }

        // TrailTrace decides whether the clicked point may follow the last one. The numbers in the
        // messages below are fixed here and are not read from it.
        switch (TrailTrace.of(points.stream().map(TrailToolItem::point).toList())
                .check(point(pos))) {
            case FULL -> tell(player, "full", 64);
            case TOO_FAR -> tell(player, "too_far", 24);
            case ADDED -> {
                // The tag is rewritten only after the check passes, so refused clicks leave the
                // tool as it was.
                points.add(pos.m_7949_());
                remember(tool, level, points);
                level.m_8767_(ParticleTypes.f_123810_,
                        pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5,
                        6, 0.15, 0.2, 0.15, 0.01);
                // The first point gets its own message. Its count is 1.
                tell(player, points.size() == 1 ? "start" : "added", points.size());
            }
        }
    }

    // --- Using it in the air opens the naming ---

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack tool = player.m_21120_(hand);
        // Only the server reacts. Permission is checked again here because this path does not go
        // through m_6225_.
        if (!level.f_46443_ && player instanceof ServerPlayer server) {
            if (Permissions.refuses(server, Permissions.TRAIL_TRACE)) {
                return InteractionResultHolder.m_19100_(tool);
            }
            List<BlockPos> points = pending(tool, level);
            if (server.m_6144_()) {
                // Clearing an empty tool sends no message.
                if (!points.isEmpty()) {
                    clear(tool);
                    tell(server, "cleared");
                }
            } else if (trace(tool, level).ready()) {
                // Only the player who clicked gets the screen, with the points as they are at this
                // moment.
                SkiNetwork.send(PacketDistributor.PLAYER.with(() -> server),
                        new TrailScreenPacket(points));
            } else {
                tell(server, points.isEmpty() ? "how_to" : "needs_two");
            }
            return InteractionResultHolder.m_19090_(tool);
        }
        return InteractionResultHolder.m_19092_(tool, level.f_46443_);
    }

    /**
     * The screen came back with a name and a rating. Saves what was laid under
     * the checked name, and returns whether a trail was saved.
     */
    public static boolean save(ServerPlayer player, String name, Rating rating) {
        // The screen's reply arrives later, so permission and readiness are both checked again
        // against the tool held now.
        if (Permissions.refuses(player, Permissions.TRAIL_TRACE)) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        ItemStack tool = held(player);
        // The trail is read from whichever tool is held at reply time, not the one used to open
        // the screen.
        if (tool.m_41619_() || !trace(tool, level).ready()) {
            return false;
        }

        // A name that MapNames.valid rejects saves nothing and leaves the tool's points in place.
        String clean = MapNames.valid(name).orElse(null);
        if (clean == null) {
            tell(player, "needs_name");
            return false;
        }

        // The saved trail gets the checked name, never the raw one, and a new random id.
        TrailData.of(level).add(new Trail(UUID.randomUUID(), clean, rating,
                player.m_20148_(), pending(tool, level)));
        // The tool is emptied only after the trail is stored. Maps are re-sent so they show the
        // new trail.
        clear(tool);
        TrailMaps.sendAll(level);
        tell(player, "saved", clean);
        return true;
    }

    private static ItemStack held(ServerPlayer player) {
        // Hands are tried in enum order, and the first trail tool found wins.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_41720_() instanceof TrailToolItem) {
                return stack;
            }
        }
        // The empty stack stands for "no trail tool in either hand". save checks for it.
        return ItemStack.f_41583_;
    }

    private static void tell(ServerPlayer player, String key, Object... args) {
        // Every key shares the message.sytalio.trail. prefix, so the arguments must match
        // that translation.
        player.m_5661_(Component.m_237110_("message.sytalio.trail." + key, args), true);
    }
}
