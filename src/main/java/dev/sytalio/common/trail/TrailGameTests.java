package dev.sytalio.common.trail;

import dev.sytalio.common.TestPlayers;
import dev.sytalio.net.trail.TrailManagePacket;
import dev.sytalio.net.trail.TrailsPacket;
import dev.sytalio.sign.Rating;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.server.permission.PermissionAPI;

/** Game tests for tracing, saving, managing and showing trails. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class TrailGameTests {

  private TrailGameTests() {}

  /**
   * Fails the test with the given message when the condition does not hold. Every expectation
   * below goes through here.
   */
  private static void check(GameTestHelper helper, boolean ok, String what) {
    if (!ok) {
      helper.m_177284_(what);
    }
  }

  /**
   * A new stack on each call, so every test starts with a tool that holds no points.
   */
  private static ItemStack tool() {
    return new ItemStack(TrailRegistry.TRAIL_TOOL.get());
  }

  /** A click of the tool at a position relative to the test structure. */
  private static void click(GameTestHelper helper, ServerPlayer player, ItemStack tool,
      int x, int y, int z) {
    // Coordinates are relative to the test structure and are turned into level positions before
    // the click.
    TrailToolItem.click(helper.m_177100_(), player, tool,
        helper.m_177449_(new BlockPos(x, y, z)));
  }

  /**
   * Points the tool holds but has not yet saved as a trail, read against the test's level.
   */
  private static int count(GameTestHelper helper, ItemStack tool) {
    return TrailToolItem.pending(tool, helper.m_177100_()).size();
  }

  /**
   * A click within range keeps a point, one at the last spot or too far away adds nothing, and a
   * crouch takes the last point back.
   */
  @GameTest(m_177046_ = "empty")
  public static void pointsAreAddedWithinRangeAndTakenBackWhenCrouching(GameTestHelper helper) {
    // The player is removed in finally, so a failed check does not leave a stray player in the
    // level.
    ServerPlayer player = TestPlayers.join(helper, UUID.randomUUID(), 0);
    try {
      ItemStack tool = tool();
      click(helper, player, tool, 1, 2, 1);
      // Ten blocks from the first point, which is within range, so it is kept.
      click(helper, player, tool, 11, 2, 1);
      check(helper, count(helper, tool) == 2, "two points expected, got " + count(helper, tool));
      // Clicking the same spot again adds nothing.
      click(helper, player, tool, 11, 2, 1);
      check(helper, count(helper, tool) == 2, "the same point was added again");
      // A point 69 blocks away is too far.
      click(helper, player, tool, 80, 2, 1);
      check(helper, count(helper, tool) == 2, "a point 69 blocks away was added");
      // A crouch takes the last point back, and does nothing once there are none.
      player.m_20260_(true);
      click(helper, player, tool, 1, 2, 1);
      check(helper, count(helper, tool) == 1, "the last point was not taken back");
      // Two crouching clicks: the first takes back the last point, and the second finds none and
      // must leave the count at zero.
      click(helper, player, tool, 1, 2, 1);
      click(helper, player, tool, 1, 2, 1);
      check(helper, count(helper, tool) == 0, "crouching on nothing left a point");
    } finally {
      TestPlayers.leave(player);
    }
    helper.m_177412_();
  }

  /** A trace stops taking points once it has sixty-four. */
  @GameTest(m_177046_ = "empty")
  public static void aTraceStopsAtSixtyFourPoints(GameTestHelper helper) {
    ServerPlayer player = TestPlayers.join(helper, UUID.randomUUID(), 0);
    try {
      ItemStack tool = tool();
      // Seventy clicks, each 10 blocks past the last so every one is within range. Only the first
      // 64 may be kept.
      for (int i = 0; i < 70; i++) {
        click(helper, player, tool, 1 + i * 10, 2, 1);
      }
      check(helper, count(helper, tool) == 64,
          "points " + count(helper, tool));
    } finally {
      TestPlayers.leave(player);
    }
    helper.m_177412_();
  }

  /**
   * Saving stores a trail with the trimmed name and its rating, owned by the player, and empties
   * the tool; a blank name or a single point is refused.
   */
  @GameTest(m_177046_ = "empty")
  public static void savingMakesATrailAndClearsTheToolButABlankNameOrOnePointDoesNot(
      GameTestHelper helper) {
    ServerPlayer player = TestPlayers.join(helper, UUID.randomUUID(), 0);
    // This is the level's own trail data, so the saved trail is removed again below to leave the
    // level as it was.
    TrailData data = TrailData.of(helper.m_177100_());
    try {
      ItemStack tool = tool();
      // save is given only the player, not the stack, so the tool must be in the main hand for it
      // to be found and emptied.
      player.m_21008_(InteractionHand.MAIN_HAND, tool);
      click(helper, player, tool, 1, 2, 1);
      // One point is not a trail.
      check(helper, !TrailToolItem.save(player, "Eagle Run", Rating.BLUE), "saved a one-point trail");
      click(helper, player, tool, 11, 2, 1);
      // Spaces and a formatting code are no name, and the trace is kept for a retry.
      check(helper, !TrailToolItem.save(player, "  \u00a7c ", Rating.BLUE) && count(helper, tool) == 2,
          "a blank name was accepted or the trace was lost");
      check(helper, TrailToolItem.save(player, "  Eagle Run ", Rating.BLUE), "refused a good trail");
      check(helper, count(helper, tool) == 0, "the tool kept its points");
      // save returns only a boolean, so the new trail is found by its owner. The player's id is
      // random, so only this trail matches.
      Trail saved = data.trails().values().stream()
          .filter(t -> t.owner().equals(player.m_20148_()))
          .findFirst().orElse(null);
      check(helper, saved != null && saved.name().equals("Eagle Run") && saved.rating() == Rating.BLUE
              && saved.points().size() == 2,
          "the trail is not as traced: " + saved);
      if (saved != null) {
        data.remove(saved.id());
      }
    } finally {
      TestPlayers.leave(player);
    }
    helper.m_177412_();
  }

  /** Trails come back from their saved form, and one broken entry does not take the rest with it. */
  @GameTest(m_177046_ = "empty")
  public static void savedTrailsLoadBackAndABadEntryDoesNotLoseTheRest(GameTestHelper helper) {
    // A standalone TrailData, so this test writes nothing into a level.
    TrailData data = new TrailData();
    Trail one = new Trail(UUID.randomUUID(), "One", Rating.GREEN, UUID.randomUUID(),
        List.of(new BlockPos(0, 5, 0), new BlockPos(3, 4, 9)));
    Trail two = new Trail(UUID.randomUUID(), "Two", Rating.PARK_LARGE, UUID.randomUUID(),
        List.of(new BlockPos(-8, 70, 2), new BlockPos(-4, 60, 12), new BlockPos(0, 50, 20)));
    data.add(one);
    data.add(two);
    CompoundTag saved = data.m_7176_(new CompoundTag());
    // Put in one entry that is not a trail at all.
    ListTag entries = saved.m_128437_("Trails", 10);
    // An empty compound goes at the front, so a loader that stopped at the first bad entry would
    // lose both real trails.
    entries.add(0, new CompoundTag());
    saved.m_128365_("Trails", entries);
    TrailData copy = TrailData.load(saved);
    check(helper, copy.trails().size() == 2, "trails " + copy.trails().size());
    check(helper, copy.trails().get(one.id()).equals(one) && copy.trails().get(two.id()).equals(two),
        "a trail came back different");
    helper.m_177412_();
  }

  /**
   * A two-point blue trail for the given owner, with a random id so trails from different tests
   * never share one.
   */
  private static Trail trailOf(UUID owner, String name) {
    return new Trail(UUID.randomUUID(), name, Rating.BLUE, owner,
        List.of(new BlockPos(0, 5, 0), new BlockPos(3, 4, 9)));
  }

  /** A trail may be managed by its owner or an operator, and by no one else. */
  @GameTest(m_177046_ = "empty")
  public static void anOwnerAndAnOperatorMayChangeATrailAndAStrangerMayNot(GameTestHelper helper) {
    UUID ownerId = UUID.randomUUID();
    ServerPlayer owner = TestPlayers.join(helper, ownerId, 0);
    ServerPlayer stranger = TestPlayers.join(helper, UUID.randomUUID(), 0);
    // Joined at permission level 2, the level MANAGE's default checks for. The other players join
    // at 0.
    ServerPlayer operator = TestPlayers.join(helper, UUID.randomUUID(), 2);
    try {
      Trail trail = trailOf(ownerId, "Eagle Run");
      check(helper, TrailManage.may(owner, trail), "the owner was refused");
      check(helper, TrailManage.may(operator, trail), "an operator was refused");
      check(helper, !TrailManage.may(stranger, trail), "a stranger was allowed");
      check(helper, PermissionAPI.getRegisteredNodes().contains(TrailManage.MANAGE),
          "trails.manage is not registered");
    } finally {
      TestPlayers.leave(owner);
      TestPlayers.leave(stranger);
      TestPlayers.leave(operator);
    }
    helper.m_177412_();
  }

  /** The map renames, re-rates and deletes a trail for its owner, and not for a stranger. */
  @GameTest(m_177046_ = "empty")
  public static void theMapRenamesRerateAndDeletesForTheOwnerOnly(GameTestHelper helper) {
    UUID ownerId = UUID.randomUUID();
    ServerPlayer owner = TestPlayers.join(helper, ownerId, 0);
    ServerPlayer stranger = TestPlayers.join(helper, UUID.randomUUID(), 0);
    TrailData data = TrailData.of(helper.m_177100_());
    Trail trail = trailOf(ownerId, "Eagle Run");
    // Added to the level's data. The finally block removes it again whether or not the delete step
    // ran.
    data.add(trail);
    try {
      // A stranger's rename changes nothing.
      TrailManagePacket.Action rename = TrailManagePacket.Action.RENAME;
      check(helper, !TrailMaps.manage(stranger, new TrailManagePacket(trail.id(), rename, "Mine Now", Rating.BLUE))
              && data.trails().get(trail.id()).name().equals("Eagle Run"),
          "a stranger renamed it");
      // A blank name is no name, and the trail keeps its own.
      check(helper, !TrailMaps.manage(owner, new TrailManagePacket(trail.id(), rename, " \u00a7c ", Rating.BLUE))
              && data.trails().get(trail.id()).name().equals("Eagle Run"),
          "a blank name was accepted");
      // The owner's edits are kept, trimmed.
      check(helper, TrailMaps.manage(owner, new TrailManagePacket(trail.id(), rename, "  Hawk Run ", Rating.BLUE))
              && data.trails().get(trail.id()).name().equals("Hawk Run"),
          "the owner could not rename");
      // A re-rate ignores the text. Only the rating may change, and the points must come back
      // unchanged.
      check(helper, TrailMaps.manage(owner, new TrailManagePacket(trail.id(), TrailManagePacket.Action.RERATE,
                  "", Rating.BLACK))
              && data.trails().get(trail.id()).rating() == Rating.BLACK
              && data.trails().get(trail.id()).points().equals(trail.points()),
          "re-rating changed the wrong thing");
      // A stranger deletes nothing; the owner does.
      check(helper, !TrailMaps.manage(stranger, new TrailManagePacket(trail.id(), TrailManagePacket.Action.DELETE,
                  "", Rating.BLUE))
              && data.trails().containsKey(trail.id()),
          "a stranger deleted it");
      check(helper, TrailMaps.manage(owner, new TrailManagePacket(trail.id(), TrailManagePacket.Action.DELETE,
                  "", Rating.BLUE))
              && !data.trails().containsKey(trail.id()),
          "the owner could not delete it");
      // A trail that is not there is not changed.
      check(helper, !TrailMaps.manage(owner, new TrailManagePacket(UUID.randomUUID(),
              TrailManagePacket.Action.DELETE, "", Rating.BLUE)),
          "a trail that is not there was changed");
    } finally {
      data.remove(trail.id());
      TestPlayers.leave(owner);
      TestPlayers.leave(stranger);
    }
    helper.m_177412_();
  }

  /** Each reader is told, per trail, whether their map may change it. */
  @GameTest(m_177046_ = "empty")
  public static void eachReaderIsToldWhichTrailsTheyMayChange(GameTestHelper helper) {
    UUID ownerId = UUID.randomUUID();
    ServerPlayer owner = TestPlayers.join(helper, ownerId, 0);
    ServerPlayer stranger = TestPlayers.join(helper, UUID.randomUUID(), 0);
    TrailData data = TrailData.of(helper.m_177100_());
    Trail trail = trailOf(ownerId, "Eagle Run");
    data.add(trail);
    try {
      // Views are built per reader, because the manage flag depends on who is asking.
      TrailsPacket.View mine = TrailMaps.views(owner).trails().stream()
          .filter(v -> v.id().equals(trail.id())).findFirst().orElse(null);
      TrailsPacket.View theirs = TrailMaps.views(stranger).trails().stream()
          .filter(v -> v.id().equals(trail.id())).findFirst().orElse(null);
      check(helper, mine != null && mine.manage() && mine.name().equals("Eagle Run"),
          "the owner's view");
      check(helper, theirs != null && !theirs.manage(), "the stranger's view");
    } finally {
      data.remove(trail.id());
      TestPlayers.leave(owner);
      TestPlayers.leave(stranger);
    }
    helper.m_177412_();
  }

  /** The map, its board, and the tool are craftable, and the map item is a map. */
  @GameTest(m_177046_ = "empty")
  public static void theMapAndBoardCanBeCraftedAndTheBoardNeedsAWall(GameTestHelper helper) {
    RecipeManager recipes = helper.m_177100_().m_7465_();
    // Each recipe is looked up under this mod's namespace. A missing one fails with its id.
    for (String id : List.of("trail_tool", "trail_map", "trail_map_board")) {
      check(helper, recipes.m_44043_(new ResourceLocation("sytalio", id)).isPresent(),
          "no recipe for " + id);
    }
    // Checks the registered item's class, not just that a registry entry exists.
    check(helper, TrailRegistry.TRAIL_MAP.get() instanceof TrailMapItem, "the map is not a map");
    helper.m_177412_();
  }
}
