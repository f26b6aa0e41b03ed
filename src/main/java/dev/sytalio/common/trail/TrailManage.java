package dev.sytalio.common.trail;

import dev.sytalio.common.machine.MachinePermissions;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContextKey;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Whether a reader may change a trail they are looking at: its owner can, and an operator can.
 */
public final class TrailManage {

  /**
   * By default a player at permission level 2 or higher may manage, or one named by the OWNER
   * context. && binds tighter than ||, so the owner check still runs when the player is null.
   */
  public static final PermissionNode<Boolean> MANAGE =
      new PermissionNode<>("sytalio", "trails.manage", PermissionTypes.BOOLEAN, (player, id, contexts) ->
          player != null && player.m_20310_(2) || owns(id, contexts),
          new PermissionDynamicContextKey[]{MachinePermissions.OWNER});

  private TrailManage() {}

  /**
   * Only the first OWNER context is compared. With no such context, the player owns nothing.
   */
  private static boolean owns(UUID player, PermissionDynamicContext<?>[] contexts) {
    for (PermissionDynamicContext<?> context : contexts) {
      if (context.getDynamic().equals(MachinePermissions.OWNER)) {
        return context.getValue().equals(player);
      }
    }
    return false;
  }

  /** Whether the player may rename, re-rate, or delete this trail. */
  public static boolean may(ServerPlayer player, Trail trail) {
    // The trail's owner is passed as the OWNER context, which the default compares with the
    // player's id.
    return PermissionAPI.getPermission(player, MANAGE, MachinePermissions.OWNER.createContext(trail.owner()));
  }
}
