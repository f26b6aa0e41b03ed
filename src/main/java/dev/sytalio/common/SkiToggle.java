package dev.sytalio.common;

import dev.sytalio.item.BoardItem;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The ski key: clip on the pair in the skis slot, or take them off again.
 */
public final class SkiToggle {
  private SkiToggle() {
  }

  /**
   * When the skis are already clipped on, this always takes them off. Otherwise it clips on the
   * slot's BoardItem, refusing worn-out ones with an action-bar message.
   */
  public static void toggle(ServerPlayer player) {
    if (!player.m_6084_() || player.m_5833_()) {
      // The key does nothing for the dead or for spectators.
      return;
    }

    if (SkiData.isClipped(player)) {
      SkiData.takeOff(player);
      return;
    }

    ItemStack kit = GearSlots.stack(player, GearSlots.SKIS);
    // An empty slot also fails this check and gets the no-skis message.
    if (!(kit.m_41720_() instanceof BoardItem)) {
      player.m_5661_(Component.m_237115_("message.sytalio.no_skis_in_slot"), true);
    } else if (BoardItem.wornOut(kit)) {
      player.m_5661_(Component.m_237115_("message.sytalio.worn_out"), true);
    } else {
      SkiData.clipOn(player, kit);
    }
  }
}
