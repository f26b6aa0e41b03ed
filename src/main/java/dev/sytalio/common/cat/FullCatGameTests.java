/*
 * Game tests for the full-size snowcat, run against the "lift" and "empty" structure templates.
 * Each test builds its scene through shared helpers, usually flat ground or a strip of laid snow.
 * It then places or boards a cat positioned by full or board, acts through players handed over by
 * SnowcatGameTests.players, and asserts with SnowcatGameTests.check before calling done. The
 * grooming tests count snow in eighths of a block and compare totals before and after so that no
 * snow is made or lost. The timing test gathers nanosecond totals and worst cases through time,
 * logs them, and fails if the mean blade or move cost per tick is too high.
 */
package dev.sytalio.common.cat;

import com.mojang.logging.LogUtils;

import dev.sytalio.cat.BladeSetting;
import dev.sytalio.cat.CatCab;
import dev.sytalio.cat.CatInput;
import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatSize;
import dev.sytalio.cat.CatState;
import dev.sytalio.cat.Footprint;
import dev.sytalio.common.TestPlayers;
import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.net.cat.CatDrivePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the full snowcat: seats, placing, saving, driving and grooming.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class FullCatGameTests {

    /**
     * Places a full cat at test-relative x 5.5 and height 2, so along z it sits centred on the
     * same column in every test that uses it.
     */
    private static SnowcatEntity full(GameTestHelper helper, double z) {
        return SnowcatGameTests.cat(helper, CatRegistry.FULL.get(), 5.5, 2, z);
    }

    /**
     * Seat indices are handed out in boarding order from 0, and seat 0 is the driver. Each rider's
     * horizontal place must match the seat offset from CatCab.FULL to within 0.01.
     */
    @GameTest(m_177046_ = "lift")
    public static void seatsADriverAndThree(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = full(helper, 10.5);

        // Five players, four seats: the fifth is left standing.
        SnowcatGameTests.players(helper, 5, players -> {
            // The first four players fill seats 0 to 3 in order, so player i must report seat i
            // right after boarding.
            for (int i = 0; i < 4; i++) {
                SnowcatGameTests.check(helper, players.get(i).m_20329_(cat), "player " + i + " could not board");
                SnowcatGameTests.check(helper, cat.seatOf(players.get(i)) == i,
                        i + " sits in " + cat.seatOf(players.get(i)));
            }
            // A player who is refused a seat reports -1 from seatOf.
            SnowcatGameTests.check(helper, !players.get(4).m_20329_(cat), "a fifth boarded");
            SnowcatGameTests.check(helper, cat.seatOf(players.get(4)) == -1, "an onlooker has a seat");
            SnowcatGameTests.check(helper, cat.driver() == players.get(0), "driver " + cat.driver());

            // Runs the cat's per-passenger placement for each rider so their positions are
            // refreshed before they are measured against the seat layout.
            players.subList(0, 4).forEach(cat::m_7332_);
            for (int i = 0; i < 4; i++) {
                CatCab.Seat seat = CatCab.FULL.seats().get(i);
                // The offset is computed at yaw 0, which matches the cat's placement here. Index 0
                // is compared against the x difference and index 1 against the z difference.
                double[] offset = Footprint.offset(0, seat.ahead(), seat.right());
                double dx = players.get(i).m_20185_() - cat.m_20185_() - offset[0];
                double dz = players.get(i).m_20189_() - cat.m_20189_() - offset[1];
                SnowcatGameTests.check(helper, Math.hypot(dx, dz) < 0.01, "seat " + i + " off by " + dx + ", " + dz);
                // And no two of them on top of one another.
                for (int j = 0; j < i; j++) {
                    // Riders must be more than 0.85 apart in full 3D distance, so two seats that
                    // share a horizontal spot would fail here even if both matched their offsets.
                    double apart = players.get(i).m_20182_().m_82554_(players.get(j).m_20182_());
                    SnowcatGameTests.check(helper, apart > 0.85, "riders " + j + " and " + i + " are " + apart + " apart");
                }
            }
        });
        SnowcatGameTests.done(helper);
    }

    /**
     * Seats are fixed slots and not a queue. When a rider leaves, the others keep their indices
     * and the lowest free index goes to the next to board.
     */
    @GameTest(m_177046_ = "lift")
    public static void aFreedSeatIsTheNextOneTaken(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = full(helper, 10.5);
        SnowcatGameTests.players(helper, 5, players -> {
            players.subList(0, 3).forEach(p -> p.m_20329_(cat));
            // The second hops off; the third keeps his seat and the next
            // to board takes the freed one.
            players.get(1).m_8127_();
            // With seat 1 empty, player 2 must still be in seat 2, which shows that leaving does
            // not shift the riders behind down a slot.
            SnowcatGameTests.check(helper, cat.seatOf(players.get(2)) == 2, "moved to " + cat.seatOf(players.get(2)));
            players.get(3).m_20329_(cat);
            SnowcatGameTests.check(helper, cat.seatOf(players.get(3)) == 1, "took " + cat.seatOf(players.get(3)));
            // The driver leaves: the spare fifth steps up to the wheel.
            players.get(0).m_8127_();
            // Once seat 0 is empty the cat has no driver, even though seats 1 and 2 are still
            // occupied.
            SnowcatGameTests.check(helper, cat.driver() == null, "driver " + cat.driver());
            // Seats 0 is the only free slot at this point, so player 4 must take it and become the
            // driver.
            players.get(4).m_20329_(cat);
            SnowcatGameTests.check(helper, cat.seatOf(players.get(4)) == 0 && cat.driver() == players.get(4),
                    "took " + cat.seatOf(players.get(4)));
            SnowcatGameTests.check(helper, cat.seatOf(players.get(2)) == 2 && cat.seatOf(players.get(3)) == 1,
                    "others moved");
        });
        SnowcatGameTests.done(helper);
    }

    /**
     * The dismount point for every one of the four riders is checked against the full cat's
     * rotated footprint and against the ground height.
     */
    @GameTest(m_177046_ = "lift")
    public static void getsDownClearOfAFullCat(GameTestHelper helper) {
        // Every rider gets down outside the cat's footprint, on the ground.
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = full(helper, 10.5);
        SnowcatGameTests.players(helper, 4, players -> {
            players.forEach(player -> player.m_20329_(cat));
            // The floor is the absolute world height of test-relative y 2, the level where the cat
            // was placed, so each dismount point must land within 0.01 of it.
            double floor = helper.m_177227_(new Vec3(0, 2, 0)).f_82480_;
            for (ServerPlayer player : players) {
                Vec3 at = cat.m_7688_(player);
                SnowcatGameTests.check(helper,
                    !Footprint.contains(cat.m_20185_(), cat.m_20189_(), cat.m_146908_(),
                        CatSize.FULL.width(), CatSize.FULL.length(), at.f_82479_, at.f_82481_),
                    "down inside the cat at " + at);
                SnowcatGameTests.check(helper, Math.abs(at.f_82480_ - floor) < 0.01, "down at height " + at.f_82480_);
            }
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void needsItsOwnRoom(GameTestHelper helper) {
        // The walls stand at x 2 and x 7 from z 6 to 16 and y 2 to 5. That leaves a gap four
        // blocks wide, x 3 to 6, around the placement point at x 5.
        SnowcatGameTests.ground(helper);
        // A corridor between two walls: the compact cat fits and the full one
        // does not, so the two can be offered the same spot and answer differently.
        for (int z = 6; z <= 16; z++) {
            for (int y = 2; y <= 5; y++) {
                helper.m_177245_(new BlockPos(2, y, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(7, y, z), Blocks.f_50069_);
            }
        }
        SnowcatGameTests.players(helper, 1, players -> {
            ServerPlayer player = players.get(0);
            // Clears one of the player's ability flags before the placement attempts, so the item
            // is not kept regardless of use. The later checks then see whether the stack was used
            // up.
            player.m_150110_().f_35937_ = false;
            Vec3 between = helper.m_177227_(new Vec3(5, 2, 10.5));

            // SnowcatItem.place without an item stack produces a compact cat here. It is removed
            // at once so that the later count of cats sees only what the full cat item places.
            Optional<SnowcatEntity> compact = SnowcatItem.place(helper.m_177100_(), player, between, 0);
            SnowcatGameTests.check(helper, compact.isPresent(), "no compact cat between the walls");
            compact.get().m_146870_();

            // Using the full cat item there fails, keeps the item and says why.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CatRegistry.FULL_ITEM.get()));
            player.m_7678_(between.f_82479_, between.f_82480_, between.f_82481_, 0, 90);
            // Uses the held full cat item while the player stands in the corridor looking straight
            // down. The refusal must come back as FAIL with no entity spawned and the stack still
            // at one.
            InteractionResult refused = player.m_21205_()
                .m_41682_(helper.m_177100_(), player, InteractionHand.MAIN_HAND).m_19089_();
            SnowcatGameTests.check(helper, refused == InteractionResult.FAIL, "result " + refused);
            SnowcatGameTests.check(helper, SnowcatGameTests.cats(helper).isEmpty(), "placed between the walls");
            SnowcatGameTests.check(helper, player.m_21205_().m_41613_() == 1, "the item was used up");
            // The player must have been sent the translatable message with the key
            // message.sytalio.snowcat.no_room. Any other message, or a plain-text one, does not
            // count.
            SnowcatGameTests.check(helper, TestPlayers.heard(player).stream().anyMatch(said ->
                said.m_214077_() instanceof TranslatableContents text
                && text.m_237508_().equals("message.sytalio.snowcat.no_room")), "not told");

            // And with room it goes, and is a snowcat.
            Vec3 open = helper.m_177227_(new Vec3(5.5, 2, 30.5));
            player.m_7678_(open.f_82479_, open.f_82480_, open.f_82481_, 0, 90);
            player.m_21205_().m_41682_(helper.m_177100_(), player, InteractionHand.MAIN_HAND);
            SnowcatGameTests.check(helper, SnowcatGameTests.cats(helper).size() == 1
                && SnowcatGameTests.cats(helper).get(0).m_6095_() == CatRegistry.FULL.get(),
                "placed " + SnowcatGameTests.cats(helper));
            SnowcatGameTests.check(helper, player.m_21205_().m_41619_(), "still holding " + player.m_21205_());
        });
        SnowcatGameTests.done(helper);
    }

    /**
     * Picking the cat up turns it into an item that carries the bin's snow in its tag, and placing
     * that item again restores both the size and the bin.
     */
    @GameTest(m_177046_ = "lift")
    public static void keepsItsSnowAsAnItem(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = full(helper, 10.5);
        cat.setBin(1024);
        SnowcatGameTests.players(helper, 1, players -> {
            ServerPlayer player = players.get(0);
            // The interaction is made while crouching, then the crouch flag is cleared again. The
            // checks that follow expect the cat removed and one full cat item in the inventory.
            player.m_20260_(true);
            cat.m_6096_(player, InteractionHand.MAIN_HAND);
            player.m_20260_(false);

            SnowcatGameTests.check(helper, cat.m_213877_(), "not picked up");
            SnowcatGameTests.check(helper, player.m_150109_().m_18947_(CatRegistry.FULL_ITEM.get()) == 1,
                "no full cat item");
            SnowcatGameTests.check(helper, player.m_150109_().m_18947_(CatRegistry.COMPACT_ITEM.get()) == 0,
                "a compact item");
            // Finds the first main-inventory stack of the full cat item, falling back to the empty
            // stack so a missing item fails the tag check and does not throw.
            ItemStack item = player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_150930_(CatRegistry.FULL_ITEM.get())).findFirst().orElse(ItemStack.f_41583_);
            // The bin's snow goes with the item.
            SnowcatGameTests.check(helper, item.m_41782_() && item.m_41783_().m_128451_("Bin") == 1024,
                "item " + item.m_41783_());

            // Placing with the picked-up stack at the open spot z 30.5 must give a full-type cat
            // whose bin still reads 1024.
            Optional<SnowcatEntity> again = SnowcatItem.place(
                helper.m_177100_(), player, helper.m_177227_(new Vec3(5.5, 2, 30.5)), 0, item);
            SnowcatGameTests.check(helper, again.isPresent() && again.get().m_6095_() == CatRegistry.FULL.get(),
                "placed " + again);
            SnowcatGameTests.check(helper, again.get().bin() == 1024, "bin " + again.get().bin());
        });
        SnowcatGameTests.done(helper);
    }

    /**
     * The cat is saved to a fresh tag and rebuilt through the entity type factory. If loading
     * fails the result is null, and the instanceof check then fails with that message.
     */
    @GameTest(m_177046_ = "lift")
    public static void staysFullSizeWhenSaved(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = full(helper, 10.5);
        cat.setBin(1024);

        CompoundTag saved = new CompoundTag();
        SnowcatGameTests.check(helper, cat.m_20223_(saved), "not saved");
        Entity loaded = EntityType.m_20642_(saved, helper.m_177100_()).orElse(null);
        // It must load back as a full cat, with its bin.
        SnowcatGameTests.check(helper, loaded instanceof SnowcatEntity again
            && again.size() == CatSize.FULL && again.bin() == 1024, "loaded " + loaded);
        SnowcatGameTests.done(helper);
    }

    /**
     * Looks the recipe up by id and takes its result. A missing recipe yields the empty stack, so
     * the test fails with "makes" and does not throw. It passes directly without the shared done
     * helper.
     */
    @GameTest(m_177046_ = "empty")
    public static void craftsAFullCat(GameTestHelper helper) {
        ItemStack made = helper.m_177100_().m_7465_()
            .m_44043_(new ResourceLocation("sytalio", "full_snowcat"))
            .map(found -> found.m_8043_(helper.m_177100_().m_9598_()))
            .orElse(ItemStack.f_41583_);
        SnowcatGameTests.check(helper, made.m_150930_(CatRegistry.FULL_ITEM.get()), "makes " + made);
        helper.m_177412_();
    }

    /**
     * The pig is moved 3.2 blocks ahead of the cat's centre along +z and its motion is zeroed. Any
     * z velocity above 0.2 after one cat tick must therefore come from the cat.
     */
    @GameTest(m_177046_ = "lift")
    public static void nudgesACreatureAtItsEnd(GameTestHelper helper) {
        // A creature just ahead of the cat's front end gets pushed on.
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = full(helper, 10.5);
        Pig pig = helper.m_177176_(EntityType.f_20510_, new BlockPos(5, 2, 20));
        SnowcatGameTests.players(helper, 1, players -> {
            players.get(0).m_20329_(cat);
            pig.m_6027_(cat.m_20185_(), cat.m_20186_(), cat.m_20189_() + 3.2);
            pig.m_20256_(Vec3.f_82478_);
            cat.m_8119_();
            SnowcatGameTests.check(helper, pig.m_20184_().f_82481_ > 0.2, "pushed " + pig.m_20184_());
        });
        pig.m_146870_();
        SnowcatGameTests.done(helper);
    }

    /**
     * Each tick steps the physics from the previous result and not from the entity, as a client
     * would, and sends that state as a drive packet. Every packet must be accepted, and after 40
     * ticks the cat must be more than 10 blocks further along z, which averages over 0.25 a tick.
     */
    @GameTest(m_177046_ = "lift")
    public static void theServerTakesItsFullSpeed(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = full(helper, 10.5);
        SnowcatGameTests.players(helper, 1, players -> {
            ServerPlayer driver = players.get(0);
            driver.m_20329_(cat);
            CatState state = cat.state();
            double start = cat.m_20189_();
            for (int tick = 0; tick < 40; tick++) {
                state = CatPhysics.step(new CatLand(helper.m_177100_(), cat), cat.size(),
                    state, new CatInput(1, 0));
                SnowcatGameTests.check(helper, CatDriving.accept(driver,
                    new CatDrivePacket(cat.m_19879_(), state.x(), state.y(), state.z(),
                        state.yaw(), 1, false)), "refused tick " + tick + " at " + state);
            }
            SnowcatGameTests.check(helper, cat.m_20189_() - start > 10, "only got " + (cat.m_20189_() - start));
        });
        SnowcatGameTests.done(helper);
    }

    // ---- Grooming --------------------------------------------------------

    private static SnowcatEntity board(GameTestHelper helper, ServerPlayer player, double z, BladeSetting setting) {
        // Delegates to BladeGameTests.board with the full cat type. The player is seated in a cat
        // at the given z with the blade already set.
        return BladeGameTests.board(helper, CatRegistry.FULL.get(), player, z, setting);
    }

    /**
     * Runs the body with a single test player, so the grooming tests need not unpack a list.
     */
    private static void one(GameTestHelper helper,
                            Consumer<ServerPlayer> body) {
        SnowcatGameTests.players(helper, 1, players -> body.accept(players.get(0)));
    }

    /**
     * The strip covers x 0 to 10 and z 2 to 31 at 10 eighths plus ROUGH noise. The mean counts
     * only the five blade lanes x 3 to 7 over 30 rows, which is 150 columns, hence the division by
     * 150.
     */
    @GameTest(m_177046_ = "lift")
    public static void fullBladeClearsItsWholeTrack(GameTestHelper helper) {
        // Across its five lanes the blade leaves the snow level, about as deep
        // on average as it was laid, and pushes it along rather than taking it.
        GroomingGameTests.strip(helper, 0, 10, 2, 31,
            (x, z) -> 10 + GroomingGameTests.ROUGH.applyAsInt(x, z));
        int laid = 0;
        for (int x = 3; x <= 7; x++) {
            for (int z = 2; z <= 31; z++) {
                laid += GroomingGameTests.depth(helper, x, z);
            }
        }
        // Integer division is avoided by dividing by 150.0. A total of 1800 eighths, for example,
        // gives a mean of exactly 12.
        double mean = laid / 150.0;
        one(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.LEVEL);
            BladeGameTests.stand(helper, cat, 5.5, 6, 6.5, 0);
            // Records the snow total before driving, which BladeGameTests.kept later compares
            // against to show the blade moved snow without removing any.
            int snow = BladeGameTests.everySnow(helper, cat);
            BladeGameTests.driveTo(helper, cat, player, 18.5);
            // Behind is the average over the five lanes of each lane's mean depth over rows z 11
            // to 20. Each row adds depth/10 and each lane adds lane/5.
            double behind = 0;
            // Starting at NaN makes the first lane's ridge check pass. Math.abs(lane - NaN) is
            // NaN, NaN > 3 is false, and the negation is true.
            double beside = Double.NaN;
            for (int x = 3; x <= 7; x++) {
                double lane = 0;
                for (int z = 11; z <= 20; z++) {
                    lane += GroomingGameTests.depth(helper, x, z) / 10.0;
                }
                behind += lane / 5;
                // No lane may stand well above or below the one beside it.
                SnowcatGameTests.check(helper, !(Math.abs(lane - beside) > 3),
                    "a ridge along lane " + x + ": " + lane + " beside " + beside);
                beside = lane;
                for (int z = 11; z <= 20; z++) {
                    // Within a lane every one of the ten rows must be within 2 eighths of that
                    // lane's mean. Lanes 4 and 7 deep would pass the ridge check, while one at 2
                    // beside one at 6 would fail it.
                    SnowcatGameTests.check(helper, Math.abs(GroomingGameTests.depth(helper, x, z) - lane) <= 2,
                        "depth " + GroomingGameTests.depth(helper, x, z) + " against "
                            + lane + " along the lane at " + x + "," + z);
                }
            }
            // The groomed depth averaged over all five lanes must be within 2 eighths of the depth
            // laid before the pass.
            SnowcatGameTests.check(helper, Math.abs(behind - mean) <= 2,
                "left " + behind + " deep, started " + mean);
            // Pushing is not taking.
            BladeGameTests.kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void fullBladeLoweredHalfCarriesOn(GameTestHelper helper) {
        // The strip runs to z 43 with the blade lowered half. The only assertion is that the snow
        // total is unchanged after driving to 18.5.
        GroomingGameTests.strip(helper, 0, 10, 2, 43,
            (x, z) -> 10 + GroomingGameTests.ROUGH.applyAsInt(x, z));
        one(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            BladeGameTests.stand(helper, cat, 5.5, 6, 6.5, 0);
            int snow = BladeGameTests.everySnow(helper, cat);

            BladeGameTests.driveTo(helper, cat, player, 18.5);
            BladeGameTests.kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void fullBinTakes128BlocksAndNoMore(GameTestHelper helper) {
        // Every column starts 16 eighths deep. A bin of 128 blocks holds 1024 eighths, so starting
        // at 960 leaves room for exactly 64 eighths, or eight blocks.
        GroomingGameTests.strip(helper, 0, 10, 2, 43, (x, z) -> 16);
        one(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            cat.setBin(960);
            // With loading on, the bin must stop at exactly 1024 after the drive. Anything the bin
            // did not take must still be on the ground for kept to balance.
            cat.setLoading(true);
            int snow = BladeGameTests.everySnow(helper, cat);

            BladeGameTests.driveTo(helper, cat, player, 24);
            SnowcatGameTests.check(helper, cat.bin() == 1024, "bin " + cat.bin());
            BladeGameTests.kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void fullCatTipsAsWideAsItself(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        one(helper, player -> {
            SnowcatEntity cat = board(helper, player, 30.5, BladeSetting.RAISED);
            cat.setBin(320);  // forty blocks
            // With the cat standing still at z 30.5, the tip runs for the given count. It must
            // empty the bin completely and leave all 320 eighths on the ground.
            BladeGameTests.tipStanding(cat, 100);

            SnowcatGameTests.check(helper, cat.bin() == 0, "the bin still holds " + cat.bin());
            SnowcatGameTests.check(helper, GroomingGameTests.total(helper) == 320,
                "on the ground " + GroomingGameTests.total(helper));
            // All of it lands behind the cat, no wider than the cat, and
            // never more than three blocks deep.
            for (int x = 0; x < 11; x++) {
                for (int z = 0; z < 48; z++) {
                    int there = GroomingGameTests.depth(helper, x, z);
                    // Snow is allowed only in x 2 to 8, which is seven columns, and where z + 0.5
                    // - 30.5 <= -3.5, that is z <= 27, at least 3.5 blocks behind the cat's
                    // centre. Every other column must hold nothing.
                    SnowcatGameTests.check(helper, there == 0
                            || (x >= 2 && x <= 8 && z + 0.5 - 30.5 <= -3.5),
                        "snow out of place at " + x + "," + z);
                    // The cap is 24 eighths, which is three blocks.
                    SnowcatGameTests.check(helper, there <= 24,
                        there + " eighths at " + x + "," + z);
                }
            }

            // Tipping while driving leaves snow all along its track.
            player.m_8127_();
            SnowcatGameTests.ground(helper);
            SnowcatEntity driven = board(helper, player, 12.5, BladeSetting.RAISED);
            driven.setBin(640);
            driven.setGroomer(true);
            // Drives forward with tipping on for 60 ticks. Afterward every column in lanes 3 to 7
            // from z 12 to 18 must hold some snow, and the bin plus the ground must still sum to
            // 640.
            BladeGameTests.drive(helper, driven, player, 1, true, 60);
            for (int x = 3; x <= 7; x++) {
                for (int z = 12; z <= 18; z++) {
                    SnowcatGameTests.check(helper, GroomingGameTests.depth(helper, x, z) > 0,
                        "nothing at " + x + "," + z);
                }
            }
            // No snow is made or lost.
            SnowcatGameTests.check(helper, driven.bin() + GroomingGameTests.total(helper) == 640,
                "snow is " + (driven.bin() + GroomingGameTests.total(helper)));
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void fullCatGroomsFiveWide(GameTestHelper helper) {
        GroomingGameTests.strip(helper, 0, 10, 2, 43, GroomingGameTests.ROUGH);
        one(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.RAISED);
            cat.setGroomer(true);

            // The blade is raised, so only the groomer works on the rough strip. Lanes x 3 to 7
            // must reach groomed level 1 over z 8 to 18.
            BladeGameTests.driveTo(helper, cat, player, 30);
            // All five lanes are groomed.
            for (int x = 3; x <= 7; x++) {
                for (int z = 8; z <= 18; z++) {
                    SnowcatGameTests.check(helper, GroomingGameTests.groomed(helper, x, z, 1),
                        "not groomed at " + x + "," + z);
                }
            }
            // And the two lanes beside it are left ungroomed.
            for (int x : new int[]{2, 8}) {
                for (int z = 2; z <= 43; z++) {
                    for (int y = 2; y < 5; y++) {
                        BlockState state = helper.m_177232_(new BlockPos(x, y, z));
                        SnowcatGameTests.check(helper, !state.m_61138_(SlopeSnowBlock.GROOMED)
                                || state.m_61143_(SlopeSnowBlock.GROOMED) == 0,
                            "striped at " + x + "," + z);
                    }
                }
            }
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void fullCatLeavesAParkedCatsSnow(GameTestHelper helper) {
        GroomingGameTests.strip(helper, 0, 10, 2, 43,
            (x, z) -> 10 + GroomingGameTests.ROUGH.applyAsInt(x, z));
        // A parked cat at the edge of the track.
        GroomingGameTests.parked(helper, 9.5, 20);
        // The recorded area is x 8 to 10, z 18 to 21 and heights 2 to 8, taken before the groomer
        // passes, so that every block state can be compared afterward.
        Map<BlockPos, BlockState> under = new HashMap<>();
        for (int x = 8; x <= 10; x++) {
            for (int z = 18; z <= 21; z++) {
                // Every block in and under the parked cat.
                for (int y = 2; y < 9; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    under.put(pos, helper.m_177232_(pos));
                }
            }
        }
        one(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.LEVEL);
            BladeGameTests.stand(helper, cat, 5.5, 6, 6.5, 0);
            cat.setGroomer(true);

            BladeGameTests.driveTo(helper, cat, player, 28);
            // None of the parked cat's blocks change.
            under.forEach((pos, state) -> SnowcatGameTests.check(helper,
                helper.m_177232_(pos) == state,
                "changed at " + pos + " to " + helper.m_177232_(pos)));
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void fullCatStaysQuick(GameTestHelper helper) {
        // Each array holds the total nanoseconds in slot 0 and the single worst tick in slot 1.
        // Ticks counts across both passes, so each mean is per tick over the whole run.
        one(helper, player -> {
            long[] blade = new long[2];
            long[] move = new long[2];
            long[] groom = new long[2];
            int ticks = 0;
            // Two passes, each over freshly laid snow.
            for (int pass = 0; pass < 2; pass++) {
                // Relays the strip on each pass, and the player leaves before boarding a fresh
                // cat, so both passes groom the same freshly laid rough snow.
                GroomingGameTests.strip(helper, 0, 10, 2, 43, GroomingGameTests.ROUGH);
                player.m_8127_();
                SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
                cat.setGroomer(true);
                // A pass ends after 90 ticks or once the cat is 30 along the track, whichever
                // comes first. Falling short of 30 fails the check after the loop.
                for (int tick = 0; tick < 90 && BladeGameTests.along(helper, cat) < 30; tick++) {
                    CatState now = cat.state();
                    // The state is rebuilt with the size's full speed, or zero when jammed, so
                    // each timed step measures the cat at full speed and not during spin-up.
                    double speed = cat.jammed() ? 0 : cat.size().speed();
                    // Each timing keeps the total and the worst tick.
                    long start = System.nanoTime();
                    CatState next = CatPhysics.step(new CatLand(helper.m_177100_(), cat), cat.size(),
                        new CatState(now.x(), now.y(), now.z(), now.yaw(), speed, now.fall()),
                        new CatInput(1, 0));
                    // A move is the physics step plus the server accepting it.
                    boolean taken = CatDriving.accept(player, new CatDrivePacket(cat.m_19879_(),
                        next.x(), next.y(), next.z(), next.yaw(), 1, false));
                    time(move, start);
                    SnowcatGameTests.check(helper, taken, "refused " + next + " from " + now);
                    start = System.nanoTime();
                    CatBlade.work(player, cat);
                    time(blade, start);
                    start = System.nanoTime();
                    cat.groomBehind();
                    time(groom, start);
                    ticks++;
                }
                // Reaching 30 within the 90 ticks shows the passes moved the cat far enough for
                // the timings to cover a full run.
                SnowcatGameTests.check(helper, BladeGameTests.along(helper, cat) >= 30,
                    "stopped at " + BladeGameTests.along(helper, cat));
            }
            // The log line gives each mean and worst time in milliseconds. Groomer time is only
            // logged, while the blade and move means are checked against 10 ms and 15 ms.
            LogUtils.getLogger().info(String.format(
                "full snowcat: %d ticks; move mean %.2f worst %.2f ms; blade mean %.2f worst %.2f ms;"
                    + " groomer mean %.2f worst %.2f ms",
                ticks, move[0] / 1e6 / ticks, move[1] / 1e6, blade[0] / 1e6 / ticks, blade[1] / 1e6,
                groom[0] / 1e6 / ticks, groom[1] / 1e6));
            SnowcatGameTests.check(helper, blade[0] / 1e6 / ticks <= 10, "a blade tick takes " + (blade[0] / 1e6 / ticks) + " ms");
            SnowcatGameTests.check(helper, move[0] / 1e6 / ticks <= 15, "a move takes " + (move[0] / 1e6 / ticks) + " ms");
        });
        SnowcatGameTests.done(helper);
    }

    /**
     * Adds one elapsed interval to the running total and keeps the largest seen. A 2 ms tick
     * followed by a 5 ms tick leaves 7 ms in slot 0 and 5 ms in slot 1.
     */
    private static void time(long[] times, long start) {
        long took = System.nanoTime() - start;
        times[0] += took;
        times[1] = Math.max(times[1], took);
    }
}
