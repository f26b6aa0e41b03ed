package dev.sytalio.common;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Players for game tests: each one is joined through an embedded channel, so
 * outgoing packets are held instead of sent, and action-bar messages are recorded.
 */
public final class TestPlayers {
  private TestPlayers() {
  }

  /** A player with a random id and permission level 0. */
  public static ServerPlayer join(GameTestHelper helper) {
    return join(helper, UUID.randomUUID(), 0);
  }

  /** A player with the given id, whose permission level is fixed per player. */
  public static ServerPlayer join(GameTestHelper helper, UUID id, int permissionLevel) {
    ServerLevel level = helper.m_177100_();
    // Listener records messages and reports a fixed permission level.
    ServerPlayer player = new Listener(level, new GameProfile(id, "test-skier"), permissionLevel);
    Connection connection = new Connection(PacketFlow.SERVERBOUND);
    ((Listener) player).channel = new EmbeddedChannel(connection);
    level.m_7654_().m_6846_().m_11261_(connection, player);
    return player;
  }

  /** Every message shown to this player, in order. */
  public static List<Component> heard(ServerPlayer player) {
    return ((Listener) player).heard;
  }

  /** Every packet queued for that connection, in order. */
  public static List<Object> sent(ServerPlayer player) {
    // A copy, so later packets or forget do not change the returned list.
    return List.copyOf(((Listener) player).channel.outboundMessages());
  }

  /** Drops the packets queued so far. */
  public static void forget(ServerPlayer player) {
    ((Listener) player).channel.outboundMessages().clear();
  }

  private static final class Listener extends ServerPlayer {
    private final List<Component> heard = new ArrayList<>();
    private EmbeddedChannel channel;
    private final int permissionLevel;

    Listener(ServerLevel level, GameProfile profile, int permissionLevel) {
      super(level.m_7654_(), level, profile);
      this.permissionLevel = permissionLevel;
    }

    @Override
    protected int m_8088_() {
      // Fixed per player, whatever the server's operator list says.
      return permissionLevel;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
      heard.add(message);
      // Recorded, then handled as usual.
      super.m_5661_(message, actionBar);
    }
  }

  public static void leave(ServerPlayer player) {
    // Every joined player must leave through here. withSlot does this in its finally block.
    player.f_8924_.m_6846_().m_11286_(player);
  }
}
