package dev.sytalio.common.cat;

import dev.sytalio.SytaLio;
import dev.sytalio.cat.BladeSetting;
import dev.sytalio.cat.CatControl;
import dev.sytalio.cat.CatInput;
import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatState;
import dev.sytalio.common.SkiData;
import dev.sytalio.common.SkiMovement;
import dev.sytalio.common.TestPlayers;
import dev.sytalio.net.cat.CatControlPacket;
import dev.sytalio.net.cat.CatDrivePacket;
import dev.sytalio.ski.SkiInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The snow cat against the real world: placing, boarding, pickup, driving,
 * the controls, the bin and what stands in its way — and that asking about
 * the land never loads a chunk.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SnowcatGameTests {

    // --- assertions -----------------------------------------------------------

    static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.m_177284_(message);
    }

    // --- the world the cats stand in ------------------------------------------

    /** Flat stone ground with clear air above, and a clean slate: no cats left over from a test before. */
    static void ground(GameTestHelper helper) {
        // Covers 11 by 48 columns: two solid layers at y 0 and 1, cleared up to y 15. Cats placed
        // at y 2 stand on the ground.
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 48; z++) {
                helper.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
                for (int y = 2; y < 16; y++) helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
            }
        }
        // Leftover cats are cleared so counts such as cats().size() == 1 see only this test's
        // cats.
        cats(helper).forEach(Entity::m_146870_);
    }

    static List<SnowcatEntity> cats(GameTestHelper helper) {
        // The box runs from 0 to 11 in x, 0 to 20 in y and 0 to 48 in z, relative to the
        // structure. It takes in everything above the ground.
        Vec3 low = helper.m_177227_(new Vec3(0, 0, 0));
        Vec3 high = helper.m_177227_(new Vec3(11, 20, 48));
        return helper.m_177100_().m_45976_(SnowcatEntity.class, new AABB(low, high));
    }

    static SnowcatEntity cat(GameTestHelper helper, double x, double y, double z) {
        return cat(helper, CatRegistry.COMPACT.get(), x, y, z);
    }

    static SnowcatEntity cat(GameTestHelper helper, EntityType<SnowcatEntity> type,
                             double x, double y, double z) {
        SnowcatEntity cat = new SnowcatEntity(type, helper.m_177100_());
        Vec3 at = helper.m_177227_(new Vec3(x, y, z));
        // Yaw and pitch 0, so every cat here starts facing +z, the way the drive tests go.
        cat.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        helper.m_177100_().m_7967_(cat);
        return cat;
    }

    /**
     * Every player is joined through here, and the finally still dismounts them and lets them go
     * when a check throws. That keeps a failed test from leaving players behind.
     */
    static void players(GameTestHelper helper, int count, Consumer<List<ServerPlayer>> body) {
        List<ServerPlayer> players = new ArrayList<>();
        try {
            for (int i = 0; i < count; i++) {
                ServerPlayer player = TestPlayers.join(helper);
                Vec3 at = helper.m_177227_(new Vec3(1.5, 2, 1.5));
                player.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
                players.add(player);
            }
            body.accept(players);
        } finally {
            // Dismount everyone, and take out those who have not left already.
            players.forEach(player -> {
                player.m_8127_();
                // The guard is needed where the body has already made a player leave, as when
                // logging out is the thing under test.
                if (!player.m_9232_()) TestPlayers.leave(player);
            });
        }
    }

    /** End the test without leaving anything behind for the next. */
    static void done(GameTestHelper helper) {
        cats(helper).forEach(Entity::m_146870_);
        helper.m_177412_();
    }

    /**
     * Only translatable messages can match. The key is the prefix plus the reason, so "not_yours"
     * matches "message.sytalio.snowcat.not_yours".
     */
    private static boolean told(ServerPlayer player, String reason) {
        return TestPlayers.heard(player).stream().anyMatch(said ->
                said.m_214077_() instanceof TranslatableContents text
                        && text.m_237508_().equals("message.sytalio.snowcat." + reason));
    }

    /** How many compact cat items the player holds. */
    private static int carried(ServerPlayer player) {
        return player.m_150109_().m_18947_(CatRegistry.COMPACT_ITEM.get());
    }

    private static void sneakUse(SnowcatEntity cat, ServerPlayer player) {
        // Sneaking is switched on only for this one interaction and off again straight after, so
        // later boardings are not taken as sneak-clicks.
        player.m_20260_(true);
        cat.m_6096_(player, InteractionHand.MAIN_HAND);
        player.m_20260_(false);
    }

    // --- lifting ----------------------------------------------------------------

    /** A cat is placed where there is room, and belongs to whoever placed it. */
    @GameTest(m_177046_ = "lift")
    public static void placesACatWhereThereIsRoom(GameTestHelper helper) {
        ground(helper);

        players(helper, 1, players -> {
            Vec3 at = helper.m_177227_(new Vec3(5.5, 2, 10.5));
            Optional<SnowcatEntity> placed =
                    SnowcatItem.place(helper.m_177100_(), players.get(0), at, 0);

            check(helper, placed.isPresent(), "not placed");
            SnowcatEntity cat = placed.get();
            // At the spot it was placed at.
            check(helper, cat.m_20182_().m_82554_(at) < 0.01, "placed at " + cat.m_20182_());
            check(helper, players.get(0).m_20148_().equals(cat.owner()), "owner "
                    + cat.owner());
            check(helper, cats(helper).size() == 1, "cats " + cats(helper).size());
        });
        done(helper);
    }

    /** No cat is placed into a wall, into water, or into another cat. */
    @GameTest(m_177046_ = "lift")
    public static void refusesPlacingWithoutRoom(GameTestHelper helper) {
        ground(helper);
        // A wall, two blocks high, across the spot.
        for (int x = 3; x <= 7; x++) {
            helper.m_177245_(new BlockPos(x, 2, 11), Blocks.f_50069_);
            helper.m_177245_(new BlockPos(x, 3, 11), Blocks.f_50069_);
        }
        // And a patch of water in the ground.
        for (int x = 2; x <= 8; x++) {
            for (int z = 22; z <= 28; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_49990_);
            }
        }
        cat(helper, 5.5, 2, 40.5);

        players(helper, 1, players -> {
            // At 10.5 the cat would overlap the wall at z 11. 25.5 lies in the middle of the water
            // from z 22 to 28. 38.5 is two blocks short of the cat at 40.5.
            for (double z : new double[] {10.5 /* the wall */, 25.5 /* the water */,
                    38.5 /* next to the other cat */}) {
                Optional<SnowcatEntity> placed = SnowcatItem.place(helper.m_177100_(), players.get(0),
                        helper.m_177227_(new Vec3(5.5, 2, z)), 0);
                check(helper, placed.isEmpty(), "placed at z " + z);
            }
            // Only the cat set up beforehand remains, so a refused placement spawns nothing.
            check(helper, cats(helper).size() == 1, "cats " + cats(helper).size());
        });

        done(helper);
    }

    // --- seating -----------------------------------------------------------------

    /** The cab seats two, the driver drives, nobody else rides. */
    @GameTest(m_177046_ = "lift")
    public static void driverThenPassengerAndNoMore(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);
        Pig pig = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 2, 20));

        players(helper, 3, players -> {
            check(helper, players.get(0).m_20329_(cat), "first could not board");
            check(helper, players.get(1).m_20329_(cat), "second could not board");
            check(helper, !players.get(2).m_20329_(cat), "a third boarded");
            check(helper, !pig.m_20329_(cat), "a pig boarded");

            check(helper, cat.isDriver(players.get(0)), "first is not driver");
            check(helper, !cat.isDriver(players.get(1)), "second drives");
            check(helper, cat.driver() == players.get(0), "driver " + cat.driver());

            // The two seats sit side by side, one either side of the middle.
            players.subList(0, 2).forEach(cat::m_7332_);
            // With the cat at yaw 0, the driver sits 0.6 to +x of its middle and the passenger 0.6
            // to -x. For a cat at x 5.5 that puts them at 6.1 and 4.9.
            double driver = cat.m_20185_() - players.get(0).m_20185_();
            double passenger = cat.m_20185_() - players.get(1).m_20185_();
            check(helper, Math.abs(driver + 0.6) < 0.01 && Math.abs(passenger - 0.6) < 0.01,
                    "seats " + driver + " and " + passenger);
        });
        pig.m_146870_();
        done(helper);
    }

    /** The driver getting out must not promote a passenger to driver. */
    @GameTest(m_177046_ = "lift")
    public static void aPassengerDoesNotBecomeTheDriver(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 3, players -> {
            players.get(0).m_20329_(cat);
            players.get(1).m_20329_(cat);
            // The driver gets out first while the passenger stays aboard. This is the case where
            // promotion would happen.
            players.get(0).m_8127_();

            check(helper, cat.driver() == null, "driver " + cat.driver());
            check(helper, players.get(1).m_20202_() == cat && !cat.isDriver(players.get(1)),
                    "the passenger drives");

            // A NEW boarder, with the passenger still aboard, can drive.
            check(helper, players.get(2).m_20329_(cat), "could not board");
            check(helper, cat.isDriver(players.get(2)), "newcomer is not driver");
        });

        done(helper);
    }

    // --- pickup --------------------------------------------------------------------

    /** Own cats only: one player's cat is not another's to take. */
    @GameTest(m_177046_ = "lift")
    public static void onlyTheOwnerOrAnOperatorPicksUp(GameTestHelper helper) {
        ground(helper);

        players(helper, 2, players -> {
            ServerPlayer owner = players.get(0);
            ServerPlayer stranger = players.get(1);
            SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);
            cat.setOwner(owner.m_20148_());

            // Not the owner's: left where it is, and the stranger is told why.
            sneakUse(cat, stranger);
            check(helper, !cat.m_213877_() && carried(stranger) == 0, "a stranger took it");
            check(helper, told(stranger, "not_yours"), "stranger not told");

            // Not while someone is aboard, and the owner is told so.
            stranger.m_20329_(cat);
            sneakUse(cat, owner);
            check(helper, !cat.m_213877_(), "picked up with someone aboard");
            check(helper, told(owner, "occupied"), "owner not told");
            stranger.m_8127_();

            // Now it is free, and the owner takes it.
            sneakUse(cat, owner);
            check(helper, cat.m_213877_() && carried(owner) == 1, "owner did not get it");

            // An operator takes anyone's cat.
            SnowcatEntity second = cat(helper, 5.5, 2, 20.5);
            second.setOwner(owner.m_20148_());
            // This player is joined apart from players(), so it must leave here itself.
            ServerPlayer operator = TestPlayers.join(helper, UUID.randomUUID(), 2);
            sneakUse(second, operator);
            check(helper, second.m_213877_() && carried(operator) == 1, "operator did not get it");
            TestPlayers.leave(operator);

            // And a cat with no owner at all can be had by whoever finds it.
            SnowcatEntity ownerless = cat(helper, 5.5, 2, 30.5);
            sneakUse(ownerless, stranger);
            check(helper, ownerless.m_213877_() && carried(stranger) == 1, "ownerless cat stayed");
        });
        done(helper);
    }

    /** Explosions, fire and mobs do not hurt the cat. */
    @GameTest(m_177046_ = "lift")
    public static void blastsAndFireCannotHurtACat(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);
        DamageSources sources = helper.m_177100_().m_269111_();

        // An explosion, fire, and a mob's attack: all shrugged off.
        check(helper, !cat.m_6469_(sources.m_269036_(null, null), 100), "blown up");
        check(helper, !cat.m_6469_(sources.m_269549_(), 100), "burnt");
        check(helper, !cat.m_6469_(sources.m_269333_(
                helper.m_177321_(EntityType.f_20501_, 8, 2, 10)), 100), "mauled");
        check(helper, !cat.m_213877_(), "gone");

        done(helper);
    }

    /** Left-clicking picks the cat up exactly as sneak-right-clicking does. */
    @GameTest(m_177046_ = "lift")
    public static void aPunchPicksTheCatUpAsASneakClickDoes(GameTestHelper helper) {
        ground(helper);

        players(helper, 2, players -> {
            ServerPlayer owner = players.get(0);
            ServerPlayer stranger = players.get(1);
            DamageSources sources = helper.m_177100_().m_269111_();
            SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);
            cat.setOwner(owner.m_20148_());

            // Not yours: the punch does nothing, and says so.
            check(helper, !cat.m_6469_(sources.m_269075_(stranger), 1) && !cat.m_213877_()
                    && carried(stranger) == 0, "a stranger broke it");
            check(helper, told(stranger, "not_yours"), "stranger not told");

            // Someone aboard: not picked up, and the owner is told so.
            stranger.m_20329_(cat);
            cat.m_6469_(sources.m_269075_(owner), 1);
            check(helper, !cat.m_213877_() && told(owner, "occupied"), "broken with someone aboard");
            stranger.m_8127_();

            // Now it is free, and the owner's punch picks it up.
            check(helper, cat.m_6469_(sources.m_269075_(owner), 1), "the punch was ignored");
            check(helper, cat.m_213877_() && carried(owner) == 1, "owner did not get it");
        });
        done(helper);
    }

    /** Creative removes the cat outright, with no item. */
    @GameTest(m_177046_ = "lift")
    public static void aCreativePunchRemovesTheCatWithoutAnItem(GameTestHelper helper) {
        ground(helper);

        players(helper, 1, players -> {
            ServerPlayer player = players.get(0);
            player.m_143403_(GameType.CREATIVE);
            SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

            cat.m_6469_(helper.m_177100_().m_269111_().m_269075_(player), 1);

            check(helper, cat.m_213877_() && carried(player) == 0,
                    "removed " + cat.m_213877_() + ", items " + carried(player));
            // Put back to survival before the player leaves.
            player.m_143403_(GameType.SURVIVAL);
        });
        done(helper);
    }

    /** Falling out of the world is the one hurt of which a cat has had enough. */
    @GameTest(m_177046_ = "lift")
    public static void aCatThatFallsOutOfTheWorldIsGone(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        // Only 4 points of this kind of hurt are enough, where 100 of any other is not. It is the
        // kind of hurt that counts, not the amount.
        cat.m_6469_(helper.m_177100_().m_269111_().m_269341_(), 4);

        check(helper, cat.m_213877_(), "still there");
        done(helper);
    }

    /** A cat left in the air settles straight down onto the ground. */
    @GameTest(m_177046_ = "lift")
    public static void aParkedCatComesToRestOnTheGround(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 6, 10.5);
        Vec3 start = cat.m_20182_();

        helper.m_177306_(60, () -> {
            // The ground's top is relative y 2, here turned into the level's own height. The cat
            // dropped from 6 has four blocks to fall within the 60 ticks.
            double ground = helper.m_177227_(new Vec3(0, 2, 0)).f_82480_;
            check(helper, Math.abs(cat.m_20186_() - ground) < 0.01,
                    "at " + cat.m_20186_() + ", ground " + ground);
            // Where it is dropped is where it sits.
            check(helper, cat.m_20185_() == start.f_82479_ && cat.m_20189_() == start.f_82481_,
                    "moved sideways to " + cat.m_20182_());
            done(helper);
        });
    }

    // --- carrying a cat with you ------------------------------------------------------

    /** A driver logging out leaves the cat behind, empty. */
    @GameTest(m_177046_ = "lift")
    public static void loggingOutLeavesTheCat(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 1, players -> {
            players.get(0).m_20329_(cat);
            TestPlayers.leave(players.get(0));

            check(helper, !cat.m_213877_(), "the cat left with the driver");
            check(helper, cat.m_20197_().isEmpty() && cat.driver() == null, "still aboard");
        });
        done(helper);
    }

    /** The owner is saved and loaded with the cat. */
    @GameTest(m_177046_ = "lift")
    public static void keepsItsOwnerWhenSaved(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);
        cat.setOwner(UUID.randomUUID());
        // The copy is loaded into a fresh entity that is never added to the level. Only the saved
        // tag carries the owner across.
        CompoundTag saved = cat.m_20240_(new CompoundTag());

        SnowcatEntity loaded = new SnowcatEntity(CatRegistry.COMPACT.get(), helper.m_177100_());
        loaded.m_20258_(saved);

        check(helper, cat.owner().equals(loaded.owner()), "owner " + loaded.owner());
        check(helper, cat.m_142391_(), "not saved at all");
        done(helper);
    }

    /** Skiing stops in the cab and carries on after the ride. */
    @GameTest(m_177046_ = "lift")
    public static void skiingCarriesOnAfterTheRide(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 1, players -> {
            ServerPlayer player = players.get(0);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKIS.get()));
            SkiData.clipOn(player, player.m_21205_());
            check(helper, SkiData.isSkiing(player), "not skiing to begin with");

            player.m_20329_(cat);
            check(helper, !SkiData.isSkiing(player), "skiing in the cab");

            player.m_8127_();
            check(helper, SkiData.isSkiing(player), "not skiing afterwards");
        });
        done(helper);
    }

    /** Each rider's previous position moves along with the cat, so their view glides with it. */
    @GameTest(m_177046_ = "lift")
    public static void aRidersViewGlidesAlongWithTheCat(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 2, players -> {
            players.forEach(rider -> rider.m_20329_(cat));
            players.forEach(cat::m_7332_);

            for (int tick = 0; tick < 3; tick++) {
                // The order is what makes this test work: the cat's previous position is taken
                // before it moves, and each rider's before they are seated again. After a 0.35
                // step along z, the rider's z minus their previous z is then exactly 0.35. Seated
                // first and recorded after, the difference would read 0.
                cat.m_146867_();               // the cat's previous position
                cat.moveCat(cat.m_20185_(), cat.m_20186_(), cat.m_20189_() + 0.35, cat.m_146908_());
                for (ServerPlayer rider : players) {
                    rider.m_146867_();
                    cat.m_7332_(rider);        // seat the rider again where the cat now is
                    double glided = rider.m_20189_() - rider.f_19856_;
                    check(helper, Math.abs(glided - 0.35) < 1.0E-6,
                            "a rider's view glided " + glided);
                }
            }
        });
        done(helper);
    }

    // --- driving ---------------------------------------------------------------------

    private static CatDrivePacket move(SnowcatEntity cat, double dx, double dy, double dz) {
        // Coordinates are absolute. A drive intent of 0 and false for tipping mean a plain move
        // that says nothing about the drive.
        return new CatDrivePacket(cat.m_19879_(), cat.m_20185_() + dx, cat.m_20186_() + dy,
                cat.m_20189_() + dz, cat.m_146908_(), 0, false);
    }

    /** Driving moves the cat, and the cat carries its riders. */
    @GameTest(m_177046_ = "lift")
    public static void theDriverMovesTheCat(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 1, players -> {
            ServerPlayer driver = players.get(0);
            driver.m_20329_(cat);
            cat.m_7332_(driver);
            double catZ = cat.m_20189_();
            double driverZ = driver.m_20189_();

            check(helper, CatDriving.accept(driver, move(cat, 0, 0, 0.35)), "refused");
            check(helper, Math.abs(cat.m_20189_() - catZ - 0.35) < 1.0E-6,
                    "cat at " + cat.m_20182_());

            // The driver is seated again so their position follows the cat's new one before it is
            // compared.
            cat.m_7332_(driver);
            check(helper, Math.abs(driver.m_20189_() - driverZ - 0.35) < 1.0E-6,
                    "driver at " + driver.m_20182_());
        });
        done(helper);
    }

    /** A cat does not jump: a move far bigger than one step is refused. */
    @GameTest(m_177046_ = "lift")
    public static void refusesAJump(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 1, players -> {
            players.get(0).m_20329_(cat);
            Vec3 start = cat.m_20182_();

            // Twenty blocks in a single move.
            check(helper, !CatDriving.accept(players.get(0), move(cat, 0, 0, 20)),
                    "jumped");
            check(helper, cat.m_20182_().equals(start), "moved to " + cat.m_20182_());

            // And a refusal is not a lockout.
            check(helper, CatDriving.accept(players.get(0), move(cat, 0, 0, 0.35)),
                    "stuck afterwards");
        });
        done(helper);
    }

    /** Nor does it go through a wall that is in the way. */
    @GameTest(m_177046_ = "lift")
    public static void refusesDrivingThroughAWall(GameTestHelper helper) {
        ground(helper);
        // A wall, two blocks high, across the whole ground.
        for (int x = 0; x < 11; x++) {
            // The wall is at z 14 and the cat at 10.5, so seven blocks ahead ends at 17.5, behind
            // the wall.
            helper.m_177245_(new BlockPos(x, 2, 14), Blocks.f_50069_);
            helper.m_177245_(new BlockPos(x, 3, 14), Blocks.f_50069_);
        }
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        // The check waits a while for the cat to settle.
        helper.m_177306_(40, () -> { players(helper, 1, players -> {
            players.get(0).m_20329_(cat);
            Vec3 start = cat.m_20182_();

            // Seven blocks ahead is past the wall.
            check(helper, !CatDriving.accept(players.get(0), move(cat, 0, 0, 7)),
                    "through the wall");
            check(helper, cat.m_20182_().equals(start), "moved to " + cat.m_20182_());
            check(helper, CatDriving.accept(players.get(0), move(cat, 0, 0, 0.35)),
                    "cannot move at all");
        });
        done(helper);
        });
    }

    /** A passenger does not drive, and nor does anybody standing by. */
    @GameTest(m_177046_ = "lift")
    public static void onlyTheDriverDrives(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 3, players -> {
            ServerPlayer driver = players.get(0);
            driver.m_20329_(cat);
            players.get(1).m_20329_(cat);   // a passenger
            Vec3 start = cat.m_20182_();

            // Neither the passenger nor the bystander.
            check(helper, !CatDriving.accept(players.get(1), move(cat, 0, 0, 0.3)), "passenger drove");
            check(helper, !CatDriving.accept(players.get(2), move(cat, 0, 0, 0.3)), "bystander drove");

            // And of the driver's own packets, only a proper one is a move: a packet
            // naming another cat, or carrying a non-finite number, is refused whole.
            CatDrivePacket good = move(cat, 0, 0, 0.3);
            // A cat id 1000 past the real one names some other entity. Each of the other packets
            // spoils exactly one coordinate or the yaw with NaN or an infinity.
            for (CatDrivePacket bad : new CatDrivePacket[] {
                    new CatDrivePacket(good.cat() + 1000, good.x(), good.y(), good.z(), good.yaw(), 0, false),
                    new CatDrivePacket(good.cat(), Double.NaN, good.y(), good.z(), good.yaw(), 0, false),
                    new CatDrivePacket(good.cat(), good.x(), Double.POSITIVE_INFINITY, good.z(), good.yaw(), 0, false),
                    new CatDrivePacket(good.cat(), good.x(), good.y(), Double.NaN, good.yaw(), 0, false),
                    new CatDrivePacket(good.cat(), good.x(), good.y(), good.z(), Float.NaN, 0, false),
                    new CatDrivePacket(good.cat(), good.x(), good.y(), good.z(), Float.NEGATIVE_INFINITY, 0, false),
            }) {
                check(helper, !CatDriving.accept(driver, bad), "accepted " + bad);
            }
            // The position must be exactly unchanged after all the bad packets, so none of them
            // was applied even in part.
            check(helper, cat.m_20182_().equals(start), "moved to " + cat.m_20182_());

            check(helper, CatDriving.accept(driver, good), "the driver cannot");
        });
        done(helper);
    }

    /** A cat pushes creatures in its way aside, without hurting them. */
    @GameTest(m_177046_ = "lift")
    public static void pushesCreaturesAsideWithoutHurtingThem(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);
        Pig pig = helper.m_177176_(EntityType.f_20510_, new BlockPos(5, 2, 12));
        // The driver is joined by hand because the moves run on later ticks, after players() would
        // already have sent everyone off. They leave in the last task.
        ServerPlayer driver = TestPlayers.join(helper);
        driver.m_20329_(cat);
        double start = cat.m_20189_();

        // A small step ahead every tick, straight at the pig.
        for (int tick = 1; tick <= 20; tick++) {
            helper.m_177306_(tick, () -> CatDriving.accept(driver, move(cat, 0, 0, 0.12)));
        }
        // Scheduled after them, so the counts are taken once the last step has landed.
        helper.m_177306_(30, () -> {
            // Taken before the pig is removed.
            boolean inside = pig.m_20191_().m_82381_(cat.m_20191_());
            float health = pig.m_21223_();
            pig.m_146870_();
            driver.m_8127_();
            TestPlayers.leave(driver);

            // It went most of the way, and the pig was pushed aside unhurt.
            check(helper, cat.m_20189_() - start > 2.3,
                    "the cat only got " + (cat.m_20189_() - start));
            check(helper, !inside, "the pig is inside the cat");
            check(helper, health == pig.m_21233_(), "the pig was hurt: " + health);
            done(helper);
        });
    }

    /** Skiing into a cat stops the skier at it, without a crash. */
    @GameTest(m_177046_ = "lift")
    public static void skiingIntoACatIsNotACrash(GameTestHelper helper) {
        ground(helper);
        // A strip of snow to ski on.
        for (int x = 3; x <= 7; x++) {
            for (int z = 0; z < 20; z++) helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50127_);
        }
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 1, players -> {
            ServerPlayer player = players.get(0);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKIS.get()));
            SkiData.clipOn(player, player.m_21205_());

            // Straight at the back of the cat: no crash, and the skier stops at it
            // instead of passing through it.
            check(helper, skiForward(helper, player) == 0, "crashed into the cat");
            // The skier must stop no more than 0.01 past the cat's back face and within half a
            // block short of it.
            double front = cat.m_20191_().f_82290_;
            check(helper, player.m_20191_().f_82293_ <= front + 0.01
                            && player.m_20191_().f_82293_ > front - 0.5,
                    "did not stop at the cat: " + player.m_20191_().f_82293_ + " of " + front);

            // And with a wall in the cat's place, the same slide is a crash.
            cat.m_146870_();
            for (int x = 3; x <= 7; x++) {
                // The wall goes at z 9, between the skier's start at 6.5 and where the cat stood.
                helper.m_177245_(new BlockPos(x, 2, 9), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x, 3, 9), Blocks.f_50069_);
            }
            check(helper, skiForward(helper, player) > 0, "no crash into a wall");
        });
        done(helper);
    }

    /** Slides one skier forward for a few ticks and reports the longest crash, in ticks. */
    private static int skiForward(GameTestHelper helper, ServerPlayer player) {
        Vec3 at = helper.m_177227_(new Vec3(5.5, 2, 6.5));
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        player.m_6853_(true);
        // A speed of 1.2 along z per tick. Over six ticks that is up to 7.2 blocks from z 6.5,
        // well past both the cat at 10.5 and the wall at z 9.
        player.m_20334_(0, -0.0784, 1.2);   // on the ground and already moving ahead
        SkiMovement.Motion motion = SkiMovement.Motion.start(0);
        int down = 0;
        for (int tick = 0; tick < 6; tick++) {
            motion = SkiMovement.tick(player, motion, new SkiInput(0, 0, false, false));
            // Keeps the longest crash seen, so a crash shows even if it has worn off by the sixth
            // tick.
            down = Math.max(down, motion.crashTicks());
        }
        return down;
    }

    /** The seat takes the cab's attitude, so on a slope the rider still sits in the cab. */
    @GameTest(m_177046_ = "lift")
    public static void ridersLeanWithTheCab(GameTestHelper helper) {
        ground(helper);
        // A ramp of snow layers, rising a quarter block with each block ahead.
        for (int x = 0; x < 11; x++) {
            for (int z = 4; z < 20; z++) {
                int y = 2;
                // Each column holds 2 * (z - 3) eighths of snow, stacked eight to a block. At z =
                // 4 that is 2 eighths, a quarter block. At z = 8 it is 10 eighths: a full block at
                // y 2 and two layers at y 3. At z = 19 it is 32 eighths, four full blocks. That
                // gives a steady rise of a quarter block per block ahead.
                for (int left = 2 * (z - 3); left > 0; left -= 8) {
                    helper.m_177252_(new BlockPos(x, y, z),
                            Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, Math.min(8, left)));
                    y++;
                }
            }
        }
        // Dropped from y 6 onto the ramp at z 11.5. After 40 ticks it should rest on the slope,
        // whose rise of a quarter per block is well over 0.15.
        SnowcatEntity cat = cat(helper, 5.5, 6, 11.5);
        helper.m_177306_(40, () -> {
            double pitch = cat.pitch(1.0f);
            check(helper, pitch > 0.15, "not on a slope: " + pitch);
            check(helper, Math.abs(cat.roll(1.0f)) < 0.01, "leaning aside: " + cat.roll(1.0f));

            players(helper, 1, players -> {
                ServerPlayer rider = players.get(0);
                rider.m_20329_(cat);
                cat.m_7332_(rider);

                // However far the chassis tilts, the rider is in the cab: a fixed
                // cab-local seat, rotated with the cat. Measured in the cab's own
                // frame — ahead along the slope, up square to it.
                Vec3 body = rider.m_20182_().m_82520_(0, cat.cab().bodyUp() - cat.cab().up() - rider.m_6049_(), 0)
                        .m_82546_(cat.m_20182_());
                // Rotates the rider's offset into the cab's frame. Ahead is along (0, pitch, 1)
                // and up is along (0, 1, -pitch), both divided by sqrt(1 + pitch²). On a quarter
                // slope the divisor is about 1.031. The seat must come out 0.3 ahead and 1.9 up
                // whatever the pitch.
                double stretch = Math.sqrt(1 + pitch * pitch);
                double ahead = (body.f_82481_ + pitch * body.f_82480_) / stretch;
                double up = (body.f_82480_ - pitch * body.f_82481_) / stretch;
                check(helper, Math.abs(ahead - 0.3) < 0.01 && Math.abs(up - 1.9) < 0.01,
                        "in the cab at " + ahead + " ahead and " + up + " up, on a slope of " + pitch);
            });
            done(helper);
        });
    }

    // --- operating -------------------------------------------------------------------

    private static boolean work(SnowcatEntity cat, ServerPlayer player, CatControl control) {
        return CatDriving.control(player, new CatControlPacket(cat.m_19879_(), control));
    }

    /** The equipment is the driver's to work, and only the driver's. */
    @GameTest(m_177046_ = "lift")
    public static void theDriverWorksTheControls(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 3, players -> {
            ServerPlayer driver = players.get(0);
            driver.m_20329_(cat);
            players.get(1).m_20329_(cat);            // a passenger

            // Five presses take the blade from raised to half down. One press up then leaves it
            // level.
            for (int press = 0; press < 5; press++) {
                check(helper, work(cat, driver, CatControl.BLADE_DOWN), "the driver cannot lower it");
            }
            // Five presses down from raised end at half down.
            check(helper, cat.blade() == BladeSetting.DOWN_HALF, "blade " + cat.blade());

            work(cat, driver, CatControl.BLADE_UP);
            check(helper, cat.blade() == BladeSetting.LEVEL, "blade " + cat.blade());

            work(cat, driver, CatControl.LOADING);
            check(helper, cat.loading(), "not loading");
            work(cat, driver, CatControl.LOADING);
            check(helper, !cat.loading(), "still loading");

            // Neither the passenger nor the bystander may touch any of it.
            for (CatControl control : CatControl.values()) {
                check(helper, !work(cat, players.get(1), control)
                        && !work(cat, players.get(2), control), "someone else used " + control);
            }
            check(helper, cat.blade() == BladeSetting.LEVEL && !cat.loading() && !cat.groomer(),
                    "changed by someone else");
        });
        done(helper);
    }

    /** Getting in or out puts everything back: the blade raised and nothing left on. */
    @GameTest(m_177046_ = "lift")
    public static void gettingInRaisesEverything(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 1, players -> {
            ServerPlayer driver = players.get(0);

            // Two rides, to show the reset also happens on boarding again, not only the first
            // time.
            for (int ride = 0; ride < 2; ride++) {
                driver.m_20329_(cat);
                // Everything is off when the driver gets in —
                check(helper, cat.blade() == BladeSetting.RAISED && !cat.loading()
                        && !cat.groomer() && !cat.jammed() && cat.driving() == 0
                        && !cat.tipping(), "left on for ride " + ride);

                cat.setBlade(BladeSetting.LEVEL);
                cat.setLoading(true);
                cat.setGroomer(true);
                cat.setJammed(true);
                // A driving of 1 with tipping on, so both have to be cleared by getting out.
                cat.intent(1, true);
                driver.m_8127_();
                // — and again once the driver is out.
                check(helper, cat.blade() == BladeSetting.RAISED && !cat.loading()
                        && !cat.groomer() && !cat.jammed() && cat.driving() == 0
                        && !cat.tipping(), "left on with nobody aboard");

                // Set again while nobody is aboard, so the next boarding has to clear them itself.
                cat.setBlade(BladeSetting.LEVEL);
                cat.setLoading(true);
                cat.intent(1, true);
            }
        });
        done(helper);
    }

    /** A jam clears when the blade moves, loading starts or the cat backs off. */
    @GameTest(m_177046_ = "lift")
    public static void changingTheBladeOrBackingOffUnjamsIt(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        // Driving on leaves it jammed; moving the blade clears it.
        cat.setJammed(true);
        // Driving forward alone does not clear a jam. Only a blade change, loading or backing off
        // does.
        cat.intent(1, false);
        check(helper, cat.jammed(), "driving on unjammed it");
        cat.setBlade(BladeSetting.UP_ONE);
        check(helper, !cat.jammed(), "still jammed after moving the blade");

        // So does loading.
        cat.setJammed(true);
        cat.setLoading(true);
        check(helper, !cat.jammed(), "still jammed after loading");

        // And so does backing off.
        cat.setJammed(true);
        cat.intent(-1, false);
        check(helper, !cat.jammed(), "still jammed backing off");

        done(helper);
    }

    /** To the item, saved and restored, and back again. */
    @GameTest(m_177046_ = "lift")
    public static void theBinStaysWithTheCat(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);
        cat.setBin(200);

        // Through a save and a load.
        SnowcatEntity loaded = new SnowcatEntity(CatRegistry.COMPACT.get(), helper.m_177100_());
        loaded.m_20258_(cat.m_20240_(new CompoundTag()));
        check(helper, loaded.bin() == 200, "loaded with " + loaded.bin());

        players(helper, 1, players -> {
            ServerPlayer owner = players.get(0);
            cat.setOwner(owner.m_20148_());

            sneakUse(cat, owner);
            ItemStack item = owner.m_150109_().f_35974_.stream()
                    .filter(stack -> stack.m_150930_(CatRegistry.COMPACT_ITEM.get()))
                    .findFirst().orElse(ItemStack.f_41583_);
            check(helper, cat.m_213877_() && !item.m_41619_(), "not picked up");
            check(helper, item.m_41784_().m_128451_("Bin") == 200,
                    "the item holds " + item.m_41783_());

            // And the item's tooltip tells of it.
            List<Component> tooltip = new ArrayList<>();
            item.m_41720_().m_7373_(item, helper.m_177100_(), tooltip,
                    TooltipFlag.Default.f_256752_);
            check(helper, tooltip.stream().anyMatch(line -> line.m_214077_() instanceof
                            TranslatableContents text && text.m_237508_().equals("tooltip.sytalio.snowcat.bin")
                            && text.m_237523_()[0].equals(25)),
                    "tooltip " + tooltip);

            // Put down again with what was in it.
            Vec3 spot = helper.m_177227_(new Vec3(5.5, 2, 20.5));
            SnowcatEntity placed = SnowcatItem.place(helper.m_177100_(), owner, spot, 0, item)
                    .orElseThrow();
            check(helper, placed.bin() == 200, "placed with " + placed.bin());

            // And an item holding more than a bin can take is placed with a full bin.
            placed.m_146870_();
            // 100000 is more than a bin holds. The cat placed from it comes out capped at 512.
            item.m_41784_().m_128405_("Bin", 100000);
            SnowcatEntity stuffed = SnowcatItem.place(helper.m_177100_(), owner, spot, 0, item)
                    .orElseThrow();
            check(helper, stuffed.bin() == 512, "placed with " + stuffed.bin());
        });
        done(helper);
    }

    /** A move carries the driver's intent, and it holds for a few ticks. */
    @GameTest(m_177046_ = "lift")
    public static void aMoveCarriesTheDriversIntent(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);

        players(helper, 2, players -> {
            ServerPlayer driver = players.get(0);
            driver.m_20329_(cat);
            players.get(1).m_20329_(cat);

            // A passenger's word about the drive is not accepted at all.
            CatDrivePacket still = move(cat, 0, 0, 0);
            CatDrivePacket pushing = new CatDrivePacket(still.cat(), still.x(), still.y(),
                    still.z(), still.yaw(), 1, true);
            // The passenger's packet changes nothing, not even the intent it carries.
            CatDriving.accept(players.get(1), pushing);
            check(helper, cat.driving() == 0 && !cat.tipping(), "a passenger's word counted");

            // The driver's is.
            CatDriving.accept(driver, pushing);
            check(helper, cat.driving() == 1 && cat.tipping(), "not heard");

            // Said once, it is gone after six ticks.
            for (int tick = 0; tick < 6; tick++) cat.m_8119_();
            check(helper, cat.driving() == 0 && !cat.tipping(), "still believed after six ticks");

            // A move that is refused still carries the driver's intent.
            CatDrivePacket jump = new CatDrivePacket(still.cat(), still.x(), still.y(),
                    still.z() + 20, still.yaw(), 7, true);
            check(helper, !CatDriving.accept(driver, jump), "jumped");
            check(helper, cat.driving() == 1 && cat.tipping(), "a refused move said nothing");
        });
        done(helper);
    }

    // --- the things that stand in its way -------------------------------------------

    /** A lone fence post stops a cat driven at it at an angle, wherever across the cat they meet. */
    @GameTest(m_177046_ = "lift")
    public static void stopsAtALonePostMetAtAnAngle(GameTestHelper helper) {
        ground(helper);
        // A lone fence post, two blocks high.
        for (int y = 2; y < 4; y++) helper.m_177252_(new BlockPos(5, y, 14), Blocks.f_50132_.m_49966_());
        Vec3 post = helper.m_177227_(new Vec3(5.5, 2, 14.5));

        List<String> through = new ArrayList<>();
        // Yaw 0 heads along +z. aheadX = -sin(yaw) and aheadZ = cos(yaw) make the unit vector of
        // the course. At yaw 30 that is about (-0.5, 0.866).
        for (float yaw : new float[] {-45f, -30f, -15f, 15f, 30f, 45f}) {
            double aheadX = -Math.sin(Math.toRadians(yaw));
            double aheadZ = Math.cos(Math.toRadians(yaw));
            // Start the cat 4.5 blocks behind the post along its course, and up to
            // 1.2 blocks to either side of it.
            for (int tenth = -12; tenth <= 12; tenth++) {
                double aside = tenth / 10.0;
                // The start is 4.5 blocks back along the course and `aside` blocks across it. With
                // 25 offsets from -1.2 to 1.2 for each yaw, every part of the cat's front meets
                // the post.
                SnowcatEntity cat = cat(helper, 5.5 - 4.5 * aheadX - aside * aheadZ, 2,
                        14.5 - 4.5 * aheadZ + aside * aheadX);
                // Turns the cat to the yaw while leaving its position as it is. The stepping below
                // starts from that heading.
                cat.moveCat(cat.m_20185_(), cat.m_20186_(), cat.m_20189_(), yaw);

                CatState state = cat.state();
                for (int tick = 0; tick < 30; tick++) {
                    // The physics is stepped directly on the state, with the land read afresh each
                    // tick. The entity itself is never moved, and is removed after each run.
                    state = CatPhysics.step(new CatLand(helper.m_177100_(), cat), cat.size(),
                            state, new CatInput(1.0, 0.0));
                }
                // How far the post is still ahead of the cat, along its course.
                double left = (post.f_82479_ - state.x()) * aheadX + (post.f_82481_ - state.z()) * aheadZ;
                if (left < 1.6) through.add("yaw " + yaw + " aside " + aside + " got to " + left);
                cat.m_146870_();
            }
        }
        check(helper, through.isEmpty(),
                through.size() + " drove into it, first " + through.stream().findFirst().orElse(""));
        done(helper);
    }

    /**
     * A lone post, a fence line and a run of bars each stop a cat driven straight
     * at them, wherever across the cat they meet it.
     */
    @GameTest(m_177046_ = "lift")
    public static void stopsAtThinThingsWhereverTheyMeetIt(GameTestHelper helper) {
        // Bars and a fence joined north and south, so they run along the course.
        BlockState bars = Blocks.f_50183_.m_49966_()
                .m_61124_(CrossCollisionBlock.f_52309_, true).m_61124_(CrossCollisionBlock.f_52311_, true);
        BlockState fence = Blocks.f_50132_.m_49966_()
                .m_61124_(CrossCollisionBlock.f_52309_, true).m_61124_(CrossCollisionBlock.f_52311_, true);

        List<String> through = new ArrayList<>();
        for (BlockState thin : List.of(Blocks.f_50132_.m_49966_(), fence, bars)) {
            ground(helper);
            // The lone post is one block long; the others run on for four.
            for (int z = 14; z < (thin == Blocks.f_50132_.m_49966_() ? 15 : 18); z++) {
                helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(5, 2, z)), thin, 18);
                helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(5, 3, z)), thin, 18);
            }
            // Every tenth of a block across, from well left of it to well right.
            for (int tenth = 40; tenth <= 70; tenth++) {
                // Starts run from x 4.0 to 7.0 in tenths, all at z 8.5, five and a half blocks
                // short of the thin blocks.
                SnowcatEntity cat = cat(helper, tenth / 10.0, 2, 8.5);
                CatState state = cat.state();
                for (int tick = 0; tick < 40; tick++) {
                    state = CatPhysics.step(new CatLand(helper.m_177100_(), cat), cat.size(),
                            state, new CatInput(1.0, 0.0));
                }
                // The cat's position plus 2.0, taken relative to the structure. Beyond 14.4 the
                // front is 0.4 into the first block of the thin row.
                double front = state.z() - helper.m_177227_(new Vec3(0, 0, 0)).f_82481_ + 2.0;
                if (Math.abs(tenth / 10.0 - 5.5) <= 1.5 && front > 14.4) {
                    through.add(thin.m_60734_().m_7705_() + " at x " + tenth / 10.0 + " reached " + front);
                }
                cat.m_146870_();
            }
        }
        check(helper, through.isEmpty(),
                through.size() + " drove through, first " + through.stream().findFirst().orElse(""));
        done(helper);
    }

    // --- entity aiming ------------------------------------------------------------

    private static Entity aimedAt(ServerPlayer player, Vec3 spot) {
        Vec3 eye = player.m_146892_();
        // The aim runs 4.5 blocks from the eye toward the spot. The search box around it is grown
        // by a block on every side, and hits are limited to 4.5² squared distance.
        Vec3 reach = eye.m_82549_(spot.m_82546_(eye).m_82541_().m_82490_(4.5));
        EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, reach,
                new AABB(eye, reach).m_82400_(1.0), Entity::m_6087_, 4.5 * 4.5);
        return hit == null ? null : hit.m_82443_();
    }

    /** A rider aims through their own cat, while others can still aim at it. */
    @GameTest(m_177046_ = "lift")
    public static void aRiderAimsPastTheirOwnCat(GameTestHelper helper) {
        ground(helper);
        SnowcatEntity cat = cat(helper, 5.5, 2, 10.5);
        players(helper, 2, players -> {
            ServerPlayer rider = players.get(0);
            rider.m_20329_(cat);
            cat.m_7332_(rider);

            // Seated in this cat, the rider's aim passes through it.
            Predicate<SnowcatEntity> before = SnowcatEntity.seatedHere;
            try {
                // Only this cat counts as the rider's seat. Any other cat stays solid to them.
                SnowcatEntity.seatedHere = cat::equals;
                check(helper, aimedAt(rider, cat.m_20182_().m_82520_(0, -0.5, 3)) == null,
                        "the cat is in the way");

                // But a cat the player is not seated in is still solid.
                SnowcatEntity.seatedHere = other -> false;
                ServerPlayer bystander = players.get(1);
                // The bystander stands three blocks to the side of the cat, outside it and within
                // reach.
                bystander.m_6021_(cat.m_20185_() + 3, cat.m_20186_(), cat.m_20189_());
                check(helper, aimedAt(bystander, cat.m_20182_().m_82520_(0, 1.5, 0)) == cat,
                        "cannot aim at it");
            } finally {
                SnowcatEntity.seatedHere = before;
            }
        });
        done(helper);
    }

    // --- the chunks behind the driver ----------------------------------------------

    /**
     * Asking about the land never loads a chunk: where the chunk is not loaded,
     * the land counts as blocked and has no surface.
     */
    @GameTest(m_177046_ = "lift")
    public static void neverLoadsAChunk(GameTestHelper helper) {
        // Far outside anything loaded.
        BlockPos far = helper.m_177449_(new BlockPos(100_000, 2, 100_000));
        // There is no cat for this land, only the level. Both queries must answer without one.
        CatLand land = new CatLand(helper.m_177100_(), null);

        check(helper, land.blocked(far.m_123341_() + 0.5, far.m_123343_() + 0.5,
                far.m_123342_(), far.m_123342_() + 1), "open there");
        check(helper, Double.isNaN(land.surface(far.m_123341_() + 0.5, far.m_123343_() + 0.5,
                far.m_123342_() + 1, far.m_123342_())), "ground there");
        // Checked last, so it shows that both queries above left the chunk unloaded.
        check(helper, !helper.m_177100_().m_46749_(far), "the chunk was loaded");

        // Nothing was placed and no cats were made here, so the test can finish without done.
        helper.m_177412_();
    }
}
