/*
 * Adds the commands /sytalio snow lay <radius> <eighths> [kind] and /sytalio snow clear <radius>,
 * both needing permission level 2 through the requires on the snow node. Each command reads its
 * arguments, hands them to SnowLaying together with the source's level and position, and reports
 * the count that comes back. That count is also the command's result.
 */
package dev.sytalio.common.snow;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * {@code /sytalio snow lay|clear} — lays or clears snow in a radius
 * around the command source.
 *
 * <p>Requires permission level 2.
 */
public final class SnowCommands {

    /** Largest radius accepted. */
    private static final int WIDEST = 96;
    /** Deepest snow accepted, in eighths. */
    private static final int DEEPEST = 24;

    private SnowCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // A kind may be left out, in which case NATURAL is used. Each SnowLaying.Kind adds a
        // lowercase literal under the depth argument, so NATURAL becomes natural. Locale.ROOT
        // keeps that lowercasing the same whatever the server's default locale is.
        var depth = Commands.m_82129_("eighths", IntegerArgumentType.integer(1, DEEPEST))
                .executes(c -> lay(c, SnowLaying.Kind.NATURAL));
        for (var kind : SnowLaying.Kind.values()) {
            depth.then(Commands.m_82127_(kind.name().toLowerCase(Locale.ROOT))
                    .executes(c -> lay(c, kind)));
        }

        event.getDispatcher().register(Commands.m_82127_("sytalio")
                .then(Commands.m_82127_("snow").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("lay")
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, WIDEST))
                                        .then(depth)))
                        .then(Commands.m_82127_("clear")
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, WIDEST))
                                        .executes(SnowCommands::clear)))));
    }

    /**
     * Radius 1 to 96 and depth 1 to 24 are already enforced by the argument types before this
     * runs. The number of snow blocks laid is returned as the command result, so it is 0 when
     * nothing was laid.
     */
    private static int lay(CommandContext<CommandSourceStack> ctx, SnowLaying.Kind kind) {
        var source = ctx.getSource();
        int laid = SnowLaying.lay(source.m_81372_(),
                BlockPos.m_274446_(source.m_81371_()),
                IntegerArgumentType.getInteger(ctx, "radius"),
                IntegerArgumentType.getInteger(ctx, "eighths"),
                kind);

        source.m_288197_(() -> Component.m_237110_(
                "commands.sytalio.snow.laid", laid), true);
        return laid;
    }

    /**
     * Clearing takes only a radius, bounded by the same 1 to 96 as laying, and returns how many
     * blocks were cleared.
     */
    private static int clear(CommandContext<CommandSourceStack> ctx) {
        var source = ctx.getSource();
        int cleared = SnowLaying.clear(source.m_81372_(),
                BlockPos.m_274446_(source.m_81371_()),
                IntegerArgumentType.getInteger(ctx, "radius"));

        source.m_288197_(() -> Component.m_237110_(
                "commands.sytalio.snow.cleared", cleared), true);
        return cleared;
    }
}
