package dev.sytalio.common.lift;

import dev.sytalio.lift.LiftClock;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.lift.LiftClockPacket;
import dev.sytalio.net.lift.LiftLinesPacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.network.PacketDistributor;

/**
 * Advances every line on a level and broadcasts their state to clients.
 *
 * <p>{@link LiftBoarding#tick} moves whatever is aboard each line after its clock has stepped.</p>
 */
public final class LiftManager
{
    /** How often, in ticks, the clocks are broadcast. The simulation itself runs every tick. */
    private static final int SYNC_EVERY = 20;

    private LiftManager()
    {
    }

    /** Step every line on this level, and broadcast every line's clock once per sync interval. */
    public static void tick(final ServerLevel level)
    {
        // The broadcast happens when the value is a multiple of SYNC_EVERY (0, 20, 40, ...).
        // Stepping still happens on every tick.
        final boolean sync = level.m_46467_() % SYNC_EVERY == 0;
        // Copied so the set of lines may change while they tick.
        for (final LiftLine line : List.copyOf(LiftData.of(level).lines().values()))
        {
            // Travel is captured before the step so that LiftBoarding.tick can compare the old and
            // new positions.
            final double before = line.clock.travel();
            tickLine(level, line);
            LiftBoarding.tick(level, line, before);
            if (sync)
            {
                announce(level, line);
            }
        }
    }

    /** Step one line by one tick. */
    public static void tickLine(final ServerLevel level, final LiftLine line)
    {
        // Power is settled first, so this tick's target already reflects whether the line could
        // pay.
        power(level, line);
        final double target = LiftClock.target(line.on, line.stopped, line.powered, line.setting);
        final LiftClock before = line.clock;
        line.clock = before.step(target);
        if (!line.clock.equals(before))
        {
            // Saved so that a reload keeps the carriage where it was.
            LiftData.of(level).m_77762_();
        }
    }

    /**
     * Draw the running cost of a line from its bottom station, and mark it unpowered when it cannot pay.
     * Without the power requirement, or while the line is off or stopped, it counts as powered.
     */
    private static void power(final ServerLevel level, final LiftLine line)
    {
        boolean powered = true;
        if (LiftPower.required() && line.on && !line.stopped)
        {
            final BlockPos bottom = line.supports().get(0);
            // An unloaded bottom station or a missing block entity gives a null store, and draw
            // then keeps last tick's powered state.
            final IEnergyStorage store = level.m_46749_(bottom) && level.m_7702_(bottom) instanceof StationBlockEntity station
                    ? station.energy()
                    : null;
            powered = LiftPower.draw(store, LiftPower.PER_TICK.get(), line.powered);
        }

        // A change in power is announced at once rather than waiting for the next sync tick.
        if (powered != line.powered)
        {
            line.powered = powered;
            LiftData.of(level).m_77762_();
            announce(level, line);
        }
    }

    public static void announce(final ServerLevel level, final LiftLine line)
    {
        SkiNetwork.send(PacketDistributor.DIMENSION.with(level::m_46472_), state(line));
    }

    public static void changed(final ServerLevel level)
    {
        SkiNetwork.send(PacketDistributor.DIMENSION.with(level::m_46472_), lines(level));
    }

    public static void sendTo(final ServerPlayer player)
    {
        SkiNetwork.send(PacketDistributor.PLAYER.with(() -> player), lines(player.m_284548_()));
    }

    private static LiftClockPacket state(final LiftLine line)
    {
        return new LiftClockPacket(line.id(), line.clock.travel(), line.clock.speed(), line.on, line.stopped, line.powered, line.setting);
    }

    private static LiftLinesPacket lines(final ServerLevel level)
    {
        return new LiftLinesPacket(LiftData.of(level).lines().values().stream()
                .map(line -> new LiftLinesPacket.View(line.id(), line.supports(), List.copyOf(line.heights()),
                        line.carrier(), state(line), line.name))
                .toList());
    }

    /** Dismantle lines whose loaded supports are no longer the right blocks, then resync the buttons. */
    public static void verify(final ServerLevel level)
    {
        // This is a copy because dismantle removes entries from the map while the loop runs.
        final List<LiftLine> all = List.copyOf(LiftData.of(level).lines().values());
        for (final LiftLine line : all)
        {
            if (!standing(level, line))
            {
                LiftLinking.dismantle(level, line);
            }
        }
        // Buttons are synced once, after every dismantle has finished.
        LiftControls.syncButtons(level);
    }

    private static boolean standing(final ServerLevel level, final LiftLine line)
    {
        final int last = line.supports().size() - 1;
        for (int i = 0; i <= last; i++)
        {
            final BlockPos pos = line.supports().get(i);
            // An unloaded chunk cannot have been taken out from under us; judging it would end a run that
            // is merely out of sight.
            if (!level.m_46749_(pos))
            {
                continue;
            }
            final Block block = level.m_8055_(pos).m_60734_();
            // Uses the same rule as link: stations at both ends, towers between them.
            final boolean end = i == 0 || i == last;
            if (end ? !(block instanceof StationBlock) : !(block instanceof TowerBlock))
            {
                return false;
            }
        }
        return true;
    }
}
