package dev.sytalio.common.lift;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Lift events: ticking and verifying lines, logins and logouts, deaths and dimension changes, breaking and placing parts. */
public final class LiftEvents {

    /** How many ticks pass between verifications of the lines. */
    private static final int CHECK_EVERY = 20;

    private LiftEvents() { }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!(event.level instanceof ServerLevel level)) return;
        // Lines tick at the start phase. Verification runs at the end phase, only when the level's
        // time is a multiple of CHECK_EVERY, so once per 20 ticks.
        if (event.phase == TickEvent.Phase.START) {
            LiftManager.tick(level);
        } else if (level.m_46467_() % CHECK_EVERY == 0) {
            LiftManager.verify(level);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // non-player riders are released before the server stops
        event.getServer().m_129785_().forEach(LiftBoarding::releaseNonPlayers);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The lifts are sent to any player entity; send passes on only server players.
        send(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player) LiftBoarding.rejoin(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) LiftBoarding.leave(player);
    }

    /** A dead player's seat is forgotten. */
    // lowest priority: runs after the other death listeners
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only the seat in the level the player died in is forgotten.
            LiftBoarding.forget(player.m_284548_(), player.m_20148_());
        }
    }

    /** A player leaving a dimension loses their seat there, and gets the lifts of the new one. */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            net.minecraft.server.level.ServerLevel from = player.f_8924_.m_129880_(event.getFrom());
            // When the old level cannot be found, no seat is forgotten.
            if (from != null) LiftBoarding.forget(from, player.m_20148_());
        }
        send(event.getEntity()); // the other dimension's lifts, if any
    }

    /** Resend the lifts after a respawn. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        send(event.getEntity());
    }

    private static void send(Player player) {
        if (player instanceof ServerPlayer server) LiftManager.sendTo(server);
    }

    /**
     * Cancels breaking a lift part the player may not take apart: a station or tower of a line they may not
     * manage, or a control box or stop button they may not break.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        Block block = event.getState().m_60734_();
        boolean allowed = true;
        if (block instanceof StationBlock || block instanceof TowerBlock) {
            // A station or tower that belongs to no line may be broken by anyone.
            allowed = LiftLinking.lineAt(level, event.getPos())
                .map(line -> LiftLinking.mayManage(player, line)).orElse(true);
        } else if (block instanceof ControlBoxBlock || block instanceof StopButtonBlock) {
            allowed = LiftLinking.mayBreakAccessory(level, player, event.getPos());
        }
        if (!allowed) {
            // The message goes out only when the break is refused.
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("message.sytalio.lift.not_yours"), true);
        }
    }

    /** Records the placer as the owner of a lift part. */
    @SubscribeEvent(priority = EventPriority.LOWEST) // the credit lands after every other listener had its say
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only lift parts record an owner. Placing a part where an entry already exists replaces
        // that entry's owner.
        if (!(event.getPlacedBlock().m_60734_() instanceof LiftPartBlock)) return;
        LiftData.of(level).setOwner(event.getPos(), player.m_20148_());
    }
}
