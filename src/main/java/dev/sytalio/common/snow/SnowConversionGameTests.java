package dev.sytalio.common.snow;

import dev.sytalio.common.TestPlayers;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Drives the conversion of ordinary snow into sloped snow, and placing snow
 * by hand, over layers the tests lay themselves.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SnowConversionGameTests {

    /** Height the tests build at, relative to the template. */
    private static final int SKY = 300;
    /**
     * The area is 11 by 11 columns, x and z from 0 to 10.
     */
    private static final int WIDE = 11;
    /**
     * This is the first free layer, just above the two layers of stone at y 0 and 1.
     */
    private static final int GROUND = 2;
    /** Everything a test builds is at or below this. */
    private static final int HIGHEST = 10;

    /** Block update flags: tell clients, skip neighbour shape updates. */
    private static final int UNHEARD = 18;

    /**
     * Nothing happens when ok is true; the message is passed on only on failure.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.m_177284_(message);
    }

    private static BlockPos sky(int x, int y, int z) {
        return new BlockPos(x, SKY + y, z);
    }

    private static BlockPos abs(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177449_(sky(x, y, z));
    }

    /**
     * Clears the test area: every block from {@code lowest} up, and every
     * entity there that is not a player. Runs at the end of each test too,
     * so leftovers cannot reach the next one.
     */
    private static void empty(GameTestHelper helper, int lowest) {
        // This covers y from lowest up to HIGHEST inclusive, over all WIDE by WIDE columns.
        for (int y = HIGHEST; y >= lowest; y--) {
            for (int x = 0; x < WIDE; x++) {
                for (int z = 0; z < WIDE; z++) {
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
                }
            }
        }
        AABB area = new AABB(abs(helper, 0, lowest, 0), abs(helper, WIDE, HIGHEST, WIDE));
        // Players are kept, so the player a test joins is removed only by TestPlayers.leave.
        helper.m_177100_().m_6443_(Entity.class, area, entity -> !(entity instanceof Player))
                .forEach(Entity::m_146870_);
    }

    /** A clean patch to build in: two layers of stone, under cleared air. */
    private static void floor(GameTestHelper helper) {
        // Layers 0 and 1 are skipped here because the stone below overwrites them anyway.
        empty(helper, GROUND);
        for (int x = 0; x < WIDE; x++) {
            for (int z = 0; z < WIDE; z++) {
                helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(sky(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    private static void done(GameTestHelper helper) {
        // The whole area is cleared, the stone included, before the test ends.
        empty(helper, 0);
        helper.m_177412_();
    }

    private static BlockState ordinary(int layers) {
        // Layers must be within the snow layer property's range of 1 to 8, or setting the value
        // throws.
        return Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, layers);
    }

    /** Sets a block without updating its neighbours. */
    private static void quietly(GameTestHelper helper, int x, int y, int z, BlockState state) {
        // UNHEARD keeps neighbours from reacting, so any turn seen afterwards cannot come from a
        // neighbour update.
        helper.m_177100_().m_7731_(abs(helper, x, y, z), state, UNHEARD);
    }

    private static BlockState block(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177232_(sky(x, y, z));
    }

    /**
     * Powder must be 0 in every case, whatever layers and packed are expected.
     */
    private static void holds(GameTestHelper helper, int x, int y, int z, int layers, boolean packed) {
        BlockState state = block(helper, x, y, z);
        check(helper, SnowWorld.isSnow(state)
                        && state.m_61143_(SlopeSnowBlock.LAYERS) == layers
                        && state.m_61143_(SlopeSnowBlock.POWDER) == 0
                        && state.m_61143_(SlopeSnowBlock.PACKED) == packed,
                "expected " + layers + " layers, packed " + packed
                        + ", at " + x + " " + y + " " + z + ", found " + state);
    }

    /**
     * This is true only when the block turned.
     */
    private static boolean convert(GameTestHelper helper, int x, int y, int z) {
        return SnowConversion.convert(helper.m_177100_(), abs(helper, x, y, z));
    }

    /** Ordinary snow becomes sloped snow of exactly the same depth. */
    @GameTest(m_177046_ = "lift")
    public static void ordinarySnowBecomesSlopedOfTheSameDepth(GameTestHelper helper) {
        floor(helper);
        quietly(helper, 3, GROUND, 3, ordinary(3));
        // A full stack with more snow on top of it.
        quietly(helper, 6, GROUND, 6, ordinary(8));
        quietly(helper, 6, GROUND + 1, 6, ordinary(2));

        // Only this single block's result is checked right away; the stacked pair is checked five
        // ticks later.
        check(helper, convert(helper, 3, GROUND, 3), "not turned");
        convert(helper, 6, GROUND, 6);
        convert(helper, 6, GROUND + 1, 6);
        holds(helper, 3, GROUND, 3, 3, false);

        helper.m_177306_(5, () -> {
            holds(helper, 6, GROUND, 6, 8, false);
            holds(helper, 6, GROUND + 1, 6, 2, false);
            done(helper);
        });
    }

    /** Only thin snow turns: anything else is left alone. */
    @GameTest(m_177046_ = "lift")
    public static void onlyThinSnowTurns(GameTestHelper helper) {
        floor(helper);
        BlockState[] others = {
                Blocks.f_50127_.m_49966_(),  // snow block
                Blocks.f_152499_.m_49966_(),
                Blocks.f_50069_.m_49966_()   // stone
        };
        for (int i = 0; i < others.length; i++) {
            // The candidates stand three apart, at x 2, 5 and 8.
            quietly(helper, 2 + 3 * i, GROUND, 3, others[i]);
            check(helper, !convert(helper, 2 + 3 * i, GROUND, 3), "turned " + others[i]);
            // Block states are shared instances, so == compares the exact state, properties
            // included.
            check(helper, block(helper, 2 + 3 * i, GROUND, 3) == others[i], "changed " + others[i]);
        }
        done(helper);
    }

    /** A chunk reports where its thin snow is, and leaves snow blocks out. */
    @GameTest(m_177046_ = "lift")
    public static void aChunkTellsWhereItsThinSnowIs(GameTestHelper helper) {
        floor(helper);
        quietly(helper, 3, GROUND, 3, ordinary(2));
        quietly(helper, 5, GROUND, 5, Blocks.f_50127_.m_49966_());

        ServerLevel level = helper.m_177100_();
        BlockPos thin = abs(helper, 3, GROUND, 3);
        BlockPos block = abs(helper, 5, GROUND, 5);
        // thinSnow gives absolute positions, matching abs.
        check(helper, SnowConversion.thinSnow(level.m_46745_(thin)).contains(thin),
                "missed thin snow");
        check(helper, !SnowConversion.thinSnow(level.m_46745_(block)).contains(block),
                "counted a snow block");
        done(helper);
    }

    /** Placed ordinary snow turns on its own a few ticks later. */
    @GameTest(m_177046_ = "lift")
    public static void placedSnowTurnsByItself(GameTestHelper helper) {
        floor(helper);
        // Unlike quietly, this sets the block with normal updates.
        helper.m_177252_(sky(3, GROUND, 3), ordinary(3));
        helper.m_177306_(3, () -> {
            holds(helper, 3, GROUND, 3, 3, false);
            done(helper);
        });
    }

    /** A run over a chunk that is not loaded does nothing, and does not load it. */
    @GameTest(m_177046_ = "empty")
    public static void anUnloadedChunkIsPassedOver(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The chunk's blocks start 3,200,000 blocks out on each axis, so it is not loaded when the
        // test begins.
        SnowConversion.queue(level, new ChunkPos(200_000, 200_000));
        SnowConversion.work(level);
        check(helper, !level.m_7232_(200_000, 200_000), "loaded the chunk");
        helper.m_177412_();
    }

    /**
     * A chunk whose neighbours are not loaded is not ready, and its snow
     * waits without the neighbours being loaded for it.
     */
    @GameTest(m_177046_ = "empty")
    public static void aChunkAtTheEdgeOfTheWorldWaits(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        int cx = -150000;
        int cz = 150000;
        // This loads only the chunk at cx, cz; its neighbours stay unloaded.
        ChunkPos far = level.m_6325_(cx, cz).m_7697_();
        // The south-east corner block of the chunk (x + 15, z + 15) borders the chunks at cx + 1,
        // which the check below expects to stay unloaded.
        BlockPos at = new BlockPos(far.m_45604_() + 15, 250, far.m_45605_() + 15);
        // Stone under it, set without neighbour updates.
        level.m_7731_(at.m_7495_(), Blocks.f_50069_.m_49966_(), UNHEARD);
        level.m_7731_(at, ordinary(2), UNHEARD);

        // The chunk itself is loaded, but its neighbours are not.
        check(helper, !SnowConversion.ready(level, far), "ready with unloaded neighbours");
        SnowConversion.queue(level, far);
        SnowConversion.work(level);

        check(helper, level.m_8055_(at).m_60713_(Blocks.f_50125_), "turned at the edge");
        check(helper, !level.m_7232_(cx + 1, cz) && !level.m_7232_(cx + 1, cz + 1),
                "loaded neighbours");
        // This is a control, so the check above cannot pass just because ready is never true.
        check(helper, SnowConversion.ready(level, new ChunkPos(helper.m_177449_(BlockPos.f_121853_))),
                "the test's own chunk is not ready");
        // The test area clearing does not reach this chunk, so these two blocks are removed by
        // hand.
        level.m_7731_(at, Blocks.f_50016_.m_49966_(), UNHEARD);
        level.m_7731_(at.m_7495_(), Blocks.f_50016_.m_49966_(), UNHEARD);
        helper.m_177412_();
    }

    /** A player in survival, standing above the area's corner, holding five snow. */
    private static void withSnow(GameTestHelper helper, Consumer<ServerPlayer> body) {
        ServerPlayer player = TestPlayers.join(helper);
        try {
            player.m_143403_(GameType.SURVIVAL);
            // The player stands six above the template's corner column, clear of anything the
            // tests build there.
            Vec3 corner = helper.m_177227_(new Vec3(0.5, SKY + 5 + 1.0, 0.5));
            player.m_6021_(corner.f_82479_, corner.f_82480_, corner.f_82481_);
            // Five in hand, so each successful use shows as one fewer.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_41979_, 5));
            body.accept(player);
        } finally {
            TestPlayers.leave(player);
        }
    }

    /** Clicks the top of a block, at local y 0.125. */
    private static void use(GameTestHelper helper, ServerPlayer player, int x, int y, int z) {
        // 0.125 is one eighth of a block above the bottom corner.
        use(helper, player, x, y, z, Direction.UP);
    }

    private static void use(GameTestHelper helper, ServerPlayer player, int x, int y, int z,
                             Direction face) {
        BlockPos at = abs(helper, x, y, z);
        // A click on the top lands low in the block; one on a side sits on
        // that face, halfway up.
        Vec3 spot = face == Direction.UP
                ? Vec3.m_82539_(at).m_82520_(0, 0.125, 0)
                : Vec3.m_82512_(at).m_82520_(face.m_122429_() * 0.5, 0, face.m_122431_() * 0.5);
        BlockHitResult hit = new BlockHitResult(spot, face, at, false);
        // This goes through the player's own use path, so game mode and placement events apply;
        // deepeningNeedsLeaveToBuild relies on that.
        player.f_8941_.m_7179_(
                player, helper.m_177100_(), player.m_21205_(), InteractionHand.MAIN_HAND, hit);
    }

    private static int left(ServerPlayer player) {
        return player.m_21205_().m_41613_();
    }

    /** Snow used on shallow snow makes it one layer deeper. */
    @GameTest(m_177046_ = "lift")
    public static void usingSnowOnShallowSnowDeepensIt(GameTestHelper helper) {
        floor(helper);
        // Shallow: one more layer.
        helper.m_177252_(sky(2, GROUND, 2), SlopeSnowBlock.of(3, 0, false));
        // Packed: still one more.
        helper.m_177252_(sky(5, GROUND, 5), SlopeSnowBlock.of(1, 0, true));
        // Full: starts again a block up.
        helper.m_177252_(sky(8, GROUND, 8), SlopeSnowBlock.of(8, 0, false));

        withSnow(helper, player -> {
            use(helper, player, 2, GROUND, 2);
            holds(helper, 2, GROUND, 2, 4, false);
            check(helper, left(player) == 4, "held " + left(player));

            use(helper, player, 5, GROUND, 5);
            holds(helper, 5, GROUND, 5, 2, true);

            use(helper, player, 8, GROUND, 8);
            // Three successful uses spend 5 to 2; the full stack's new layer is checked three
            // ticks later, at GROUND + 1.
            check(helper, left(player) == 2, "held " + left(player));
        });
        helper.m_177306_(3, () -> {
            holds(helper, 8, GROUND + 1, 8, 1, false);
            done(helper);
        });
    }

    /** A full stack takes a fresh layer on the block above, a packed one too. */
    @GameTest(m_177046_ = "lift")
    public static void usingSnowOnAFullSlopeStartsALayerAbove(GameTestHelper helper) {
        floor(helper);
        helper.m_177252_(sky(2, GROUND, 2), SlopeSnowBlock.of(8, 0, false));
        helper.m_177252_(sky(3, GROUND, 2), SlopeSnowBlock.of(4, 0, false));
        helper.m_177252_(sky(6, GROUND, 6), SlopeSnowBlock.of(8, 0, true));
        helper.m_177252_(sky(7, GROUND, 6), SlopeSnowBlock.of(2, 0, true));
        // Anything else standing in the way refuses.
        helper.m_177252_(sky(2, GROUND, 8), SlopeSnowBlock.of(8, 0, false));
        helper.m_177245_(sky(2, GROUND + 1, 8), Blocks.f_50081_);

        withSnow(helper, player -> {
            use(helper, player, 2, GROUND, 2);
            holds(helper, 2, GROUND + 1, 2, 1, false);
            check(helper, left(player) == 4, "held " + left(player));

            use(helper, player, 6, GROUND, 6);
            holds(helper, 6, GROUND + 1, 6, 1, true);

            // Refused, and not spent.
            use(helper, player, 2, GROUND, 8);
            check(helper, block(helper, 2, GROUND + 1, 8).m_60713_(Blocks.f_50081_),
                    "took the torch's place");
            // Two successful uses leave 3; the refused one spends nothing.
            check(helper, left(player) == 3, "snow spent under a torch");
        });
        done(helper);
    }

    /**
     * Deepening needs leave to build: neither an adventure player nor a
     * cancelled placement changes the snow or spends any.
     */
    @GameTest(m_177046_ = "lift")
    public static void deepeningNeedsLeaveToBuild(GameTestHelper helper) {
        floor(helper);
        helper.m_177252_(sky(2, GROUND, 2), SlopeSnowBlock.of(1, 0, false));
        withSnow(helper, player -> {
            // Adventure mode builds nothing, and does not empty the hand.
            player.m_143403_(GameType.ADVENTURE);
            use(helper, player, 2, GROUND, 2);
            holds(helper, 2, GROUND, 2, 1, false);
            check(helper, left(player) == 5, "adventure player spent snow");

            // A cancelled placement refuses, and is not spent either.
            player.m_143403_(GameType.SURVIVAL);
            Consumer<BlockEvent.EntityPlaceEvent> claim =
                    event -> {
                        // Only this player's placements are cancelled.
                        if (event.getEntity() == player) event.setCanceled(true);
                    };
            MinecraftForge.EVENT_BUS.addListener(
                    EventPriority.NORMAL, false,
                    BlockEvent.EntityPlaceEvent.class, claim);
            try {
                use(helper, player, 2, GROUND, 2);
            } finally {
                // The listener is removed even if the use throws, so later tests are not cancelled
                // by it.
                MinecraftForge.EVENT_BUS.unregister(claim);
            }
            holds(helper, 2, GROUND, 2, 1, false);
            check(helper, left(player) == 5, "snow spent on protected land");
        });
        done(helper);
    }

    /** No snow is added where an entity stands on it. */
    @GameTest(m_177046_ = "lift")
    public static void snowIsNotAddedUnderSomeone(GameTestHelper helper) {
        floor(helper);
        helper.m_177252_(sky(5, GROUND, 5), SlopeSnowBlock.of(4, 0, false));
        Mob pig = helper.m_177173_(
                EntityType.f_20510_, new Vec3(5.5, SKY + 2.5, 5.5));
        pig.m_21557_(true);

        withSnow(helper, player -> {
            use(helper, player, 5, GROUND, 5);
            // Untouched and unspent.
            holds(helper, 5, GROUND, 5, 4, false);
            check(helper, left(player) == 5, "snow spent");
        });
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void usingSnowOnTheSideOfShallowSnowPlacesBeside(GameTestHelper helper) {
        floor(helper);
        helper.m_177252_(sky(2, GROUND, 2), SlopeSnowBlock.of(3, 0, false));
        helper.m_177252_(sky(6, GROUND, 6), SlopeSnowBlock.of(1, 0, true));

        withSnow(helper, player -> {
            // Each east click places a layer in the next column east, 3 2 and 7 6, and spends one
            // snow: 5 to 3.
            use(helper, player, 2, GROUND, 2, Direction.EAST);
            use(helper, player, 6, GROUND, 6, Direction.EAST);
            check(helper, left(player) == 3, "held " + left(player));
        });
        helper.m_177306_(3, () -> {
            holds(helper, 2, GROUND, 2, 3, false);
            holds(helper, 3, GROUND, 2, 1, false);
            // The packed snow stays as it was; the new layer is beside it.
            holds(helper, 6, GROUND, 6, 1, true);
            holds(helper, 7, GROUND, 6, 1, false);
            done(helper);
        });
    }

    /** A click on the side of a block next to sloped snow adds to that snow. */
    @GameTest(m_177046_ = "lift")
    public static void usingSnowBesideSlopedSnowAddsToIt(GameTestHelper helper) {
        floor(helper);
        helper.m_177252_(sky(2, GROUND, 2), SlopeSnowBlock.of(1, 0, true));
        helper.m_177245_(sky(3, GROUND, 2), Blocks.f_50069_);
        helper.m_177252_(sky(6, GROUND, 6), SlopeSnowBlock.of(4, 0, false));
        helper.m_177245_(sky(7, GROUND, 6), Blocks.f_50069_);

        withSnow(helper, player -> {
            // West clicks on the stone add to the snow west of it: 1 to 2 packed, and 4 to 5.
            use(helper, player, 3, GROUND, 2, Direction.WEST);
            use(helper, player, 7, GROUND, 6, Direction.WEST);
            check(helper, left(player) == 3, "held " + left(player));
        });
        helper.m_177306_(3, () -> {
            // The packed snow stayed packed and grew.
            holds(helper, 2, GROUND, 2, 2, true);
            holds(helper, 6, GROUND, 6, 5, false);
            done(helper);
        });
    }

    /**
     * Deepening snow by hand raises the slope beside it, and an entity
     * standing on that slope rises with it instead of being buried.
     */
    @GameTest(m_177046_ = "lift")
    public static void deepeningSnowByHandStandsTheNeighbourUp(GameTestHelper helper) {
        floor(helper);
        helper.m_177252_(sky(5, GROUND, 5), SlopeSnowBlock.of(4, 0, false));
        helper.m_177252_(sky(6, GROUND, 5), SlopeSnowBlock.of(4, 0, false));
        Mob pig = helper.m_177173_(
                EntityType.f_20510_, new Vec3(6.47, SKY + 3.5, 5.5));
        pig.m_21557_(true);
        // Raise the pig in sixteenths of a block until it no longer collides
        // with the snow.
        Vec3 start = helper.m_177227_(new Vec3(6.47, SKY + 2.0, 5.5));
        // There are at most 32 steps of 1/16, so the pig is tried from SKY + 2.0 up to 31/16
        // higher; the loop stops at the first height with no collision.
        for (int step = 0; step < 32; step++) {
            pig.m_6034_(start.f_82479_, start.f_82480_ + step / 16.0, start.f_82481_);
            if (helper.m_177100_().m_45786_(pig)) break;
        }
        // This fails if no height within two blocks was free.
        check(helper, helper.m_177100_().m_45786_(pig), "no room for the pig");
        double before = pig.m_20186_();

        withSnow(helper, player -> {
            // Two uses take the snow at 5 5 from 4 to 6 layers, and the hand from 5 to 3.
            use(helper, player, 5, GROUND, 5);
            use(helper, player, 5, GROUND, 5);
            check(helper, left(player) == 3, "held " + left(player));
        });
        check(helper, pig.m_20186_() > before,
                "the slope under the pig did not rise: " + (pig.m_20186_() - before));
        check(helper, helper.m_177100_().m_45786_(pig),
                "the pig is left inside the snow");
        done(helper);
    }

    /** Snow set without updating its neighbours turns as well. */
    @GameTest(m_177046_ = "lift")
    public static void snowSetWithoutTellingNeighboursTurnsToo(GameTestHelper helper) {
        floor(helper);
        quietly(helper, 3, GROUND, 3, ordinary(3));
        helper.m_177306_(3, () -> {
            holds(helper, 3, GROUND, 3, 3, false);
            done(helper);
        });
    }

    /** Ordinary snow laid by the command as vanilla snow stays ordinary. */
    @GameTest(m_177046_ = "lift")
    public static void ordinarySnowLaidByCommandStaysOrdinary(GameTestHelper helper) {
        floor(helper);
        BlockPos centre = abs(helper, 5, GROUND, 5);
        SnowLaying.lay(helper.m_177100_(), centre, 1, 3,
                SnowLaying.Kind.VANILLA);
        helper.m_177306_(3, () -> {
            check(helper, block(helper, 5, GROUND, 5).m_60713_(Blocks.f_50125_),
                    "found " + block(helper, 5, GROUND, 5));
            done(helper);
        });
    }

    /** With sloping switched off, queued snow stays ordinary. */
    @GameTest(m_177046_ = "lift", m_177043_ = "slopingoff")
    public static void withSlopingOffWaitingSnowStaysOrdinary(GameTestHelper helper) {
        floor(helper);
        quietly(helper, 3, GROUND, 3, ordinary(2));
        SnowConversion.queue(helper.m_177100_(), new ChunkPos(abs(helper, 3, GROUND, 3)));
        // The first value is false, so sloping is off for this run.
        SnowConversion.work(helper.m_177100_(), new SnowSettings.Values(false, 4500, 24, 4000));
        check(helper, block(helper, 3, GROUND, 3).m_60713_(Blocks.f_50125_),
                "turned though off");
        done(helper);
    }

    /**
     * A chunk is ready only while it and all its neighbours are loaded; once
     * any of them unloads it is no longer ready.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 200)
    public static void aChunkAboutToUnloadIsNotReady(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // This is a hundred chunks from the one aChunkAtTheEdgeOfTheWorldWaits uses, so chunks
        // that test loads cannot make this one ready.
        ChunkPos far = new ChunkPos(-150100, 150100);
        // Load all nine chunks around and including the one checked.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // Nothing keeps these chunks loaded afterwards, so they unload over the following
                // ticks.
                level.m_6325_(far.f_45578_ + x, far.f_45579_ + z);
            }
        }
        check(helper, SnowConversion.ready(level, far), "not ready while loaded");

        // Checked on every tick while the chunks unload, not just once.
        for (int delay = 1; delay <= 60; delay++) {
            // For each of the nine chunks, this holds only if the chunk is still loaded or far is
            // not ready, so a single unloaded chunk must already make far not ready.
            helper.m_177306_(delay, () -> {
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        check(helper,
                                level.m_7232_(far.f_45578_ + x, far.f_45579_ + z) || !SnowConversion.ready(level, far),
                                "ready though a chunk is on its way out");
                    }
                }
            });
        }
        // By tick 61 every one of the nine chunks must be gone, and far with them.
        helper.m_177306_(61, () -> {
            check(helper, !SnowConversion.ready(level, far), "still ready after the chunks went");
            helper.m_177412_();
        });
    }
}
