package dev.sytalio.common.trail;

import com.mojang.authlib.GameProfile;

import dev.sytalio.common.Permissions;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.trail.TrailManagePacket;
import dev.sytalio.net.trail.TrailMapOpenPacket;
import dev.sytalio.net.trail.TrailsPacket;
import dev.sytalio.trail.MapNames;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/** The trail maps of The Pistes of Plenty: reading them, and the packets that carry them. */
public final class TrailMaps {

  private TrailMaps() {}

  /** Every trail in the player's level, with its owner's name and whether the player may change it. */
  public static TrailsPacket views(ServerPlayer player) {
    ServerLevel level = player.m_284548_();
    // One view per trail in the player's current level, with manage worked out for this reader.
    // Trails in other levels are not included.
    List<TrailsPacket.View> views = TrailData.of(level).trails().values().stream()
        .map(trail -> new TrailsPacket.View(
            trail.id(), trail.name(), trail.rating(), trail.owner(), ownerName(level, trail.owner()),
            TrailManage.may(player, trail), trail.points()))
        .toList();
    return new TrailsPacket(views);
  }

  /**
   * The trail's owner by name, while they are on the server or in the server's profile cache, blank
   * otherwise.
   */
  private static String ownerName(ServerLevel level, UUID owner) {
    // Online players are checked first. The profile cache is asked only about owners who are not
    // on the server.
    ServerPlayer online = level.m_7654_().m_6846_().m_11259_(owner);
    if (online != null) {
      return online.m_36316_().getName();
    }
    // The profile cache may be absent, and an owner it does not know gets a blank name rather than
    // an error.
    return level.m_7654_().m_129927_() == null ? "" : level.m_7654_().m_129927_().m_11002_(owner)
        .map(GameProfile::getName).orElse("");
  }

  /** Sends the player the trails of the level they are in. */
  public static void send(ServerPlayer player) {
    // Sent to this player only.
    SkiNetwork.send(PacketDistributor.PLAYER.with(() -> player), views(player));
  }

  /** Resends the trails to every player in the level, to show a change. */
  public static void sendAll(ServerLevel level) {
    // Each player gets a separate packet, because the manage flag differs from one reader to
    // another.
    level.m_6907_().forEach(TrailMaps::send);
  }

  /**
   * Sends the map's trails and opens it on the player, on the board at {@code board} or a held
   * map at {@code null}.
   */
  public static boolean open(ServerPlayer player, @Nullable BlockPos board) {
    // A refused reader gets neither the trails nor the open packet.
    if (Permissions.refuses(player, Permissions.TRAILMAP_READ)) {
      return false;
    }
    // The trails go out before the open packet on the same connection, so they arrive first.
    send(player);
    SkiNetwork.send(PacketDistributor.PLAYER.with(() -> player), new TrailMapOpenPacket(board));
    return true;
  }

  /** Carries out a reader's change to a trail, resending the trails to everyone in the level. */
  public static boolean manage(ServerPlayer player, TrailManagePacket packet) {
    // Changing a trail needs read permission as well as the trail's own manage rule.
    if (Permissions.refuses(player, Permissions.TRAILMAP_READ)) {
      return false;
    }
    ServerLevel level = player.m_284548_();
    TrailData data = TrailData.of(level);
    Trail trail = data.trails().get(packet.trail());
    // An unknown or already deleted id changes nothing and resends nothing.
    if (trail == null) {
      return false;
    }
    // The player is told why. Nothing is changed or resent.
    if (!TrailManage.may(player, trail)) {
      player.m_5661_(Component.m_237115_("message.sytalio.trail.not_yours"), true);
      return false;
    }
    switch (packet.action()) {
      case RENAME -> {
        // Blank names, including ones made only of spaces and formatting codes, come back empty.
        // Valid names come back trimmed.
        String name = MapNames.valid(packet.text()).orElse(null);
        if (name == null) {
          player.m_5661_(Component.m_237115_("message.sytalio.trail.needs_name"), true);
          return false;
        }
        // Adding under the same id replaces the trail, keeping its owner, rating and points.
        data.add(new Trail(trail.id(), name, trail.rating(), trail.owner(), trail.points()));
      }
      case RERATE ->
          data.add(new Trail(trail.id(), trail.name(), packet.rating(), trail.owner(), trail.points()));
      case DELETE -> data.remove(trail.id());
    }
    // Every player in the level gets the trails again, since names, ratings and deletions all show
    // on their maps.
    sendAll(level);
    return true;
  }
}
