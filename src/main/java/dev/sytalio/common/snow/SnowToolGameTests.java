/*
 * Game tests drive the snow rake and the snow shovel the way a player does, on an 11 by 11 patch
 * 300 rows above each test's template, and then inspect the result through SnowStacks, SnowEdit
 * and the tools' own static methods. Each lift test calls floor or bumpy, builds the snow it
 * needs, acts through player, use and dig, and ends with done, which clears the patch before the
 * test succeeds. The everything snapshots and the total sums compare the patch before and after a
 * use, so most tests also show that no snow was made or lost. Place-event listeners go on the
 * shared Forge bus only around the uses they target, and each is unregistered in a finally block.
 */
package dev.sytalio.common.snow;

import dev.sytalio.SytaLio;
import dev.sytalio.common.TestPlayers;
import dev.sytalio.item.SnowShovelItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RepairItemRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the snow rake and the snow shovel, used the way a player uses
 * them.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SnowToolGameTests {
    /** The tests work this high above the template. */
    private static final int SKY = 300;
    /** Width and depth of the area the tests clear and fill. */
    private static final int WIDE = 11;
    /**
     * The first snow row. Rows 0 and 1 hold the ground that floor lays, so snow placed at GROUND
     * rests on it, and depth and packed start their scans here.
     */
    private static final int GROUND = 2;
    /**
     * Top row of the patch, 10 when WIDE is 11. empty clears down from it and everything snapshots
     * up to it, so snow above this row is neither cleared nor counted.
     */
    private static final int HIGHEST = WIDE - 1;

    /**
     * Reports the message through the helper only when ok is false. A passing check does nothing,
     * but the message string is still built on every call.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.m_177284_(message);
        }
    }

    /**
     * Lifts a patch position SKY rows up into a relative test position, and every block the tests
     * touch goes through it. Example: sky(5, GROUND, 5) is (5, 302, 5).
     */
    private static BlockPos sky(int x, int y, int z) {
        return new BlockPos(x, SKY + y, z);
    }

    /**
     * The same position made absolute through the helper. SnowStacks, SnowEdit and
     * SnowShovelItem.dig work on the ServerLevel directly and need world coordinates.
     */
    private static BlockPos abs(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177449_(sky(x, y, z));
    }

    /**
     * Sets every position from HIGHEST down to lowest to Blocks.f_50016_, then removes each
     * non-player entity in the box over those rows. Pigs and dropped items from one test therefore
     * do not carry over into the next, and the test player is left in place.
     */
    private static void empty(GameTestHelper helper, int lowest) {
        for (int y = HIGHEST; y >= lowest; y--) {
            for (int x = 0; x < WIDE; x++) {
                for (int z = 0; z < WIDE; z++) {
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
                }
            }
        }
        // The box runs between the absolute corners of the patch. When lowest is 0 it takes in the
        // floor rows as well.
        var area = new AABB(abs(helper, 0, lowest, 0), abs(helper, WIDE, HIGHEST, WIDE));
        for (Entity entity :
                helper.m_177100_().m_6443_(Entity.class, area, e -> !(e instanceof net.minecraft.world.entity.player.Player))) {
            entity.m_146870_();
        }
    }

    /**
     * Clears everything from GROUND up, then lays two full rows of Blocks.f_50069_ at rows 0 and 1
     * as the ground the lift tests build on.
     */
    private static void floor(GameTestHelper helper) {
        empty(helper, GROUND);
        for (int x = 0; x < WIDE; x++) {
            for (int z = 0; z < WIDE; z++) {
                helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(sky(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    /**
     * Clears the whole patch, floor rows included, and only then tells the helper the test has
     * passed. Tests call it after all their checks.
     */
    private static void done(GameTestHelper helper) {
        empty(helper, 0);
        helper.m_177412_();
    }

    /**
     * Stacks the eighths in column (x, z) from GROUND upward: 8 per row, with the remainder on
     * top. Example: 20 eighths gives 8 in row 2, 8 in row 3 and 4 in row 4. Zero or fewer places
     * nothing.
     */
    private static void snow(GameTestHelper helper, int x, int z, int eighths) {
        int y = GROUND;
        while (eighths > 0) {
            helper.m_177252_(sky(x, y, z), SlopeSnowBlock.of(Math.min(8, eighths), 0, false));
            eighths -= 8;
            y++;
        }
    }

    /**
     * Spawns a pig at a relative point SKY rows up. Each test removes its own pig, usually before
     * its checks, so the pig is gone whatever the checks find.
     */
    private static Pig pig(GameTestHelper helper, double x, double y, double z) {
        return helper.m_177173_(EntityType.f_20510_, new Vec3(x, SKY + y, z));
    }

    @GameTest(m_177046_ = "lift")
    public static void aStackIsFoundFromAnyOfItsBlocks(GameTestHelper helper) {
        floor(helper);
        // A column of three kinds of snow: a Blocks.f_50127_ block at GROUND, vanilla layers at 8
        // in row 3 and a slope block of 3 in row 4, 8 + 8 + 3 = 19 eighths in all.
        helper.m_177245_(sky(2, GROUND, 2), Blocks.f_50127_);
        helper.m_177252_(sky(2, 3, 2), Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 8));
        helper.m_177252_(sky(2, 4, 2), SlopeSnowBlock.of(3, 0, false));

        ServerLevel level = helper.m_177100_();
        BlockPos bottom = abs(helper, 2, GROUND, 2);
        var expected = new SnowStacks.Stack(bottom, 8 + 8 + 3);
        // SnowStacks.at must return the same stack, with the same bottom and total, whichever of
        // the three blocks it is asked from.
        for (int i = 0; i < 3; i++) {
            SnowStacks.Stack found = SnowStacks.at(level, bottom.m_6630_(i));
            check(helper, found.equals(expected), "from block " + i + " found " + found);
        }
        check(helper, expected.blocks() == 3 && expected.top().equals(bottom.m_6630_(2)), "wrong top");
        // target must find the stack from the block under it and from its own bottom, but not from
        // two rows below the bottom.
        check(helper, bottom.equals(SnowStacks.target(level, bottom.m_7495_())), "not found from the ground");
        check(helper, bottom.equals(SnowStacks.target(level, bottom)), "not found from itself");
        check(helper, SnowStacks.target(level, bottom.m_6625_(2)) == null, "found from two below");

        // near takes x, z and a height. From three rows above the top block it must still find the
        // stack; from four rows above it must find nothing.
        BlockPos top = expected.top();
        check(helper, expected.equals(SnowStacks.near(level, top.m_123341_(), top.m_123343_(), top.m_123342_() + 3)),
                "not found from three above");
        check(helper, SnowStacks.near(level, top.m_123341_(), top.m_123343_(), top.m_123342_() + 4) == null,
                "found from four above");
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void roomStopsUnderBlocksAndCreatures(GameTestHelper helper) {
        floor(helper);
        // Four eighths at GROUND in column (2, 2). The test expects room 32 in the open, 16 with
        // stone in row 4, and 4 with a pig standing on the snow.
        snow(helper, 2, 2, 4);
        ServerLevel level = helper.m_177100_();
        SnowStacks.Stack stack = SnowStacks.at(level, abs(helper, 2, 2, 2));
        check(helper, SnowStacks.room(level, stack) == 32, "in the open " + SnowStacks.room(level, stack));

        helper.m_177245_(sky(2, 4, 2), Blocks.f_50069_);
        check(helper, SnowStacks.room(level, stack) == 16, "under stone " + SnowStacks.room(level, stack));
        helper.m_177245_(sky(2, 4, 2), Blocks.f_50016_);

        // Room is read while the pig stands there, and the pig is removed before the check, so a
        // failing check does not leave it in the patch.
        Pig pig = pig(helper, 2.5, 2.5, 2.5);
        int room = SnowStacks.room(level, stack);
        pig.m_146870_();
        check(helper, room == 4, "under a pig " + room);
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void anEditLiftsThoseItBuriesAndSnowsTheGround(GameTestHelper helper) {
        floor(helper);
        // Row 1 under the edit is replaced with Blocks.f_50440_, whose f_61451_ flag the test
        // reads after the edit finishes.
        helper.m_177245_(sky(2, 1, 2), Blocks.f_50440_);
        ServerLevel level = helper.m_177100_();
        Pig pig = pig(helper, 2.5, 2, 2.5);
        BlockPos spot = abs(helper, 2, 2, 2);

        // The SnowEdit is made at the spot with the argument 1. changed must read false before any
        // set call.
        SnowEdit edit = new SnowEdit(level, spot, 1);
        check(helper, !edit.changed(), "changed before anything was set");
        // Two full blocks, 16 eighths, go into the pig's row and the row above it. finish(pig)
        // must then leave the pig free of blocks and set the flag on the block below.
        edit.set(spot, SlopeSnowBlock.of(8, 0, false));
        edit.set(spot.m_7494_(), SlopeSnowBlock.of(8, 0, false));
        edit.finish(pig);
        // Freedom and height are read before the pig is removed. The height appears only in the
        // failure message.
        boolean free = level.m_45786_(pig);
        double height = pig.m_20186_() - spot.m_123342_();
        pig.m_146870_();
        check(helper, edit.changed(), "no change noted");
        check(helper, free, "pig left buried at " + height);
        BlockState grass = helper.m_177232_(sky(2, 1, 2));
        check(helper, grass.m_61143_(BlockStateProperties.f_61451_), "grass not snowy");
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void depthUnderFeetIsTheSnowStoodOn(GameTestHelper helper) {
        floor(helper);
        // Column (2, 2) gets 20 eighths (8, 8 and 4 in rows 2 to 4), so its surface is 4.5 rows up
        // with 20 / 8 = 2.5 blocks of snow under it. Column (4, 4) gets one block of snow with
        // stone over it in row 3.
        snow(helper, 2, 2, 20);
        snow(helper, 4, 4, 8);
        helper.m_177245_(sky(4, 3, 4), Blocks.f_50069_);
        ServerLevel level = helper.m_177100_();
        // Three points to stand on: the deep snow's surface at 4.5, bare stone at (6.5, 2, 6.5),
        // and the stone roof at row 4 over (4, 4). The roof must read 0 even though snow lies
        // beneath it.
        double deep = depthUnder(helper, level, 2.5, 4.5, 2.5);
        double bare = depthUnder(helper, level, 6.5, 2, 6.5);
        double roof = depthUnder(helper, level, 4.5, 4, 4.5);
        check(helper, deep == 2.5, "on deep snow " + deep);
        check(helper, bare == 0, "on stone " + bare);
        check(helper, roof == 0, "on a roof over snow " + roof);
        done(helper);
    }

    /**
     * Raises the relative point by SKY and makes it absolute before SnowStacks.depthUnder measures
     * the snow under it.
     */
    private static double depthUnder(GameTestHelper helper, ServerLevel level, double x, double y, double z) {
        return SnowStacks.depthUnder(level, helper.m_177227_(new Vec3(x, SKY + y, z)));
    }

    @GameTest(m_177046_ = "empty")
    public static void lookingForSnowDoesNotLoadTheWorld(GameTestHelper helper) {
        // A point 100,000 blocks east of the template's origin, far from any chunk the test uses.
        BlockPos far = helper.m_177449_(BlockPos.f_121853_).m_7918_(100_000, 0, 0);
        ServerLevel level = helper.m_177100_();
        check(helper, SnowStacks.near(level, far.m_123341_(), far.m_123343_(), far.m_123342_()) == null, "found far snow");
        // Shifting block coordinates right by 4 gives chunk coordinates, 16 blocks to a chunk; an
        // x offset of 100,000 is 6,250 chunks away. The chunk holding the far point must still be
        // unloaded after near has looked there.
        check(helper, !level.m_7232_(far.m_123341_() >> 4, far.m_123343_() >> 4), "loaded the far chunk");
        helper.m_177412_();
    }

    //--- players ------------------------------------------------------------

    /** Runs the body with a test player in survival mode above the test's
     * corner, and takes the player away again afterwards. */
    private static void player(GameTestHelper helper, Consumer<ServerPlayer> body) {
        // The player joins before the try, so the finally only ever removes a player who has
        // joined. Leaving runs even when the body's checks stop the test.
        ServerPlayer player = TestPlayers.join(helper);
        try {
            player.m_143403_(GameType.SURVIVAL);
            // Stands the player four rows above the ground snow over corner column (0, 0). dig
            // moves them closer for each dig and returns them here.
            Vec3 corner = helper.m_177227_(new Vec3(0.5, SKY + GROUND + 4, 0.5));
            player.m_6027_(corner.f_82479_, corner.f_82480_, corner.f_82481_);
            body.accept(player);
        } finally {
            TestPlayers.leave(player);
        }
    }

    /**
     * Right-clicks with the main-hand item as the player. Crouching is set first because it
     * changes the rake's patch size. A hit on the given face is then passed to player.f_8941_
     * together with the level and the held stack.
     */
    private static void use(GameTestHelper helper, ServerPlayer player,
            BlockPos at, Direction face, boolean crouch) {
        player.m_20260_(crouch);
        BlockPos pos = helper.m_177449_(at);
        // The hit point is m_82512_ of the block moved half a block along the face's normal, so it
        // lies on the face that was named.
        var hit = new BlockHitResult(Vec3.m_82512_(pos).m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.5)),
                face, pos, false);
        player.f_8941_.m_7179_(player, helper.m_177100_(),
                player.m_21205_(), InteractionHand.MAIN_HAND, hit);
    }

    /** Digs at the block from three blocks above it, then puts the player back
     * where they stood. */
    private static void dig(GameTestHelper helper, ServerPlayer player, BlockPos at) {
        // SnowShovelItem.dig is refused out of reach (see diggingNeedsTheShovelInReach). The
        // player is therefore moved three rows above the block for the call, then put back so
        // later uses start from the same place.
        Vec3 stood = player.m_20182_();
        Vec3 above = Vec3.m_82539_(helper.m_177449_(at)).m_82520_(0, 3, 0);
        player.m_6027_(above.f_82479_, above.f_82480_, above.f_82481_);
        SnowShovelItem.dig(player, helper.m_177449_(at));
        player.m_6027_(stood.f_82479_, stood.f_82480_, stood.f_82481_);
    }

    /**
     * Puts a fresh single item in the main hand and returns the stack the hand then holds, so
     * damage and load checks read the same instance the tools change.
     */
    private static ItemStack give(ServerPlayer player, Item item) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        return player.m_21205_();
    }

    /**
     * Snapshots every position from GROUND to HIGHEST, keyed by relative position, leaving out the
     * floor rows. Tests compare snapshots by equals or by ==, so a state only matches when it is
     * the same instance as before.
     */
    private static Map<BlockPos, BlockState> everything(GameTestHelper helper) {
        var found = new HashMap<BlockPos, BlockState>();
        for (int x = 0; x < WIDE; x++) {
            for (int y = GROUND; y <= HIGHEST; y++) {
                for (int z = 0; z < WIDE; z++) {
                    found.put(sky(x, y, z), helper.m_177232_(sky(x, y, z)));
                }
            }
        }
        return found;
    }

    /**
     * Sums SnowStacks.eighths over the snapshot to get the snow in the patch in eighths. Tests
     * compare it before and after a use to show that no snow was made or lost.
     */
    private static int total(GameTestHelper helper) {
        return everything(helper).values().stream().mapToInt(SnowStacks::eighths).sum();
    }

    //--- the rake -----------------------------------------------------------

    private static int depth(GameTestHelper helper, int x, int z) {
        // Total eighths of the stack whose bottom is at GROUND in the column, or 0 when the GROUND
        // block is not snow. A stack floating higher up reads 0.
        BlockState bottom = helper.m_177232_(sky(x, GROUND, z));
        return SnowStacks.isSnow(bottom)
                ? SnowStacks.at(helper.m_177100_(), abs(helper, x, GROUND, z)).eighths() : 0;
    }

    /**
     * True only when every snow block in the column is a SnowWorld snow state with PACKED set and
     * POWDER at 0, and the column holds some snow. A bare column is never packed, and a single
     * snow block SnowWorld.isSnow rejects makes the column not packed.
     */
    private static boolean packed(GameTestHelper helper, int x, int z) {
        for (int y = GROUND; y <= HIGHEST; y++) {
            BlockState state = helper.m_177232_(sky(x, y, z));
            if (SnowStacks.isSnow(state)
                    && (!SnowWorld.isSnow(state)
                        || !state.m_61143_(SlopeSnowBlock.PACKED)
                        || state.m_61143_(SlopeSnowBlock.POWDER) != 0)) {
                return false;
            }
        }
        return depth(helper, x, z) > 0;
    }

    /** A block of loose snow over the whole floor, with a bump two blocks high
     * in the middle. */
    private static void bumpy(GameTestHelper helper) {
        // Floor, then 8 eighths in each of the 121 columns, then two slope blocks in the centre
        // column (5, 5). The centre's depth is 16 against 8 everywhere else.
        floor(helper);
        for (int x = 0; x < WIDE; x++) {
            for (int z = 0; z < WIDE; z++) {
                snow(helper, x, z, 8);
            }
        }
        helper.m_177252_(sky(5, GROUND, 5), SlopeSnowBlock.of(8, 8, false));
        helper.m_177252_(sky(5, GROUND + 1, 5), SlopeSnowBlock.of(8, 8, false));
    }

    /**
     * Whether the column lies within reach of the centre column (5, 5) on both axes, which is a
     * square rather than a circle. within(pos, 1) holds for x and z from 4 to 6, the three by
     * three that a plain rake use covers.
     */
    private static boolean within(BlockPos pos, int reach) {
        return Math.abs(pos.m_123341_() - 5) <= reach && Math.abs(pos.m_123343_() - 5) <= reach;
    }

    @GameTest(m_177046_ = "lift")
    public static void rakingPacksAndSmoothsThePatch(GameTestHelper helper) {
        bumpy(helper);
        player(helper, player -> {
            ItemStack rake = give(player, SytaLio.SNOW_RAKE.get());
            // The snapshot and total are taken after the rake is in hand and before the use, so
            // the comparison covers the use alone.
            var before = everything(helper);
            int snow = total(helper);

            // Aimed at the top face of the upper bump block. A plain use is expected to work the
            // three by three around (5, 5).
            use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);

            check(helper, total(helper) == snow, "snow went from " + snow + " to " + total(helper));
            // The bump started at 16 eighths. It must come down while the total stays the same, so
            // the snow has been spread over the patch.
            check(helper, depth(helper, 5, 5) < 8 + 8, "bump still " + depth(helper, 5, 5));
            for (int x = 4; x <= 6; x++) {
                for (int z = 4; z <= 6; z++) {
                    check(helper, packed(helper, x, z), "not packed at " + x + "," + z);
                }
            }
            // Nothing changed outside the three by three that was raked.
            everything(helper).forEach((pos, state) -> check(helper,
                    within(pos, 1) || before.get(pos) == state,
                    "changed outside at " + pos));
            // One rake use that changes snow costs one point of damage.
            check(helper, rake.m_41773_() == 1, "damage " + rake.m_41773_());
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void crouchingRakesAWiderPatch(GameTestHelper helper) {
        bumpy(helper);
        player(helper, player -> {
            give(player, SytaLio.SNOW_RAKE.get());
            // Crouching is expected to widen the patch to five by five, x and z from 3 to 7.
            // Columns 2 and 8 on the row z = 5 must stay unpacked.
            use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, true);
            for (int x = 3; x <= 7; x++) {
                for (int z = 3; z <= 7; z++) {
                    check(helper, packed(helper, x, z), "not packed at " + x + "," + z);
                }
            }
            check(helper, !packed(helper, 2, 5) && !packed(helper, 8, 5), "packed beyond five wide");
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void rakingTakesInOrdinarySnow(GameTestHelper helper) {
        floor(helper);
        // Loose vanilla layers of uneven depth.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                // Layers of 6 on the diagonal where x == z and 3 elsewhere, giving uneven depths
                // to even out.
                helper.m_177252_(sky(x, GROUND, z), layers(x == z ? 6 : 3));
            }
        }
        // A snow block and powder snow inside the patch are raked in too.
        helper.m_177245_(sky(5, GROUND, 4), Blocks.f_50127_);
        helper.m_177245_(sky(6, GROUND, 6), Blocks.f_152499_);
        // Snow beside the patch stays as it is.
        for (int z = 4; z <= 6; z++) {
            helper.m_177252_(sky(3, GROUND, z), layers(2));
        }
        helper.m_177245_(sky(7, GROUND, 4), Blocks.f_50127_);
        helper.m_177245_(sky(7, GROUND, 5), Blocks.f_152499_);

        player(helper, player -> {
            give(player, SytaLio.SNOW_RAKE.get());
            // The total includes the untouched columns at x = 3 and x = 7, so equality also shows
            // that no snow leaked into them.
            int snow = total(helper);

            use(helper, player, sky(5, GROUND, 5), Direction.UP, false);

            check(helper, total(helper) == snow, "snow went from " + snow + " to " + total(helper));
            for (int x = 4; x <= 6; x++) {
                for (int z = 4; z <= 6; z++) {
                    check(helper, packed(helper, x, z), "not packed at " + x + "," + z
                            + " " + helper.m_177232_(sky(x, GROUND, z)));
                }
            }
            for (int z = 4; z <= 6; z++) {
                // holds compares by identity, so the layers(2) placed at x = 3 are expected to
                // read back as the very state SlopeSnowBlock.of(2, 0, false).
                holds(helper, sky(3, GROUND, z), SlopeSnowBlock.of(2, 0, false));
            }
            holds(helper, sky(7, GROUND, 4), Blocks.f_50127_.m_49966_());
            holds(helper, sky(7, GROUND, 5), Blocks.f_152499_.m_49966_());
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void rakingEvenPackedSnowCostsNothing(GameTestHelper helper) {
        floor(helper);
        for (int x = 0; x < WIDE; x++) {
            for (int z = 0; z < WIDE; z++) {
                // Every column already holds the same packed slope block of 4 eighths, so there is
                // nothing to even out.
                helper.m_177252_(sky(x, GROUND, z), SlopeSnowBlock.of(4, 0, true));
            }
        }
        player(helper, player -> {
            ItemStack rake = give(player, SytaLio.SNOW_RAKE.get());
            var before = everything(helper);

            use(helper, player, sky(5, GROUND, 5), Direction.UP, true);

            // With nothing to change, the crouched use must leave every state in place and the
            // rake unworn. Wear follows a change, not a use.
            check(helper, everything(helper).equals(before), "something changed");
            check(helper, rake.m_41773_() == 0, "damage " + rake.m_41773_());
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void rakingRemovesStripes(GameTestHelper helper) {
        floor(helper);
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                // Packed blocks of 4 eighths that differ from the plain packed state only in
                // GROOMED, which is set to 1.
                helper.m_177252_(sky(x, GROUND, z),
                        SlopeSnowBlock.of(4, 0, true).m_61124_(SlopeSnowBlock.GROOMED, 1));
            }
        }
        player(helper, player -> {
            give(player, SytaLio.SNOW_RAKE.get());
            int snow = total(helper);

            use(helper, player, sky(5, GROUND, 5), Direction.UP, false);

            check(helper, total(helper) == snow, "snow went from " + snow + " to " + total(helper));
            for (int x = 4; x <= 6; x++) {
                for (int z = 4; z <= 6; z++) {
                    // After raking, each block must be exactly of(4, 0, true), and the total is
                    // unchanged.
                    holds(helper, sky(x, GROUND, z), SlopeSnowBlock.of(4, 0, true));
                }
            }
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void rakeLeavesCoveredAndBareSpotsAlone(GameTestHelper helper) {
        bumpy(helper);
        helper.m_177245_(sky(4, GROUND, 5), Blocks.f_50016_);     // a bare spot
        helper.m_177245_(sky(6, GROUND + 1, 5), Blocks.f_50081_); // a torch on the snow
        player(helper, player -> {
            give(player, SytaLio.SNOW_RAKE.get());
            int snow = total(helper);
            use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);
            // Both columns lie inside the patch. (4, 5) must stay bare, and the snow under the
            // torch at (6, 5) must keep its 8 unpacked eighths with the torch still on it.
            holds(helper, sky(4, GROUND, 5), Blocks.f_50016_.m_49966_());
            holds(helper, sky(6, GROUND, 5), SlopeSnowBlock.of(8, 0, false));
            holds(helper, sky(6, GROUND + 1, 5), Blocks.f_50081_.m_49966_());
            // The rest was raked.
            check(helper, packed(helper, 5, 5), "the rest was not raked");
            check(helper, total(helper) == snow, "snow went from " + snow + " to " + total(helper));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void rakeLeavesUnsupportedSnowAlone(GameTestHelper helper) {
        bumpy(helper);
        // A snow block on a different ground block.
        helper.m_177245_(sky(4, GROUND - 1, 4), Blocks.f_50375_);
        helper.m_177245_(sky(4, GROUND, 4), Blocks.f_50127_);
        // A snow block floating over a bare spot.
        helper.m_177245_(sky(6, GROUND, 5), Blocks.f_50016_);
        helper.m_177245_(sky(6, GROUND + 2, 5), Blocks.f_50127_);
        player(helper, player -> {
            give(player, SytaLio.SNOW_RAKE.get());
            int snow = total(helper);
            use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);
            // Both snow blocks must be unchanged, and nothing may be raised onto the one at (4,
            // 4).
            holds(helper, sky(4, GROUND, 4), Blocks.f_50127_.m_49966_());
            holds(helper, sky(4, GROUND + 1, 4), Blocks.f_50016_.m_49966_());
            holds(helper, sky(6, GROUND + 2, 5), Blocks.f_50127_.m_49966_());
            // The rest was raked.
            check(helper, packed(helper, 5, 5), "the rest was not raked");
            check(helper, total(helper) == snow, "snow went from " + snow + " to " + total(helper));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void rakeNeverRaisesSnowIntoACreature(GameTestHelper helper) {
        floor(helper);
        // Two blocks of snow everywhere but two shallow spots.
        for (int x = 0; x < WIDE; x++) {
            for (int z = 0; z < WIDE; z++) {
                // Every column holds 16 eighths except (5, 5) and (6, 5), which hold 4 and form a
                // hollow that raking would otherwise fill.
                snow(helper, x, z, z == 5 && (x == 5 || x == 6) ? 4 : 16);
            }
        }
        // A pig standing in the shallow spots.
        Pig pig = pig(helper, 6.0, GROUND + 0.5, 5.5);
        // The pig stands at x = 6.0, the border of the two shallow columns, so its box overlaps
        // both. The crouched use covers both columns.
        player(helper, player -> {
            give(player, SytaLio.SNOW_RAKE.get());
            int snow = total(helper);
            use(helper, player, sky(5, GROUND, 5), Direction.UP, true);
            // Freedom is read and the pig removed before any check, so the pig is gone whichever
            // way the checks go.
            boolean free = helper.m_177100_().m_45786_(pig);
            pig.m_146870_();
            // Neither shallow column may rise above its 4 eighths while the pig is there.
            check(helper, depth(helper, 5, 5) <= 4 && depth(helper, 6, 5) <= 4,
                    "rose to " + depth(helper, 5, 5) + " and " + depth(helper, 6, 5));
            check(helper, free, "pig left inside snow");
            check(helper, total(helper) == snow, "snow went from " + snow + " to " + total(helper));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void whatHangsOnRakedSnowDropsOff(GameTestHelper helper) {
        floor(helper);
        // Two eighths over a five by five. The centre then gets a full slope block with a
        // Blocks.f_50127_ block on it, 16 eighths standing well above the rest.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                snow(helper, x, z, 2);
            }
        }
        helper.m_177252_(sky(5, GROUND, 5), SlopeSnowBlock.of(8, 0, false));

        // A wall torch hanging on a snow block on top of the bump.
        helper.m_177245_(sky(5, GROUND + 1, 5), Blocks.f_50127_);
        helper.m_177245_(sky(4, GROUND, 5), Blocks.f_50016_);
        BlockPos torch = sky(4, GROUND + 1, 5);
        // Facing WEST puts the torch's support on its east side, the snow block at (5, GROUND + 1,
        // 5). Raking lowers that block, and the torch loses its support.
        helper.m_177252_(torch, Blocks.f_50082_.m_49966_()
                .m_61124_(WallTorchBlock.f_58119_, Direction.WEST));

        player(helper, player -> {
            give(player, SytaLio.SNOW_RAKE.get());
            use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);
            // The bump is lowered and the torch drops as an item.
            check(helper, depth(helper, 5, 5) < 8 + 8, "the block was not lowered");
            holds(helper, torch, Blocks.f_50016_.m_49966_());
            // Exactly one Items.f_42000_ item entity is expected within two blocks of where the
            // torch was.
            var dropped = helper.m_177100_().m_6443_(ItemEntity.class,
                    new AABB(helper.m_177449_(torch)).m_82400_(2.0),
                    item -> item.m_32055_().m_150930_(Items.f_42000_));
            check(helper, dropped.size() == 1, "torches dropped: " + dropped.size());
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void rakingStopsWhereBuildingIsForbidden(GameTestHelper helper) {
        bumpy(helper);
        // Placing is refused in the column at x = 4.
        int forbidden = abs(helper, 4, 0, 0).m_123341_();
        // Absolute x of column 4. The listener compares event positions against it because events
        // carry world positions.
        Consumer<BlockEvent.EntityPlaceEvent> claim = event -> {
            if (event.getPos().m_123341_() == forbidden) {
                event.setCanceled(true);
            }
        };
        // Cancels every multi place event. The test expects such a cancel to undo the rake's whole
        // change, so the patch and the rake's damage stay as they were.
        Consumer<BlockEvent.EntityMultiPlaceEvent> veto = event -> event.setCanceled(true);

        player(helper, player -> {
            ItemStack rake = give(player, SytaLio.SNOW_RAKE.get());
            var before = everything(helper);
            int snow = total(helper);

            // Registered just before the use and unregistered in finally because the bus is
            // shared. A listener left on it would cancel placements in later tests.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                    BlockEvent.EntityMultiPlaceEvent.class, veto);
            try {
                use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(veto);
            }
            check(helper, everything(helper).equals(before), "vetoed change stayed");
            check(helper, rake.m_41773_() == 0, "worn by a vetoed use");

            // Adventure mode may not change blocks.
            player.m_143403_(GameType.ADVENTURE);
            // Adventure mode with no listener must also leave the patch unchanged. Survival is
            // restored before the next use.
            use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);
            check(helper, everything(helper).equals(before), "changed in adventure mode");
            player.m_143403_(GameType.SURVIVAL);

            // With the column claimed it stays as it was, and the rest is raked.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                    BlockEvent.EntityPlaceEvent.class, claim);
            try {
                use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(claim);
            }
            // Column 4 keeps its 8 unraked eighths with nothing pushed above it, while columns 5
            // and 6 are packed. One refused column does not stop the rest.
            for (int z = 4; z <= 6; z++) {
                holds(helper, sky(4, GROUND, z), SlopeSnowBlock.of(8, 0, false));
                holds(helper, sky(4, GROUND + 1, z), Blocks.f_50016_.m_49966_());
                check(helper, packed(helper, 5, z) && packed(helper, 6, z), "the rest was not raked");
            }
            check(helper, total(helper) == snow, "snow went from " + snow + " to " + total(helper));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aTallPileCanBeRakedDown(GameTestHelper helper) {
        floor(helper);
        for (int x = 0; x < WIDE; x++) {
            for (int z = 0; z < WIDE; z++) {
                // 44 eighths at the centre, five full blocks and 4 on top in rows 2 to 7, against
                // 4 eighths everywhere else.
                snow(helper, x, z, x == 5 && z == 5 ? 44 : 4);
            }
        }
        player(helper, player -> {
            give(player, SytaLio.SNOW_RAKE.get());
            int snow = total(helper);
            // Aimed at row GROUND + 5, the pile's top block, which holds 4 of the 44 eighths. The
            // pile must come down to at most 32.
            use(helper, player, sky(5, GROUND + 5, 5), Direction.UP, false);
            check(helper, depth(helper, 5, 5) <= 8 + 8 + 8 + 8, "pile still " + depth(helper, 5, 5));
            check(helper, packed(helper, 4, 4), "the snow around was not raked");
            check(helper, total(helper) == snow, "snow went from " + snow + " to " + total(helper));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aVetoedRakeDropsNothing(GameTestHelper helper) {
        floor(helper);
        // Snow to lower, with a torch hanging on it.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                snow(helper, x, z, 2);
            }
        }
        helper.m_177252_(sky(5, GROUND, 5), SlopeSnowBlock.of(8, 0, false));
        helper.m_177245_(sky(5, GROUND + 1, 5), Blocks.f_50127_);
        helper.m_177245_(sky(4, GROUND, 5), Blocks.f_50016_);
        helper.m_177252_(sky(4, GROUND + 1, 5), Blocks.f_50082_.m_49966_()
                .m_61124_(WallTorchBlock.f_58119_, Direction.WEST));
        Consumer<BlockEvent.EntityMultiPlaceEvent> veto = event -> event.setCanceled(true);

        player(helper, player -> {
            ItemStack rake = give(player, SytaLio.SNOW_RAKE.get());
            var before = everything(helper);

            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                    BlockEvent.EntityMultiPlaceEvent.class, veto);
            try {
                use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(veto);
            }
            check(helper, everything(helper).equals(before), "vetoed change stayed");
            // Nothing was dropped either.
            var dropped = helper.m_177100_().m_45976_(
                    ItemEntity.class, new AABB(helper.m_177449_(sky(4, GROUND + 1, 5))).m_82400_(2.0));
            // Any item entity near the torch counts, not only torches, so nothing at all may drop,
            // even though the torch's support would have been lowered.
            check(helper, dropped.isEmpty(), "dropped " + dropped.size() + " things all the same");
            check(helper, rake.m_41773_() == 0, "worn by a vetoed use");
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void rakingNeverGrowsIntoAForbiddenBlock(GameTestHelper helper) {
        bumpy(helper);
        // Placing is refused in the column at x = 4 from one block above the
        // ground snow upwards.
        BlockPos claimed = abs(helper, 4, GROUND + 1, 0);

        player(helper, player -> {
            give(player, SytaLio.SNOW_RAKE.get());
            int snow = total(helper);
            // Forbidden positions have the claimed column's x and a y at or above the row one
            // above the ground snow; the ground snow of column 4 itself may change. claimed is
            // relative column 4 made absolute, so it compares with event positions.
            Predicate<BlockPos> forbidden = pos -> pos.m_123341_() == claimed.m_123341_()
                    && pos.m_123342_() >= claimed.m_123342_();
            // One listener covers both kinds of event, since the multi place event is a subtype of
            // EntityPlaceEvent and is told apart with instanceof.
            Consumer<BlockEvent.EntityPlaceEvent> claim = event -> {
                boolean refused = event instanceof BlockEvent.EntityMultiPlaceEvent multi
                        // A multi place is refused if any block it replaces is forbidden.
                        ? multi.getReplacedBlockSnapshots().stream()
                                .anyMatch(each -> forbidden.test(each.getPos()))
                        : forbidden.test(event.getPos());
                if (refused) {
                    event.setCanceled(true);
                }
            };

            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                    BlockEvent.EntityPlaceEvent.class, claim);
            try {
                use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(claim);
            }
            check(helper, depth(helper, 5, 5) < 8 + 8 && packed(helper, 6, 5),
                    "the rest was not raked");
            for (int z = 4; z <= 6; z++) {
                // Raking may leave column 4 or lower it, but must never grow it into the forbidden
                // row above.
                holds(helper, sky(4, GROUND + 1, z), Blocks.f_50016_.m_49966_());
            }
            check(helper, total(helper) == snow, "snow went from " + snow + " to " + total(helper));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void creativeRakingDoesNotWear(GameTestHelper helper) {
        bumpy(helper);
        player(helper, player -> {
            // Creative mode is set before the rake is given. The use must still rake but leave
            // damage at 0.
            player.m_143403_(GameType.CREATIVE);
            ItemStack rake = give(player, SytaLio.SNOW_RAKE.get());
            use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);
            check(helper, packed(helper, 5, 5), "not raked");
            check(helper, rake.m_41773_() == 0, "damage " + rake.m_41773_());
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aUsedUpRakeBreaks(GameTestHelper helper) {
        bumpy(helper);
        player(helper, player -> {
            ItemStack rake = give(player, SytaLio.SNOW_RAKE.get());
            // Maximum damage is 1000. At 999, the next use that wears the rake reaches the limit,
            // and the held rake must be gone.
            check(helper, rake.m_41776_() == 1000, "uses " + rake.m_41776_());
            rake.m_41721_(999);

            use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);
            check(helper, player.m_21205_().m_41619_(), "still holding " + player.m_21205_());
        });
        done(helper);
    }

    //--- crafting and repair ------------------------------------------------

    @GameTest(m_177046_ = "empty")
    public static void theRakeCanBeCraftedAndRepaired(GameTestHelper helper) {
        // The recipe sytalio:snow_rake must exist and make the rake.
        crafts(helper, "snow_rake", SytaLio.SNOW_RAKE.get());

        player(helper, player -> {
            ItemStack rake = new ItemStack(SytaLio.SNOW_RAKE.get());
            // Worn to 500 of 1000. Four Items.f_42416_ in the second slot must offer a fully
            // repaired rake in slot 2 at a cost of 2.
            rake.m_41721_(500);
            AnvilMenu anvil = anvil(player, rake, new ItemStack(Items.f_42416_, 4));
            ItemStack repaired = anvil.m_38853_(2).m_7993_();
            check(helper, repaired.m_150930_(SytaLio.SNOW_RAKE.get()) && repaired.m_41773_() == 0,
                    "offered " + repaired + " at " + repaired.m_41773_());
            check(helper, anvil.m_39028_() == 2, "cost " + anvil.m_39028_());
        });
        helper.m_177412_();
    }

    /** Checks that the mod's recipe of that name makes the expected item. */
    private static void crafts(GameTestHelper helper, String recipe, Item expected) {
        // Looks the recipe up by id and takes its result. A missing recipe falls back to
        // ItemStack.f_41583_, so the check reports it with a message rather than throwing on an
        // empty Optional.
        ItemStack made = helper.m_177100_().m_7465_()
                .m_44043_(new ResourceLocation("sytalio", recipe))
                .map(found -> found.m_8043_(helper.m_177100_().m_9598_()))
                .orElse(ItemStack.f_41583_);
        check(helper, made.m_150930_(expected), recipe + " makes " + made);
    }

    /**
     * An anvil menu with id 0 on the player's inventory, the left item in slot 0 and the right in
     * slot 1. Tests read the offer from slot 2.
     */
    private static AnvilMenu anvil(ServerPlayer player, ItemStack left, ItemStack right) {
        AnvilMenu menu = new AnvilMenu(0, player.m_150109_());
        menu.m_38853_(0).m_5852_(left);
        menu.m_38853_(1).m_5852_(right);
        return menu;
    }

    //--- the shovel ---------------------------------------------------------

    private static BlockState layers(int layers) {
        // A Blocks.f_50125_ state with SnowLayerBlock.f_56581_ set to the given count, 1 to 8 in
        // these tests.
        return Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, layers);
    }

    /** Checks that the block at the position is in exactly the expected state. */
    private static void holds(GameTestHelper helper, BlockPos pos, BlockState expected) {
        // Compares by ==, so the found state must be the same instance as the expected one, every
        // property included.
        BlockState found = helper.m_177232_(pos);
        check(helper, found == expected, "at " + pos + " found " + found + ", expected " + expected);
    }

    /**
     * Gives a new shovel and sets its load in eighths before any use.
     */
    private static ItemStack shovel(ServerPlayer player, int load) {
        ItemStack shovel = give(player, SytaLio.SNOW_SHOVEL.get());
        SnowShovelItem.setLoad(shovel, load);
        return shovel;
    }

    /**
     * Whether any message the test player has heard is a translation with exactly this key. Tests
     * that expect a new message clear the list first, so an older one cannot answer.
     */
    private static boolean told(ServerPlayer player, String key) {
        return TestPlayers.heard(player).stream()
                .anyMatch(message -> message.m_214077_() instanceof TranslatableContents text
                        && text.m_237508_().equals(key));
    }

    private static void carries(GameTestHelper helper, ItemStack shovel, int load) {
        check(helper, SnowShovelItem.load(shovel) == load,
                "carrying " + SnowShovelItem.load(shovel) + ", expected " + load);
    }

    @GameTest(m_177046_ = "lift")
    public static void scoopingTakesHalfABlockFromTheTop(GameTestHelper helper) {
        floor(helper);
        // A snow block with thin slope snow on it: digging takes from the top.
        helper.m_177245_(sky(2, GROUND, 2), Blocks.f_50127_);
        // The snow block holds 8 eighths and the slope block 2, 10 in the column.
        helper.m_177252_(sky(2, 3, 2), SlopeSnowBlock.of(2, 0, false));
        // Vanilla layers beside it, another slope block, and packed snow.
        helper.m_177252_(sky(3, GROUND, 2), layers(3));
        helper.m_177252_(sky(6, GROUND, 6), SlopeSnowBlock.of(6, 5, false));
        helper.m_177252_(sky(8, GROUND, 2), SlopeSnowBlock.of(8, 0, true));

        player(helper, player -> {
            ItemStack shovel = shovel(player, 0);

            // One dig takes 4 eighths from the top: the slope block's 2, which removes it, and 2
            // from the block under it. Example: 10 − 4 leaves 6 at GROUND and nothing in row 3.
            dig(helper, player, sky(2, GROUND, 2));
            carries(helper, shovel, 4);
            holds(helper, sky(2, GROUND, 2), SlopeSnowBlock.of(6, 0, false));
            holds(helper, sky(2, 3, 2), Blocks.f_50016_.m_49966_());
            // The layers beside the dug column were not touched and are expected to read as the
            // state of(3, 0, false).
            holds(helper, sky(3, GROUND, 2), SlopeSnowBlock.of(3, 0, false));
            check(helper, shovel.m_41773_() == 1, "damage " + shovel.m_41773_());

            // A dig of 4 from 6 eighths leaves 2, and the second value goes from 5 to 1. The load
            // reaches 8.
            dig(helper, player, sky(6, GROUND, 6));
            carries(helper, shovel, 8);
            holds(helper, sky(6, GROUND, 6), SlopeSnowBlock.of(2, 1, false));

            // Aimed at the ground under the packed block, from which the dig is expected to find
            // the stack. 8 − 4 = 4 stay packed, and the load reaches 12.
            dig(helper, player, sky(8, GROUND - 1, 2));
            carries(helper, shovel, 12);
            holds(helper, sky(8, GROUND, 2), SlopeSnowBlock.of(4, 0, true));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void scoopingNeverLeavesSnowWhereItCannotLie(GameTestHelper helper) {
        floor(helper);
        // Snow blocks on ground snow cannot lie on, and one in the air.
        for (int x = 2; x <= 3; x++) {
            helper.m_177245_(sky(x, GROUND - 1, 2), Blocks.f_50375_);
            helper.m_177245_(sky(x, GROUND, 2), Blocks.f_50127_);
        }
        helper.m_177245_(sky(8, GROUND + 2, 8), Blocks.f_50127_);

        // The same with slope snow on top of the snow block.
        helper.m_177245_(sky(5, GROUND - 1, 5), Blocks.f_50375_);
        helper.m_177245_(sky(5, GROUND, 5), Blocks.f_50127_);
        helper.m_177252_(sky(5, GROUND + 1, 5), SlopeSnowBlock.of(6, 0, false));

        player(helper, player -> {
            ItemStack shovel = shovel(player, 0);
            // The total before digging shows that the refused digs move nothing.
            int all = total(helper);

            // None of these can be scooped.
            dig(helper, player, sky(2, GROUND, 2));
            dig(helper, player, sky(3, GROUND, 2));
            dig(helper, player, sky(8, GROUND + 2, 8));
            carries(helper, shovel, 0);
            check(helper, shovel.m_41773_() == 0, "damage " + shovel.m_41773_());
            check(helper, total(helper) == all, "snow went from " + all + " to " + total(helper));

            // The slope snow on top is scooped away, the snow block under it stays.
            dig(helper, player, sky(5, GROUND, 5));
            dig(helper, player, sky(5, GROUND, 5));
            dig(helper, player, sky(5, GROUND, 5));
            // Three digs at the bottom block: the first takes 4 of the slope block's 6, the second
            // takes the last 2, and the third finds only the snow block, which must stay. 4 + 2 =
            // 6 carried.
            carries(helper, shovel, 6);
            holds(helper, sky(5, GROUND, 5), Blocks.f_50127_.m_49966_());
            holds(helper, sky(5, GROUND + 1, 5), Blocks.f_50016_.m_49966_());
            // The 6 eighths now in the shovel are the 6 gone from the patch.
            check(helper, total(helper) + 6 == all, "snow went from " + all + " to " + (total(helper) + 6));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void theShovelStopsAtTwelveBlocks(GameTestHelper helper) {
        floor(helper);
        snow(helper, 2, 2, 8);

        player(helper, player -> {
            // The load is capped at 96 eighths, twelve blocks of 8. Starting at 94 leaves room for
            // only 2 of the 4 a dig would take.
            ItemStack shovel = shovel(player, 94);

            // Only two more eighths fit, and the stack keeps the rest.
            dig(helper, player, sky(2, GROUND, 2));
            carries(helper, shovel, 96);
            // 8 − 2 = 6 eighths stay in the column.
            check(helper, depth(helper, 2, 2) == 8 - 2, "left " + depth(helper, 2, 2));

            // A full shovel takes nothing, says so, and is not worn.
            TestPlayers.heard(player).clear();
            // The message list was just cleared, so the full message must come from this dig.
            dig(helper, player, sky(2, GROUND, 2));
            carries(helper, shovel, 96);
            check(helper, depth(helper, 2, 2) == 8 - 2, "left " + depth(helper, 2, 2));
            check(helper, told(player, "message.sytalio.shovel.full"),
                    "heard " + TestPlayers.heard(player));
            // Damage is still 1 from the first dig, so a dig with a full shovel costs nothing.
            check(helper, shovel.m_41773_() == 1, "damage " + shovel.m_41773_());
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void puttingDownLaysPackedSnow(GameTestHelper helper) {
        floor(helper);

        player(helper, player -> {
            // Three put-downs of 4 eighths each, aimed at the ground under column (2, 2), take the
            // load from 12 to 8 to 4 to 0.
            ItemStack shovel = shovel(player, 12);

            use(helper, player, sky(2, GROUND - 1, 2), Direction.UP, false);
            carries(helper, shovel, 8);
            // The first put-down lays 4 packed eighths on the ground.
            holds(helper, sky(2, GROUND, 2), SlopeSnowBlock.of(4, 0, true));

            use(helper, player, sky(2, GROUND - 1, 2), Direction.UP, false);
            carries(helper, shovel, 4);
            // Putting down again tops up the same block.
            holds(helper, sky(2, GROUND, 2), SlopeSnowBlock.of(8, 0, true));

            // Row GROUND is now full at 8, so the next 4 eighths go into the row above.
            use(helper, player, sky(2, GROUND - 1, 2), Direction.UP, false);
            carries(helper, shovel, 0);
            holds(helper, sky(2, GROUND + 1, 2), SlopeSnowBlock.of(4, 0, true));

            TestPlayers.heard(player).clear();
            var before = everything(helper);
            // An empty shovel must change nothing, send the empty message and cost nothing. Damage
            // stays at 3 from the three put-downs.
            use(helper, player, sky(2, GROUND - 1, 2), Direction.UP, false);
            check(helper, everything(helper).equals(before), "an empty shovel changed something");
            check(helper, told(player, "message.sytalio.shovel.empty"),
                    "heard " + TestPlayers.heard(player));
            check(helper, shovel.m_41773_() == 3, "damage " + shovel.m_41773_());
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void puttingDownTopsUpTheSnowAimedAt(GameTestHelper helper) {
        floor(helper);
        // Aiming at loose layers tops them up, and the rest goes above.
        helper.m_177252_(sky(2, GROUND, 2), layers(6));
        // Aiming at a snow block puts the snow on top of it.
        helper.m_177245_(sky(6, GROUND, 6), Blocks.f_50127_);
        // Aiming at a replaceable block on grass puts the snow in its place.
        helper.m_177245_(sky(8, GROUND, 2), Blocks.f_50034_);
        helper.m_177245_(sky(8, GROUND - 1, 2), Blocks.f_50440_);

        player(helper, player -> {
            ItemStack shovel = shovel(player, 12);

            // 6 loose eighths plus 4 make 10. Row GROUND fills to 8 and becomes packed, and the
            // other 2 go above.
            use(helper, player, sky(2, GROUND, 2), Direction.UP, false);
            holds(helper, sky(2, GROUND, 2), SlopeSnowBlock.of(8, 0, true));
            holds(helper, sky(2, GROUND + 1, 2), SlopeSnowBlock.of(2, 0, true));

            // The snow block stays a Blocks.f_50127_ block, and 4 packed eighths go on top of it.
            use(helper, player, sky(6, GROUND, 6), Direction.UP, false);
            holds(helper, sky(6, GROUND, 6), Blocks.f_50127_.m_49966_());
            holds(helper, sky(6, GROUND + 1, 6), SlopeSnowBlock.of(4, 0, true));

            // The Blocks.f_50034_ block is replaced by 4 packed eighths.
            use(helper, player, sky(8, GROUND, 2), Direction.UP, false);
            holds(helper, sky(8, GROUND, 2), SlopeSnowBlock.of(4, 0, true));

            // 4 + 4 + 4 = 12, so the shovel ends empty.
            carries(helper, shovel, 0);
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void theShovelNeverMakesOrLosesSnow(GameTestHelper helper) {
        floor(helper);
        // Seed 7 gives the same layout and the same 200 actions on every run, so a failure can be
        // repeated. One Random feeds both the layout and the actions.
        Random random = new Random(7);
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                // layers is 1 to 8. Each column then gets, with equal odds, one of five things: a
                // slope block with a second value from 0 to layers and random packing, loose
                // layers, a Blocks.f_50127_ block, a full block with layers on top, or nothing.
                int layers = 1 + random.nextInt(8);
                switch (random.nextInt(5)) {
                    case 0 -> helper.m_177252_(sky(x, GROUND, z),
                            SlopeSnowBlock.of(layers, random.nextInt(layers + 1), random.nextBoolean()));
                    case 1 -> helper.m_177252_(sky(x, GROUND, z), layers(layers));
                    case 2 -> helper.m_177245_(sky(x, GROUND, z), Blocks.f_50127_);
                    case 3 -> snow(helper, x, z, 8 + layers);
                    default -> { }
                }
            }
        }

        player(helper, player -> {
            ItemStack shovel = shovel(player, 0);
            int all = total(helper);
            int moves = 0;
            for (int i = 0; i < 200; i++) {
                // Random positions in rows GROUND − 1 to GROUND + 1 of the five by five, so aims
                // land on the ground, on the snow and on the space just above it.
                BlockPos at = sky(3 + random.nextInt(5), GROUND - 1 + random.nextInt(3), 3 + random.nextInt(5));
                Direction face = Direction.values()[random.nextInt(6)];
                int load = SnowShovelItem.load(shovel);
                if (random.nextBoolean()) {
                    dig(helper, player, at);
                } else {
                    use(helper, player, at, face, random.nextBoolean());
                }
                // Counts the actions that changed the load. After each action, the patch plus the
                // load must equal the starting total.
                moves += SnowShovelItem.load(shovel) == load ? 0 : 1;
                int now = total(helper) + SnowShovelItem.load(shovel);
                check(helper, now == all, "use " + i + " left " + now + " of " + all);
            }
            // More than 50 of the 200 actions must have moved snow, so a shovel that does nothing
            // cannot pass.
            check(helper, moves > 50, "only " + moves + " uses moved snow");
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void theShovelDoesNothingWhereSnowCannotGo(GameTestHelper helper) {
        floor(helper);
        // The ground under (2, 2) becomes Blocks.f_50375_, stone hangs in row GROUND + 2 at (4,
        // 4), full snow at (6, 6) carries Blocks.f_50081_, and a pig stands on the ground at (8,
        // 8).
        helper.m_177245_(sky(2, GROUND - 1, 2), Blocks.f_50375_);
        helper.m_177245_(sky(4, GROUND + 2, 4), Blocks.f_50069_);
        snow(helper, 6, 6, 8);
        helper.m_177245_(sky(6, GROUND + 1, 6), Blocks.f_50081_);
        Pig pig = pig(helper, 8.5, GROUND, 8.5);

        player(helper, player -> {
            // A load of 8, so every put-down has snow to lay.
            ItemStack shovel = shovel(player, 8);
            var before = everything(helper);

            // Ground snow cannot lie on, and the side of a block up in the air.
            use(helper, player, sky(2, GROUND - 1, 2), Direction.UP, false);
            use(helper, player, sky(4, GROUND + 2, 4), Direction.NORTH, false);
            // Snow with a torch standing on it.
            dig(helper, player, sky(6, GROUND, 6));
            use(helper, player, sky(6, GROUND, 6), Direction.NORTH, false);
            // Ground a pig stands on.
            use(helper, player, sky(8, GROUND - 1, 8), Direction.UP, false);

            // No action may change the patch, the load or the damage.
            check(helper, everything(helper).equals(before), "something changed");
            carries(helper, shovel, 8);
            check(helper, shovel.m_41773_() == 0, "damage " + shovel.m_41773_());
        });
        // The pig stays until every action has been tried, since one of them aims at the ground it
        // stands on.
        pig.m_146870_();
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aWornOutShovelKeepsItsLoad(GameTestHelper helper) {
        floor(helper);
        snow(helper, 2, 2, 8);

        player(helper, player -> {
            ItemStack shovel = shovel(player, 8);
            // Damage one short of the maximum: worn out, but still held.
            int last = shovel.m_41776_() - 1;
            shovel.m_41721_(last);

            dig(helper, player, sky(2, GROUND, 2));
            carries(helper, shovel, 8);
            // The dig is refused. The column keeps its 8 eighths, the load stays 8, and the
            // worn_out message is sent.
            check(helper, depth(helper, 2, 2) == 8, "scooped all the same");
            check(helper, told(player, "message.sytalio.worn_out"),
                    "heard " + TestPlayers.heard(player));

            // What it carries can still be put down, but no more may be taken up.
            use(helper, player, sky(4, GROUND - 1, 4), Direction.UP, false);
            // Putting down still works: 4 eighths go down, the shovel stays in hand and its damage
            // does not move.
            carries(helper, shovel, 4);
            check(helper, player.m_21205_() == shovel && !shovel.m_41619_(), "the shovel is gone");
            check(helper, shovel.m_41773_() == last, "damage " + shovel.m_41773_());
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void theLastUseWearsTheShovelOutWithoutBreakingIt(GameTestHelper helper) {
        floor(helper);
        snow(helper, 2, 2, 8);

        player(helper, player -> {
            ItemStack shovel = shovel(player, 0);
            check(helper, shovel.m_41776_() == 1000, "uses " + shovel.m_41776_());
            // At 998 of 1000, one dig raises damage to 999 and stops there, with the shovel still
            // in hand.
            shovel.m_41721_(998);

            dig(helper, player, sky(2, GROUND, 2));
            check(helper, player.m_21205_() == shovel && !shovel.m_41619_(), "the shovel is gone");
            check(helper, shovel.m_41773_() == 999, "damage " + shovel.m_41773_());
            // The last use still took the snow.
            carries(helper, shovel, 4);
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void theShovelRespectsPermissionAndCreative(GameTestHelper helper) {
        floor(helper);
        snow(helper, 4, 5, 8);
        helper.m_177252_(sky(6, GROUND, 5), layers(6));
        // Absolute x of column 4, which is compared with event positions.
        int forbidden = abs(helper, 4, 0, 0).m_123341_();
        Consumer<BlockEvent.EntityPlaceEvent> claim = event -> {
            if (event.getPos().m_123341_() == forbidden) {
                event.setCanceled(true);
            }
        };
        // Cancels each multi place event it receives.
        Consumer<BlockEvent.EntityMultiPlaceEvent> veto = each -> each.setCanceled(true);

        player(helper, player -> {
            ItemStack shovel = shovel(player, 8);
            var before = everything(helper);

            // Claimed ground: nothing may be taken from it or put onto it.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                    BlockEvent.EntityPlaceEvent.class, claim);
            try {
                // Nothing may be taken there ...
                dig(helper, player, sky(4, GROUND, 5));
                // ... and nothing may be added there.
                use(helper, player, sky(4, GROUND, 5), Direction.UP, false);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(claim);
            }

            // A vetoed put-down changes nothing either.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                    BlockEvent.EntityMultiPlaceEvent.class, veto);
            try {
                // (6, 5) holds loose layers of 6 outside the claimed column, so only the veto can
                // stop this put-down.
                use(helper, player, sky(6, GROUND, 5), Direction.UP, false);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(veto);
            }

            // Adventure mode with no listener must also refuse both the dig and the put-down.
            player.m_143403_(GameType.ADVENTURE);
            dig(helper, player, sky(4, GROUND, 5));
            use(helper, player, sky(4, GROUND, 5), Direction.UP, false);

            check(helper, everything(helper).equals(before), "something changed");
            carries(helper, shovel, 8);
            check(helper, shovel.m_41773_() == 0, "damage " + shovel.m_41773_());

            // In creative mode snow still moves, 4 eighths each way, without wear.
            player.m_143403_(GameType.CREATIVE);
            dig(helper, player, sky(4, GROUND, 5));
            carries(helper, shovel, 12);
            use(helper, player, sky(4, GROUND, 5), Direction.UP, false);
            carries(helper, shovel, 8);
            check(helper, shovel.m_41773_() == 0, "creative wore it " + shovel.m_41773_());
        });
        done(helper);
    }

    //--- repair -------------------------------------------------------------

    @GameTest(m_177046_ = "empty")
    public static void theShovelIsRepairedButNeverMerged(GameTestHelper helper) {
        crafts(helper, "snow_shovel", SytaLio.SNOW_SHOVEL.get());

        player(helper, player -> {
            // Worn to 500 and loaded with 30 eighths. Each anvil below gets its own copy of this
            // stack.
            ItemStack worn = new ItemStack(SytaLio.SNOW_SHOVEL.get());
            worn.m_41721_(500);
            SnowShovelItem.setLoad(worn, 30);

            // Iron repairs it fully, and it keeps its load.
            AnvilMenu anvil = anvil(player, worn.m_41777_(), new ItemStack(Items.f_42416_, 4));
            ItemStack repaired = anvil.m_38853_(2).m_7993_();
            check(helper, repaired.m_150930_(SytaLio.SNOW_SHOVEL.get()) && repaired.m_41773_() == 0,
                    "offered " + repaired + " at " + repaired.m_41773_());
            // The repaired offer must still carry the 30 eighths.
            carries(helper, repaired, 30);

            // Two shovels are not combined on an anvil.
            AnvilMenu two = anvil(player, worn.m_41777_(), worn.m_41777_());
            check(helper, two.m_38853_(2).m_7993_().m_41619_(),
                    "two merged into " + two.m_38853_(2).m_7993_());

            // Renaming alone is offered, but not once a second shovel is added.
            AnvilMenu renamed = new AnvilMenu(0, player.m_150109_());
            // The renaming anvil is assigned to player.f_36096_ for these checks and set to
            // player.f_36095_ afterwards.
            player.f_36096_ = renamed;
            renamed.m_38853_(0).m_5852_(worn.m_41777_());
            // A name alone, with slot 1 empty, must produce an offer. Adding a second shovel must
            // take the offer away.
            renamed.m_39020_("Old faithful");
            check(helper, !renamed.m_38853_(2).m_7993_().m_41619_(), "cannot even rename");
            renamed.m_38853_(1).m_5852_(worn.m_41777_());
            check(helper, renamed.m_38853_(2).m_7993_().m_41619_(),
                    "still offered " + renamed.m_38853_(2).m_7993_());
            player.f_36096_ = player.f_36095_;

            // Nor in a crafting grid.
            var grid = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
                @Override
                public ItemStack m_7648_(Player who, int slot) {
                    return ItemStack.f_41583_;
                }

                @Override
                public boolean m_6875_(Player who) {
                    return false;
                }
            }, 2, 2);
            // Two copies go into a 2 by 2 grid on a stub menu whose two methods return
            // ItemStack.f_41583_ and false.
            grid.m_6836_(0, worn.m_41777_());
            grid.m_6836_(1, worn.m_41777_());
            // A RepairItemRecipe made with the id sytalio:test. Its m_5818_ on the two shovels
            // must return false.
            var combine = new RepairItemRecipe(
                    new ResourceLocation("sytalio", "test"),
                    CraftingBookCategory.MISC);
            check(helper, !combine.m_5818_(grid, helper.m_177100_()), "the crafting grid would merge them");
        });
        helper.m_177412_();
    }

    //--- the bar ------------------------------------------------------------

    @GameTest(m_177046_ = "empty")
    public static void theBarShowsTheLoad(GameTestHelper helper) {
        // A new shovel carries nothing and must show no bar.
        ItemStack shovel = new ItemStack(SytaLio.SNOW_SHOVEL.get());
        check(helper, !shovel.m_150947_(), "bar on an empty shovel");
        // The bar is drawn in pixels: the maximum is the whole thirteen, and the
        // smallest load is still a pixel's worth.
        for (int[] each : new int[][] {{1, 1}, {48, 7}, {96, 13}}) {
            // Load-to-width pairs out of 96 and 13: a load of 1 still gets width 1, 48 (half the
            // load) gets 7 of 13, and 96 fills all 13.
            SnowShovelItem.setLoad(shovel, each[0]);
            check(helper, shovel.m_150947_()
                    && shovel.m_150948_() == each[1], "at " + each[0] + " width " + shovel.m_150948_());
        }
        // The bar colour is checked against one exact value.
        check(helper, shovel.m_150949_() == 0xBFE3FF, "colour " + shovel.m_150949_());
        helper.m_177412_();
    }

    //--- powder snow --------------------------------------------------------

    private static long powderBlocks(GameTestHelper helper) {
        // Counts the snapshot positions holding Blocks.f_152499_.
        return everything(helper).values().stream()
                .filter(state -> state.m_60713_(Blocks.f_152499_)).count();
    }

    @GameTest(m_177046_ = "lift")
    public static void rakingGroomsDeepPowderSnow(GameTestHelper helper) {
        floor(helper);
        // Two blocks of powder snow at the centre, one around it.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                // A five by five of Blocks.f_152499_ at GROUND, plus one more above the centre: 26
                // blocks.
                helper.m_177245_(sky(x, GROUND, z), Blocks.f_152499_);
            }
        }
        helper.m_177245_(sky(5, GROUND + 1, 5), Blocks.f_152499_);

        player(helper, player -> {
            give(player, SytaLio.SNOW_RAKE.get());
            use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);

            // Nothing is lost, and the raked patch is packed.
            int all = 26 * 8;
            // 26 blocks at 8 eighths each, as SnowStacks.eighths counts them, makes 208.
            check(helper, total(helper) == all, "snow went from " + all + " to " + total(helper));
            for (int x = 4; x <= 6; x++) {
                for (int z = 4; z <= 6; z++) {
                    check(helper, packed(helper, x, z),
                            "not packed at " + x + "," + z + " " + helper.m_177232_(sky(x, GROUND, z)));
                }
            }
            check(helper, depth(helper, 5, 5) < 8 + 8, "the bump stayed " + depth(helper, 5, 5));
            // The five by five has 25 columns. The 9 raked ones change, so the 16 columns of the
            // outer ring should be the powder blocks left.
            check(helper, powderBlocks(helper) == 16, "powder left " + powderBlocks(helper));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void toolsLeavePowderSnowSomeoneIsIn(GameTestHelper helper) {
        floor(helper);
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.m_177245_(sky(x, GROUND, z), Blocks.f_152499_);
            }
        }
        // A pig standing in the centre powder block.
        Pig pig = pig(helper, 5.5, GROUND, 5.5);
        player(helper, player -> {
            // Raking beside the pig leaves the powder snow it stands in.
            give(player, SytaLio.SNOW_RAKE.get());
            // Aimed at (4, 4), so the plain three by three covers 3 to 5, the pig's column (5, 5)
            // included, and that column must stay powder.
            use(helper, player, sky(4, GROUND, 4), Direction.UP, false);
            holds(helper, sky(5, GROUND, 5), Blocks.f_152499_.m_49966_());

            // The shovel neither takes from it nor puts onto it.
            ItemStack shovel = shovel(player, 8);
            // The shovel, loaded with 8, may neither dig from the pig's block nor put down onto
            // it, so its load stays 8.
            dig(helper, player, sky(5, GROUND, 5));
            use(helper, player, sky(5, GROUND, 5), Direction.UP, false);
            holds(helper, sky(5, GROUND, 5), Blocks.f_152499_.m_49966_());
            carries(helper, shovel, 8);
        });
        pig.m_146870_();
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void theShovelMovesPowderSnow(GameTestHelper helper) {
        floor(helper);
        helper.m_177245_(sky(2, GROUND, 2), Blocks.f_152499_);
        helper.m_177245_(sky(2, GROUND + 1, 2), Blocks.f_152499_);
        helper.m_177245_(sky(6, GROUND, 6), Blocks.f_152499_);
        player(helper, player -> {
            ItemStack shovel = shovel(player, 0);

            // Digging the top block of it.
            dig(helper, player, sky(2, GROUND + 1, 2));
            carries(helper, shovel, 4);
            // Digging the top of two powder blocks takes 4 eighths: the lower block becomes a
            // Blocks.f_50127_ block and the upper one 4 loose eighths.
            holds(helper, sky(2, GROUND, 2), Blocks.f_50127_.m_49966_());
            holds(helper, sky(2, GROUND + 1, 2), SlopeSnowBlock.of(4, 0, false));

            // And back on again, onto powder snow.
            use(helper, player, sky(6, GROUND, 6), Direction.UP, false);
            // Putting the 4 onto a single powder block turns it into a Blocks.f_50127_ block with
            // 4 packed eighths on top.
            carries(helper, shovel, 0);
            holds(helper, sky(6, GROUND, 6), Blocks.f_50127_.m_49966_());
            holds(helper, sky(6, GROUND + 1, 6), SlopeSnowBlock.of(4, 0, true));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void veryDeepPowderNeverLosesSnow(GameTestHelper helper) {
        floor(helper);
        // A column of powder snow nine blocks tall.
        for (int y = GROUND; y < GROUND + 9; y++) {
            // Nine powder blocks in rows 2 to 10, up to HIGHEST, so the whole column lies within
            // what total counts.
            helper.m_177245_(sky(5, y, 5), Blocks.f_152499_);
        }
        player(helper, player -> {
            int all = total(helper);

            give(player, SytaLio.SNOW_RAKE.get());
            use(helper, player, sky(5, GROUND + 8, 5), Direction.UP, false);
            check(helper, total(helper) == all, "raking took " + all + " to " + total(helper));

            ItemStack shovel = shovel(player, 0);
            // Digging at the top takes 4 eighths, and the patch loses exactly those 4.
            dig(helper, player, sky(5, GROUND + 8, 5));
            carries(helper, shovel, 4);
            check(helper, total(helper) + 4 == all, "digging took " + all + " to " + (total(helper) + 4));
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aVetoedChangeLeavesPowderSnow(GameTestHelper helper) {
        floor(helper);
        // Two rows of powder over a three by three.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.m_177245_(sky(x, GROUND, z), Blocks.f_152499_);
                helper.m_177245_(sky(x, GROUND + 1, z), Blocks.f_152499_);
            }
        }
        Consumer<BlockEvent.EntityMultiPlaceEvent> veto = event -> event.setCanceled(true);
        player(helper, player -> {
            var before = everything(helper);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                    BlockEvent.EntityMultiPlaceEvent.class, veto);
            // Both tools run while the veto is registered, and the listener is unregistered in
            // finally. The shovel must carry nothing afterwards.
            try {
                give(player, SytaLio.SNOW_RAKE.get());
                use(helper, player, sky(5, GROUND + 1, 5), Direction.UP, false);

                ItemStack shovel = shovel(player, 0);
                dig(helper, player, sky(5, GROUND + 1, 5));
                carries(helper, shovel, 0);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(veto);
            }
            check(helper, everything(helper).equals(before), "vetoed change stayed");
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void theShovelNeverBreaksSnow(GameTestHelper helper) {
        floor(helper);
        snow(helper, 5, 5, 8);
        player(helper, player -> {
            shovel(player, 0);
            // Breaking the snow in creative with the shovel in hand leaves it.
            player.m_143403_(GameType.CREATIVE);
            // Breaks the snow at its absolute position through player.f_8941_ in creative mode
            // with the shovel in hand; the column must keep its 8 eighths. Afterwards the item's
            // m_6777_ must return false for that snow and true for the floor block at GROUND − 1.
            player.f_8941_.m_9280_(abs(helper, 5, GROUND, 5));
            check(helper, depth(helper, 5, 5) == 8, "creative broke it");
            // The shovel refuses to break snow.
            check(helper, !player.m_21205_().m_41720_().m_6777_(
                    helper.m_177232_(sky(5, GROUND, 5)), helper.m_177100_(), abs(helper, 5, GROUND, 5), player),
                    "the shovel may break snow");
            // While other blocks may be broken.
            check(helper, player.m_21205_().m_41720_().m_6777_(
                    helper.m_177232_(sky(5, GROUND - 1, 5)), helper.m_177100_(), abs(helper, 5, GROUND - 1, 5), player),
                    "the shovel may not break stone");
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void diggingNeedsTheShovelInReach(GameTestHelper helper) {
        floor(helper);
        snow(helper, 5, 5, 8);
        // Snow in the far corner, to dig at from out of reach.
        snow(helper, 0, 0, 8);
        player(helper, player -> {
            int all = total(helper);

            // From the opposite corner it is out of reach.
            Vec3 far = helper.m_177227_(new Vec3(10.5, SKY + GROUND + 7, 10.5));
            // From (10.5, GROUND + 7, 10.5), the opposite corner and well above, column (0, 0) is
            // out of reach and nothing is carried.
            ItemStack shovel = shovel(player, 0);
            player.m_6027_(far.f_82479_, far.f_82480_, far.f_82481_);
            SnowShovelItem.dig(player, abs(helper, 0, GROUND, 0));
            carries(helper, shovel, 0);

            // A spectator digs nothing, even close by.
            Vec3 near = helper.m_177227_(new Vec3(5.5, SKY + GROUND + 2, 5.5));
            player.m_6027_(near.f_82479_, near.f_82480_, near.f_82481_);
            // In spectator mode, just above (5, 5), the dig must take nothing.
            player.m_143403_(GameType.SPECTATOR);
            SnowShovelItem.dig(player, abs(helper, 5, GROUND, 5));

            // Nor does digging with the rake in hand.
            player.m_143403_(GameType.SURVIVAL);
            // With the rake in hand instead of the shovel, SnowShovelItem.dig must take nothing.
            // The closing total checks both this dig and the spectator's.
            give(player, SytaLio.SNOW_RAKE.get());
            SnowShovelItem.dig(player, abs(helper, 5, GROUND, 5));

            check(helper, total(helper) == all, "snow went from " + all + " to " + total(helper));
        });
        done(helper);
    }
}
