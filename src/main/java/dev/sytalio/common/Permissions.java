package dev.sytalio.common;

import dev.sytalio.common.trail.TrailManage;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Permission nodes for every action this mod lets a player take, registered through
 * {@link #gather}. Every node defaults to allowed, so without a permission mod nothing is refused.
 */
public final class Permissions {

    public static final PermissionNode<Boolean> SKIS = node("skis.wear");
    public static final PermissionNode<Boolean> LIFT_RIDE = node("lift.ride");
    public static final PermissionNode<Boolean> LIFT_OPERATE = node("lift.operate");
    public static final PermissionNode<Boolean> LIFT_BUILD = node("lift.build");
    public static final PermissionNode<Boolean> CAT_DRIVE = node("snowcat.drive");
    public static final PermissionNode<Boolean> CAT_HANDLE = node("snowcat.handle");
    public static final PermissionNode<Boolean> SHOVEL = node("snow.shovel");
    public static final PermissionNode<Boolean> RAKE = node("snow.rake");
    public static final PermissionNode<Boolean> SIGN = node("sign.edit");

    public static final PermissionNode<Boolean> TRAIL_TRACE = node("trails.trace");
    /** Reading the map is the default; refusing it is an operator's explicit act. */
    public static final PermissionNode<Boolean> TRAILMAP_READ = node("trailmap.read");
    public static final PermissionNode<Boolean> TRAILMAP_PLACE = node("trailmap.place");

    private Permissions() {}

    /**
     * The default resolver allows every player, so a node only refuses when a permission mod says
     * so.
     */
    private static PermissionNode<Boolean> node(String path) {
        return new PermissionNode<>("sytalio", path, PermissionTypes.BOOLEAN,
                (player, uuid, contexts) -> true);
    }

    /**
     * Whether the player holds the node; anyone who is not a server player is allowed.
     */
    public static boolean allowed(Player player, PermissionNode<Boolean> node) {
        // Only server players are checked; client-side players always pass.
        return !(player instanceof ServerPlayer sp)
                || PermissionAPI.getPermission(sp, node);
    }

    /** As {@link #allowed}, but tells a refused player so in the action bar. */
    public static boolean refuses(Player player, PermissionNode<Boolean> node) {
        // Note the inverted sense: true means refused and the action should stop.
        if (allowed(player, node)) {
            return false;
        }
        // The true flag sends the message to the action bar rather than chat.
        player.m_5661_(Component.m_237115_("message.sytalio.no_permission"), true);
        return true;
    }

    @SubscribeEvent
    public static void gather(PermissionGatherEvent.Nodes event) {
        // Every node queried through allowed must be listed here to be registered, including
        // TrailManage.MANAGE.
        event.addNodes(SKIS, LIFT_RIDE, LIFT_OPERATE, LIFT_BUILD, CAT_DRIVE,
                CAT_HANDLE, SHOVEL, RAKE, SIGN, TRAIL_TRACE, TRAILMAP_READ, TRAILMAP_PLACE,
                TrailManage.MANAGE);
    }
}
