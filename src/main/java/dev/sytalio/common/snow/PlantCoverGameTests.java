/*
 * Game tests that plant blocks in a strip lifted SKY blocks above the "lift" template, cover them
 * with snow either directly through PlantCover.cover or through Storms.fall and Storms.settle, and
 * compare the cover with plain sloped snow. World tests start from meadow, act on the level at
 * world positions from abs, and read cells back through the relative sky form. Each expectation
 * goes through check, and most world tests finish with done, which clears the whole strip, floor
 * included, before m_177412_. A few tests build states, entities or tag files without touching the
 * world and call m_177412_ directly.
 */
package dev.sytalio.common.snow;

import dev.sytalio.SytaLio;
import dev.sytalio.common.TestPlayers;
import dev.sytalio.item.SnowShovelItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for snow that covers a plant.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class PlantCoverGameTests {

    /**
     * Only a false condition reaches m_177284_, so a passing check has no effect; the message is
     * still built either way, so callers can concatenate states freely.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.m_177284_(message);
    }

    /** The tests run this far above the template. */
    private static final int SKY = 300;
    private static final int GROUND = 2;
    /**
     * Side of the square strip in x and z; loops run from 0 to WIDE minus 1, while the entity box
     * in empty reaches coordinate WIDE so it spans the whole last block.
     */
    private static final int WIDE = 11;
    /**
     * Topmost relative height that empty clears; the tests place and read cells no higher than y
     * 3.
     */
    private static final int HIGHEST = 10;
    /**
     * Adds SKY to y only, so sky(3, 2, 3) is the relative position (3, 302, 3).
     */
    private static BlockPos sky(int x, int y, int z) { return new BlockPos(x, SKY + y, z); }

    /**
     * Hands the lifted relative position to m_177449_, giving the world position that direct level
     * calls such as PlantCover.cover, Storms.fall and m_7731_ take.
     */
    private static BlockPos abs(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177449_(sky(x, y, z));
    }

    /**
     * One shared settings value passed to every Storms.fall call in this class, so each storm test
     * runs with the same arguments.
     */
    private static final SnowSettings.Values USUAL =
            new SnowSettings.Values(true, 4500, 24, 4000);

    /** Clears the strip from {@code lowest} up and removes every entity there but players. */
    private static void empty(GameTestHelper helper, int lowest) {
        // Walks from HIGHEST down to lowest, setting every cell of each WIDE by WIDE layer to
        // Blocks.f_50016_.
        for (int y = HIGHEST; y >= lowest; y--)
            for (int x = 0; x < WIDE; x++)
                for (int z = 0; z < WIDE; z++)
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);

        // The box runs from the world corner of the lowest cleared layer to the world position of
        // (WIDE, HIGHEST, WIDE), so it holds every cleared cell.
        AABB area = new AABB(abs(helper, 0, lowest, 0), abs(helper, WIDE, HIGHEST, WIDE));
        // Players are left out because the tests that add one remove it themselves through
        // TestPlayers.leave in a finally block; each other entity in the box goes to m_146870_.
        helper.m_177100_().m_6443_(Entity.class, area, entity -> !(entity instanceof Player))
                .forEach(Entity::m_146870_);
    }

    /** A clear strip with a floor to plant on. */
    private static void meadow(GameTestHelper helper) {
        // Clears only from y 2 up, since layers 0 and 1 are overwritten just below.
        empty(helper, 2);
        // Layer 0 gets Blocks.f_50069_ and layer 1 gets Blocks.f_50440_ in every column, so plants
        // placed at y 2 have a floor at y 1.
        for (int x = 0; x < WIDE; x++)
            for (int z = 0; z < WIDE; z++) {
                helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(sky(x, 1, z), Blocks.f_50440_);
            }
    }

    /**
     * Clears from y 0, unlike meadow's y 2, so the floor that meadow laid goes too before
     * m_177412_.
     */
    private static void done(GameTestHelper helper) {
        empty(helper, 0);
        helper.m_177412_();
    }

    private static BlockState block(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177232_(sky(x, y, z));
    }

    /**
     * Reads the state through the relative path but passes the world position from abs to
     * m_60812_, together with the level.
     */
    private static VoxelShape collision(GameTestHelper helper, int x, int y, int z) {
        return block(helper, x, y, z).m_60812_(helper.m_177100_(), abs(helper, x, y, z));
    }

    /** A cover counts as snow of its depth and holds the plant. */
    @GameTest(m_177046_ = "lift")
    public static void coveredSnowIsSnow(GameTestHelper helper) {
        meadow(helper);
        BlockState poppy = Blocks.f_50112_.m_49966_();
        // The flower must already stand in the cell, since the check below expects plantUnder to
        // return this same state after cover.
        helper.m_177252_(sky(3, 2, 3), poppy);
        // The cover and the plain slope at (7, 2, 7) take the same arguments 2, 2, false, so each
        // comparison below is like for like.
        PlantCover.cover(helper.m_177100_(), abs(helper, 3, 2, 3), 2, 2, false);
        helper.m_177252_(sky(7, 2, 7), SlopeSnowBlock.of(2, 2, false));

        BlockState state = block(helper, 3, 2, 3);
        check(helper, state.m_60734_() == SnowRegistry.COVERED.get(), "not the covering block: " + state);
        check(helper, SnowWorld.isSnow(state), "not taken for snow");
        // SnowStacks.eighths must read the cover as 2, the layers value given to cover.
        check(helper, SnowStacks.eighths(state) == 2, "wrong depth");
        check(helper, poppy.equals(PlantCover.plantUnder(helper.m_177100_(), abs(helper, 3, 2, 3))),
                "the plant is not held");

        /* It collides like plain snow of the same depth. */
        VoxelShape covered = collision(helper, 3, 2, 3);
        VoxelShape plain = collision(helper, 7, 2, 7);
        // The tops of both shapes on the Y axis must be equal, and Shapes.m_83157_ with
        // BooleanOp.f_82687_ must report false for the pair.
        check(helper, covered.m_83297_(Direction.Axis.Y) == plain.m_83297_(Direction.Axis.Y)
                && !Shapes.m_83157_(covered, plain, BooleanOp.f_82687_),
                "collides differently from plain snow: " + covered + " against " + plain);
        done(helper);
    }

    /** The vanilla tags that plain snow and the covering block both have to be in. */
    private static final List<TagKey<Block>> SNOW_TAGS = Stream.of("snow", "mineable/shovel",
                    "animals_spawnable_on", "foxes_spawnable_on", "wolves_spawnable_on", "rabbits_spawnable_on")
            .map(name -> TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name)))
            .toList();

    @GameTest(m_177046_ = "lift")
    public static void coveredSnowSitsInEverySnowTag(GameTestHelper helper) {
        // SNOW_TAGS comes from Stream.toList, which cannot be added to, so a copy takes the mod's
        // own ski_surface tag.
        List<TagKey<Block>> tags = new ArrayList<>(SNOW_TAGS);
        tags.add(TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("sytalio", "ski_surface")));
        BlockState plain = SnowRegistry.SLOPED.get().m_49966_();
        BlockState covered = SnowRegistry.COVERED.get().m_49966_();
        // Default states of both blocks are tested against every tag, so a tag that only one of
        // them lacks is named by its location f_203868_.
        for (TagKey<Block> tag : tags) {
            check(helper, plain.m_204336_(tag), "plain snow is not in " + tag.f_203868_());
            check(helper, covered.m_204336_(tag), "covered snow is not in " + tag.f_203868_());
        }
        // No world cell was changed, so m_177412_ is called directly rather than through done.
        helper.m_177412_();
    }

    /** A cover drops what plain snow of the same depth drops. */
    @GameTest(m_177046_ = "lift")
    public static void coveredSnowDropsWhatSlopedSnowDoes(GameTestHelper helper) {
        meadow(helper);
        helper.m_177245_(sky(3, 2, 3), Blocks.f_50112_);
        // Both cells use depth 4 with powder 0, and the drop lists of the cover and the plain
        // slope are compared.
        PlantCover.cover(helper.m_177100_(), abs(helper, 3, 2, 3), 4, 0, false);
        helper.m_177252_(sky(7, 2, 7), SlopeSnowBlock.of(4, 0, false));

        // The same player and the same fresh Items.f_42389_ stack go to both drop calls, so any
        // difference comes from the two states alone.
        Player player = helper.m_177368_();
        ItemStack shovel = new ItemStack(Items.f_42389_);
        List<ItemStack> covered = Block.m_49874_(block(helper, 3, 2, 3), helper.m_177100_(),
                abs(helper, 3, 2, 3), null, player, shovel);
        List<ItemStack> plain = Block.m_49874_(block(helper, 7, 2, 7), helper.m_177100_(),
                abs(helper, 7, 2, 7), null, player, shovel);
        // Equal sizes and a non-empty plain list are both required, so two empty lists fail; the
        // pairs are then matched in order by m_150942_ and by m_41613_, so a reordering also
        // counts as a difference.
        check(helper, covered.size() == plain.size() && !plain.isEmpty(),
                "different drops: " + covered + " and " + plain);
        for (int i = 0; i < plain.size(); i++)
            check(helper, ItemStack.m_150942_(covered.get(i), plain.get(i))
                            && covered.get(i).m_41613_() == plain.get(i).m_41613_(),
                    "different drops: " + covered + " and " + plain);
        done(helper);
    }

    /** The held plant survives saving and loading. */
    @GameTest(m_177046_ = "lift")
    public static void thePlantIsSavedAndLoaded(GameTestHelper helper) {
        // No block is placed; the entity is built directly at a world position with the default
        // cover state.
        BlockPos pos = abs(helper, 3, 2, 3);
        BlockState snow = SnowRegistry.COVERED.get().m_49966_();
        PlantedSnowEntity entity = new PlantedSnowEntity(pos, snow);
        entity.setPlant(Blocks.f_50035_.m_49966_());

        // m_187480_ writes the entity to a tag and BlockEntity.m_155241_ rebuilds one from it at
        // the same position and state, so the plant has to pass through saving and loading.
        CompoundTag tag = entity.m_187480_();
        BlockEntity loaded = BlockEntity.m_155241_(pos, snow, tag);
        check(helper, loaded instanceof PlantedSnowEntity, "not loaded as the covering entity: " + loaded);
        check(helper, Blocks.f_50035_.m_49966_().equals(((PlantedSnowEntity) loaded).plant()),
                "the plant came back as " + ((PlantedSnowEntity) loaded).plant());
        helper.m_177412_();
    }

    /** Only plants of the tags can be covered, and of a double plant only its lower half. */
    @GameTest(m_177046_ = "lift")
    public static void onlyPlantsOfTheTagsAreCovered(GameTestHelper helper) {
        // The default state of each of these nine blocks must be coverable.
        for (Block block : List.of(Blocks.f_50112_, Blocks.f_50111_, Blocks.f_50034_,
                Blocks.f_50035_, Blocks.f_50036_, Blocks.f_50746_, Blocks.f_50747_,
                Blocks.f_271334_, Blocks.f_220831_))
            check(helper, PlantCover.covers(block.m_49966_()), block + " is not covered");
        // These six double plants are accepted in their default state, but refused once
        // DoublePlantBlock.f_52858_ is set to UPPER.
        for (Block block : List.of(Blocks.f_50359_, Blocks.f_50360_, Blocks.f_50357_,
                Blocks.f_50358_, Blocks.f_50356_, Blocks.f_50355_)) {
            check(helper, PlantCover.covers(block.m_49966_()), block + " is not covered");
            check(helper, !PlantCover.covers(block.m_49966_()
                            .m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER)),
                    block + " upper half is covered");
        }
        // Four states that must be refused; Blocks.f_50092_ among them is also the crop that
        // cropsAreLeftAlone places.
        for (BlockState state : List.of(Blocks.f_50092_.m_49966_(), Blocks.f_50249_.m_49966_(),
                Blocks.f_50069_.m_49966_(), Blocks.f_50016_.m_49966_()))
            check(helper, !PlantCover.covers(state), state + " is covered");
        helper.m_177412_();
    }

    /** The tag file names the expected plants and plant tags. */
    @GameTest(m_177046_ = "lift")
    public static void theTagFileNamesThePlants(GameTestHelper helper) throws IOException {
        // The tag is read as raw text from the classpath rather than through the registry, so the
        // test checks the exact entries written in the file.
        String path = "/data/sytalio/tags/blocks/snow_covers.json";
        try (InputStream in = PlantCoverGameTests.class.getResourceAsStream(path)) {
            check(helper, in != null, "no " + path);
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Each name is searched with its double quotes, so an entry only matches as a whole
            // JSON string and not inside a longer name.
            for (String name : List.of("#minecraft:small_flowers", "#minecraft:saplings",
                    "minecraft:grass", "minecraft:fern", "minecraft:dead_bush"))
                check(helper, text.contains("\"" + name + "\""), name + " is not in the tag file");
        }
        helper.m_177412_();
    }

    /** Lets one snowfall land on the column. */
    private static boolean fall(GameTestHelper helper, int x, int z) {
        // Storms.fall takes only the column's world x and z, so the y of 0 here plays no part.
        BlockPos at = abs(helper, x, 0, z);
        return Storms.fall(helper.m_177100_(), at.m_123341_(), at.m_123343_(), USUAL);
    }

    /**
     * A cell passes only as the covering block with exactly the given LAYERS and POWDER, PACKED
     * false, and a plantUnder state equal to plant; after one fall on a bare flower the
     * expectation is 1 and 1.
     */
    private static void holdsCover(GameTestHelper helper, int x, int y, int z,
            int layers, int powder, BlockState plant) {
        BlockState state = block(helper, x, y, z);
        check(helper, state.m_60734_() == SnowRegistry.COVERED.get()
                        && state.m_61143_(SlopeSnowBlock.LAYERS) == layers
                        && state.m_61143_(SlopeSnowBlock.POWDER) == powder
                        && !state.m_61143_(SlopeSnowBlock.PACKED),
                "expected a cover of " + layers + "/" + powder + " at " + x + " " + y + " " + z
                        + ", found " + state);
        check(helper, plant.equals(PlantCover.plantUnder(helper.m_177100_(), abs(helper, x, y, z))),
                "the cover holds " + PlantCover.plantUnder(helper.m_177100_(), abs(helper, x, y, z))
                        + ", not " + plant);
    }

    /** A storm covers each kind of plant and keeps it. */
    @GameTest(m_177046_ = "lift")
    public static void aStormCoversEachKindOfPlant(GameTestHelper helper) {
        meadow(helper);
        List<BlockState> plants = List.of(
                Blocks.f_50112_.m_49966_(),   /* a small flower */
                Blocks.f_50035_.m_49966_(),
                Blocks.f_50034_.m_49966_(),
                Blocks.f_50036_.m_49966_());
        // 1 + 2 * i puts the four plants at x 1, 3, 5 and 7 of row z 3, with an empty column
        // between each.
        for (int i = 0; i < plants.size(); i++)
            helper.m_177252_(sky(1 + 2 * i, 2, 3), plants.get(i));

        // Each column gets exactly one fall, which must leave a cover of 1 layer and 1 powder over
        // the plant placed there.
        for (int i = 0; i < plants.size(); i++) {
            check(helper, fall(helper, 1 + 2 * i, 3), "nothing fell on " + plants.get(i));
            holdsCover(helper, 1 + 2 * i, 2, 3, 1, 1, plants.get(i));
        }
        done(helper);
    }

    /** More snow falling on a cover keeps the plant. */
    @GameTest(m_177046_ = "lift")
    public static void moreSnowOnACoverKeepsThePlant(GameTestHelper helper) {
        meadow(helper);
        helper.m_177245_(sky(3, 2, 3), Blocks.f_50112_);
        // Three falls must leave 3 layers and 3 powder, one of each per fall, still over the
        // flower.
        for (int i = 0; i < 3; i++)
            check(helper, fall(helper, 3, 3), "nothing fell the " + i + "th time");
        holdsCover(helper, 3, 2, 3, 3, 3, Blocks.f_50112_.m_49966_());
        done(helper);
    }

    /** Snow neither covers nor changes a crop. */
    @GameTest(m_177046_ = "lift")
    public static void cropsAreLeftAlone(GameTestHelper helper) {
        meadow(helper);
        // Blocks.f_50093_ replaces the floor at y 1 under the crop Blocks.f_50092_.
        helper.m_177245_(sky(1, 1, 3), Blocks.f_50093_);
        helper.m_177245_(sky(1, 2, 3), Blocks.f_50092_);
        // A loop over one x; low and high are read before the fall and compared by reference
        // afterwards, so any change of state at y 2 or y 3 fails.
        for (int x : new int[] { 1 }) {
            BlockState low = block(helper, x, 2, 3), high = block(helper, x, 3, 3);
            check(helper, !fall(helper, x, 3), "snow fell on " + low);
            check(helper, block(helper, x, 2, 3) == low && block(helper, x, 3, 3) == high,
                    "changed at " + low);
        }
        done(helper);
    }

    /** Snow does not cover a plant where a player stands. */
    @GameTest(m_177046_ = "lift")
    public static void nobodyIsCoveredOver(GameTestHelper helper) {
        meadow(helper);
        helper.m_177245_(sky(5, 2, 5), Blocks.f_50112_);
        // The player added by TestPlayers.join is removed in the finally block, even when a check
        // above fails.
        ServerPlayer player = TestPlayers.join(helper);
        try {
            player.m_143403_(GameType.SURVIVAL);
            // m_177227_ turns the relative centre of the flower's cell, (5.5, SKY + 2, 5.5), into
            // world coordinates for m_6021_.
            Vec3 at = helper.m_177227_(new Vec3(5.5, SKY + 2, 5.5));
            player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            // With the player in the cell, the fall must report nothing and the flower must
            // remain.
            check(helper, !fall(helper, 5, 5), "snow fell on someone");
            check(helper, block(helper, 5, 2, 5).m_60713_(Blocks.f_50112_),
                    "the plant is now " + block(helper, 5, 2, 5));
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /** A plant lit by a nearby light is not covered. */
    @GameTest(m_177046_ = "lift")
    public static void aLitPlantIsNotCovered(GameTestHelper helper) {
        meadow(helper);
        /* A light source right beside the plant. */
        helper.m_177245_(sky(2, 2, 2), Blocks.f_50081_);
        helper.m_177245_(sky(3, 2, 2), Blocks.f_50112_);
        // The checks run in the runnable given to m_177306_ with 10 ticks, and done is called
        // inside it, so the strip is cleared only after they run.
        helper.m_177306_(10L, () -> {
            check(helper, !fall(helper, 3, 2), "snow fell on a lit plant");
            check(helper, block(helper, 3, 2, 2).m_60713_(Blocks.f_50112_),
                    "the plant is now " + block(helper, 3, 2, 2));
            done(helper);
        });
    }

    /** Plants a flower and covers it with the given snow. */
    private static BlockPos covered(GameTestHelper helper, int x, int z, int layers, int powder) {
        // Places the flower through the relative path, covers it at its world position with false
        // as the last argument, and returns that world position for the caller's level calls.
        helper.m_177245_(sky(x, 2, z), Blocks.f_50112_);
        PlantCover.cover(helper.m_177100_(), abs(helper, x, 2, z), layers, powder, false);
        return abs(helper, x, 2, z);
    }

    /**
     * Passes only when the flower is back at y 2 of the column; how names the step in the failure
     * message.
     */
    private static void isPlant(GameTestHelper helper, int x, int z, String how) {
        check(helper, block(helper, x, 2, z).m_60713_(Blocks.f_50112_),
                how + ": the cell is " + block(helper, x, 2, z));
    }

    /** When the cover melts, the plant comes back. */
    @GameTest(m_177046_ = "lift")
    public static void theMeltBringsThePlantBack(GameTestHelper helper) {
        meadow(helper);
        helper.m_177245_(sky(2, 2, 2), Blocks.f_50081_);
        helper.m_177306_(10L, () -> {
            // The cover of 1 layer and no powder is made at (3, 2, 2), right beside the light at
            // (2, 2, 2), after the 10 tick wait.
            BlockPos at = covered(helper, 3, 2, 1, 0);
            // The state is read from the level at the world position, and its tick m_222972_ gets
            // the level's own random source f_46441_.
            BlockState state = helper.m_177100_().m_8055_(at);
            /* A random tick, run by hand, melts the snow. */
            state.m_222972_(helper.m_177100_(), at, helper.m_177100_().f_46441_);
            // After that one tick the flower must stand in the cell again.
            isPlant(helper, 3, 2, "after the melt");
            done(helper);
        });
    }

    /** Breaking the snow gives the plant back. */
    @GameTest(m_177046_ = "lift")
    public static void breakingTheSnowBringsThePlantBack(GameTestHelper helper) {
        meadow(helper);
        // A cover of 2 layers and 2 powder, then m_46961_ with false at its world position.
        BlockPos at = covered(helper, 3, 3, 2, 2);
        helper.m_177100_().m_46961_(at, false);
        isPlant(helper, 3, 3, "after breaking it");
        done(helper);
    }

    /** The shovel takes the snow a plant has, but never the plant. */
    @GameTest(m_177046_ = "lift")
    public static void theShovelBringsThePlantBack(GameTestHelper helper) {
        meadow(helper);
        // A cover of 1 layer and 1 powder; the shovel's load is set to 0 first so the check
        // afterwards tells exactly what it took.
        BlockPos at = covered(helper, 5, 5, 1, 1);
        ServerPlayer player = TestPlayers.join(helper);
        try {
            player.m_143403_(GameType.SURVIVAL);
            ItemStack shovel = new ItemStack(SytaLio.SNOW_SHOVEL.get());
            SnowShovelItem.setLoad(shovel, 0);
            player.m_21008_(InteractionHand.MAIN_HAND, shovel);
            /* Stand the player above the cover. */
            Vec3 above = Vec3.m_82539_(at).m_82520_(0, 3, 0);
            player.m_6027_(above.f_82479_, above.f_82480_, above.f_82481_);
            // dig must remove the snow and leave the flower, and the load going from 0 to 1 is
            // what this thin cover must add.
            SnowShovelItem.dig(player, at);
            isPlant(helper, 5, 5, "after the shovel");
            check(helper, SnowShovelItem.load(shovel) == 1,
                    "the shovel took " + SnowShovelItem.load(shovel));
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /** Replacing a cover with plain snow keeps the cover and its plant. */
    @GameTest(m_177046_ = "lift")
    public static void replacingWithPlainSnowKeepsThePlant(GameTestHelper helper) {
        meadow(helper);
        BlockPos at = covered(helper, 3, 3, 2, 2);
        // Setting packed plain snow of 3 layers with flag 3 must leave the covering block in place
        // with LAYERS 3, PACKED true and POWDER 0, still holding the flower.
        helper.m_177100_().m_7731_(at, SlopeSnowBlock.of(3, 0, true), 3);
        BlockState now = block(helper, 3, 2, 3);
        check(helper, now.m_60734_() == SnowRegistry.COVERED.get()
                        && now.m_61143_(SlopeSnowBlock.LAYERS) == 3
                        && now.m_61143_(SlopeSnowBlock.PACKED)
                        && now.m_61143_(SlopeSnowBlock.POWDER) == 0,
                "expected the cover to carry on as packed snow of 3, found " + now);
        check(helper, Blocks.f_50112_.m_49966_().equals(PlantCover.plantUnder(helper.m_177100_(), at)),
                "the plant is " + PlantCover.plantUnder(helper.m_177100_(), at));
        /* Removing the snow still gives the plant back. */
        helper.m_177100_().m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        isPlant(helper, 3, 3, "after the snow went");
        done(helper);
    }

    /** Replacing a cover with any other block loses the plant. */
    @GameTest(m_177046_ = "lift")
    public static void replacingWithAnythingElseLosesThePlant(GameTestHelper helper) {
        meadow(helper);
        BlockPos at = covered(helper, 3, 3, 2, 2);
        // Blocks.f_50069_ replaces the cover first, so when the cell is then set to
        // Blocks.f_50016_ no flower may come back and the cell must test m_60795_.
        helper.m_177100_().m_7731_(at, Blocks.f_50069_.m_49966_(), 3);
        helper.m_177100_().m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        check(helper, block(helper, 3, 2, 3).m_60795_(),
                "the cell is " + block(helper, 3, 2, 3));
        done(helper);
    }

    /** A plant stands on the ground and dies with it. */
    @GameTest(m_177046_ = "lift")
    public static void aPlantWithoutGroundDoesNotFloat(GameTestHelper helper) {
        meadow(helper);
        BlockPos at = covered(helper, 3, 3, 1, 1);
        // The floor under the cover is set with flag 18, then the cover itself with flag 3; with
        // no ground left the cell must end as m_60795_, not as a flower.
        helper.m_177100_().m_7731_(at.m_7495_(), Blocks.f_50016_.m_49966_(), 18);
        helper.m_177100_().m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        check(helper, block(helper, 3, 2, 3).m_60795_(),
                "the cell is " + block(helper, 3, 2, 3));
        done(helper);
    }

    /** A cover removed while moving gives no plant back. */
    @GameTest(m_177046_ = "lift")
    public static void aMovingCoverGivesNothing(GameTestHelper helper) {
        meadow(helper);
        BlockPos at = covered(helper, 3, 3, 1, 1);
        BlockState state = helper.m_177100_().m_8055_(at);
        // m_60753_ is called on the cover's state directly with true as the last argument, the
        // moving case, and afterwards no flower may stand in the cell.
        state.m_60753_(helper.m_177100_(), at, Blocks.f_50016_.m_49966_(), true);
        check(helper, !block(helper, 3, 2, 3).m_60713_(Blocks.f_50112_),
                "a plant was put back while the snow moved");
        done(helper);
    }

    /** Settling thins a cover but never leaves one without snow. */
    @GameTest(m_177046_ = "lift")
    public static void settlingNeverLeavesAnEmptyCoverBehind(GameTestHelper helper) {
        meadow(helper);
        covered(helper, 3, 3, 2, 2);
        // Three settle calls on the column must thin the cover of 2 layers and 2 powder to 1 and 1
        // but not below, so holdsCover still finds a cover with the flower.
        for (int i = 0; i < 3; i++) {
            BlockPos at = abs(helper, 3, 0, 3);
            Storms.settle(helper.m_177100_(), at.m_123341_(), at.m_123343_());
        }
        holdsCover(helper, 3, 2, 3, 1, 1, Blocks.f_50112_.m_49966_());
        done(helper);
    }

    /** A covered sapling stays a sapling and grows no tree, however often it is ticked.
     *  The random ticks are called by hand rather than waited on. */
    @GameTest(m_177046_ = "lift")
    public static void aSaplingWaitsUnderTheSnowAndGrowsNoFurther(GameTestHelper helper) {
        meadow(helper);
        // SaplingBlock.f_55973_ is set to 0 explicitly; holdsCover compares the held plant with
        // this exact state, so any change of that property under the snow fails.
        BlockState sapling = Blocks.f_50746_.m_49966_()
                .m_61124_(SaplingBlock.f_55973_, 0);
        helper.m_177252_(sky(3, 2, 3), sapling);
        check(helper, fall(helper, 3, 3), "snow did not fall on the sapling");
        holdsCover(helper, 3, 2, 3, 1, 1, sapling);

        BlockPos at = abs(helper, 3, 2, 3);
        // 400 ticks run by hand on whatever state is in the cell, read afresh each time, so if one
        // tick changed the cell the next would run on the new state.
        for (int i = 0; i < 400; i++)
            helper.m_177100_().m_8055_(at).m_222972_(helper.m_177100_(), at, helper.m_177100_().f_46441_);
        holdsCover(helper, 3, 2, 3, 1, 1, sapling);
        // The cell above must not be in BlockTags.f_13106_, which is what the test takes as a
        // grown tree.
        check(helper, !helper.m_177100_().m_8055_(at.m_7494_()).m_204336_(BlockTags.f_13106_),
                "a tree grew");
        done(helper);
    }
}
