/*
 * Game tests for the ski key, driven through SkiToggle.toggle. Each test joins a fresh test
 * player, puts a stack or nothing in an in-memory skis slot, presses the key and checks SkiData's
 * clipped state and, where relevant, the recorded action-bar message. withSlot fixes the order of
 * setup and teardown. It installs the store through GearSlots.use before the body runs and resets
 * it to null and removes the player in a finally block, so a failing body leaves neither behind
 * for the next test. The helper is marked successful only after that cleanup.
 */
package dev.sytalio.common;

import dev.sytalio.SytaLio;
import dev.sytalio.item.BoardItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The ski key, driven through {@link SkiToggle} with a test store standing in
 * for the skis slot.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SkiToggleGameTests {
  /**
   * Stores one stack per player UUID. A lookup for any slot name other than GearSlots.SKIS, or for
   * a player with nothing stored, returns the empty stack, which is how the empty-slot test gets
   * its empty slot.
   */
  private static final class Slot implements GearSlots.Store {
    final Map<UUID, ItemStack> held = new HashMap<>();

    @Override
    public ItemStack stack(Player player, String slot) {
      return GearSlots.SKIS.equals(slot) ? held.getOrDefault(player.m_20148_(), ItemStack.f_41583_) : ItemStack.f_41583_;
    }

    /**
     * Only a BoardItem stack fits, and only in the skis slot.
     */
    @Override
    public boolean fits(Player player, String slot, ItemStack stack) {
      return GearSlots.SKIS.equals(slot) && stack.m_41720_() instanceof BoardItem;
    }
  }

  /**
   * Compares rendered text rather than Component objects, because each call builds a new component
   * that would not be the same object the player heard. It matches if any recorded message has
   * that text.
   */
  private static boolean said(ServerPlayer player, String key) {
    String wanted = Component.m_237115_(key).getString();
    return TestPlayers.heard(player).stream().anyMatch(c -> c.getString().equals(wanted));
  }

  private static void withSlot(GameTestHelper helper, BiConsumer<ServerPlayer, Slot> body) {
    ServerPlayer player = TestPlayers.join(helper);
    Slot slot = new Slot();
    // GearSlots.use installs a single store shared by everything that reads the slot, which is why
    // it must be reset in the finally block below.
    GearSlots.use(slot);
    try {
      body.accept(player, slot);
    } finally {
      GearSlots.use(null);
      TestPlayers.leave(player);
    }
    helper.m_177412_();
  }

  private static void check(GameTestHelper helper, boolean ok, String message) {
    if (!ok) {
      helper.m_177284_(message);
    }
  }

  @GameTest(m_177046_ = "lift")
  public static void theSkiKeyClipsOnThePairInTheSlotAndTakesThemOffAgain(GameTestHelper helper) {
    withSlot(helper, (player, slot) -> {
      ItemStack skis = new ItemStack(SytaLio.SKIS.get());
      slot.held.put(player.m_20148_(), skis);

      SkiToggle.toggle(player);
      check(helper, SkiData.isClipped(player), "the key did not clip on the skis in the slot");
      // Compares by reference, so this passes only if the very stack placed in the slot is the one
      // being worn.
      check(helper, SkiData.wornStack(player) == skis, "the worn stack is not the one in the slot");

      SkiToggle.toggle(player);
      check(helper, !SkiData.isClipped(player), "the key did not take the skis off");
    });
  }

  @GameTest(m_177046_ = "lift")
  public static void anEmptySkiSlotDoesNothingAndSaysSo(GameTestHelper helper) {
    withSlot(helper, (player, slot) -> {
      SkiToggle.toggle(player);
      check(helper, !SkiData.isClipped(player), "clipped on with nothing in the slot");
      check(helper, said(player, "message.sytalio.no_skis_in_slot"), "no message about the empty slot");
    });
  }

  @GameTest(m_177046_ = "lift")
  public static void somethingElseInTheSlotIsNotWorn(GameTestHelper helper) {
    withSlot(helper, (player, slot) -> {
      slot.held.put(player.m_20148_(), new ItemStack(Items.f_42398_));
      SkiToggle.toggle(player);
      check(helper, !SkiData.isClipped(player), "clipped on a stick");
    });
  }

  @GameTest(m_177046_ = "lift")
  public static void wornOutSkisInTheSlotAreNotClippedOn(GameTestHelper helper) {
    withSlot(helper, (player, slot) -> {
      ItemStack skis = new ItemStack(SytaLio.SKIS.get());
      // Sets the damage one short of the stack's maximum damage; the test expects
      // BoardItem.wornOut to treat that as worn out.
      skis.m_41721_(skis.m_41776_() - 1);
      slot.held.put(player.m_20148_(), skis);

      SkiToggle.toggle(player);
      check(helper, !SkiData.isClipped(player), "clipped on worn-out skis");
      check(helper, said(player, "message.sytalio.worn_out"), "no worn-out message");
    });
  }

  @GameTest(m_177046_ = "lift")
  public static void theSkiKeyDoesNothingForASpectator(GameTestHelper helper) {
    withSlot(helper, (player, slot) -> {
      slot.held.put(player.m_20148_(), new ItemStack(SytaLio.SKIS.get()));
      // The game mode is restored in the finally block so the player leaves the test in survival
      // even if the check fails.
      player.m_143403_(GameType.SPECTATOR);
      try {
        SkiToggle.toggle(player);
        check(helper, !SkiData.isClipped(player), "a spectator clipped on skis");
      } finally {
        player.m_143403_(GameType.SURVIVAL);
      }
    });
  }

  @GameTest(m_177046_ = "lift")
  public static void theSkiKeyDoesNothingForADeadPlayer(GameTestHelper helper) {
    withSlot(helper, (player, slot) -> {
      slot.held.put(player.m_20148_(), new ItemStack(SytaLio.SKIS.get()));
      // With the player dead, toggle should return at its first check before it reads the slot.
      player.m_21153_(0);
      SkiToggle.toggle(player);
      check(helper, !SkiData.isClipped(player), "a dead player clipped on skis");
    });
  }
}
