/*
 * Game tests for dyeing snowcats with dye items. Each test lays ground and places a cat through
 * SnowcatGameTests, brings in players, and uses a dye stack on the cat through use. It then checks
 * the resulting colours with painted, the dye left in hand with held, and any chat message with
 * told, and finishes with done. The persistence tests also copy a cat through a saved tag, or pick
 * it up and place it again as an item, and expect the same two colours back.
 */
package dev.sytalio.common.cat;

import dev.sytalio.common.TestPlayers;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** What a {@linkplain DyeColor dye} does on a snowcat: dyeing the body, or the trim while sneaking, who
 *  may do it, and whether the colours are kept. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class CatDyeGameTests {

    /** Puts {@code count} of the dye in the main hand and uses it on the cat, sneaking or not. */
    private static void use(SnowcatEntity cat, ServerPlayer player, DyeColor dye, int count, boolean sneaking) {
        // count is the stack size put in the main hand; a used dye shows as one fewer.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(DyeItem.m_41082_(dye), count));
        // Sneaking is set only for this one interaction and cleared afterwards, so a later call on
        // the same player starts standing unless it asks otherwise.
        player.m_20260_(sneaking);
        cat.m_6096_(player, InteractionHand.MAIN_HAND);
        player.m_20260_(false);
    }

    /**
     * The size of the main-hand stack: a stack of 2 reads 1 after one dye is used, and stays 2
     * when the cat refused it.
     */
    private static int held(ServerPlayer player) {
        return player.m_21205_().m_41613_();
    }

    /**
     * True when any message the player heard is translatable with the snowcat key prefix plus the
     * given suffix; for example "driven" matches "message.sytalio.snowcat.driven".
     */
    private static boolean told(ServerPlayer player, String message) {
        return TestPlayers.heard(player).stream().anyMatch(said ->
                said.m_214077_() instanceof TranslatableContents translatable
                        && translatable.m_237508_().equals("message.sytalio.snowcat." + message));
    }

    /**
     * Wraps SnowcatGameTests.players and clears the flag on every player before the body runs, so
     * held counts drop after a dye is used; aCreativePlayerKeepsTheDye calls players directly and
     * sets the flag instead.
     */
    private static void survivors(GameTestHelper helper, int count, Consumer<List<ServerPlayer>> body) {
        SnowcatGameTests.players(helper, count, players -> {
            // Not building instantly, so dye is used up.
            players.forEach(player -> player.m_150110_().f_35937_ = false);
            body.accept(players);
        });
    }

    /**
     * Both colours must match exactly, as packed RGB integers.
     */
    private static boolean painted(SnowcatEntity cat, int body, int trim) {
        return cat.bodyColour() == body && cat.trimColour() == trim;
    }

    /**
     * Failure text with each colour as six hex digits; body 0x123456 and trim 0xABCDEF give
     * "painted 123456 and ABCDEF".
     */
    private static String paint(SnowcatEntity cat) {
        return String.format("painted %06X and %06X", cat.bodyColour(), cat.trimColour());
    }

    @GameTest(m_177046_ = "lift")
    public static void theOwnerDyesBodyThenTrim(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = SnowcatGameTests.cat(helper, 5.5, 2, 10.5);
        survivors(helper, 1, players -> {
            ServerPlayer owner = players.get(0);
            // Making this player the owner is what lets both uses below go through.
            cat.setOwner(owner.m_20148_());

            // Two dyes in hand, so one used leaves held at 1.
            use(cat, owner, DyeColor.BLUE, 2, false);
            int blue = SnowcatEntity.rgb(DyeColor.BLUE);
            // TRIM_WHITE is the trim an undyed cat starts with, so only the body changed; one of the
            // two dyes was used.
            SnowcatGameTests.check(helper, painted(cat, blue, SnowcatEntity.TRIM_WHITE), paint(cat));
            SnowcatGameTests.check(helper, held(owner) == 1, "holds " + held(owner));

            // Sneaking dyes the trim instead.
            use(cat, owner, DyeColor.YELLOW, 2, true);
            SnowcatGameTests.check(helper, painted(cat, blue, SnowcatEntity.rgb(DyeColor.YELLOW)), paint(cat));
            SnowcatGameTests.check(helper, held(owner) == 1, "holds " + held(owner));

            // Dyeing neither boards nor picks up the cat.
            SnowcatGameTests.check(helper, !owner.m_20159_() && !cat.m_213877_(), "boarded or picked up");
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aStrangerCannotDye(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = SnowcatGameTests.cat(helper, 5.5, 2, 10.5);
        // With a random owner, neither the sneaking nor the standing use may change the default
        // BODY_RED and TRIM_WHITE or take any of the two dyes.
        cat.setOwner(UUID.randomUUID()); // owned by someone else
        survivors(helper, 1, players -> {
            ServerPlayer stranger = players.get(0);
            for (boolean sneaking : new boolean[] { false, true }) {
                use(cat, stranger, DyeColor.BLUE, 2, sneaking);
                SnowcatGameTests.check(helper, painted(cat, SnowcatEntity.BODY_RED, SnowcatEntity.TRIM_WHITE),
                        paint(cat));
                SnowcatGameTests.check(helper, held(stranger) == 2 && !stranger.m_20159_(),
                        "holds " + held(stranger));
            }
            SnowcatGameTests.check(helper, told(stranger, "not_yours_dye"), "not told");

            // An operator may dye any cat.
            ServerPlayer operator = TestPlayers.join(helper, UUID.randomUUID(), 2);
            try {
                // The operator joins outside survivors, so the flag is cleared here by hand for
                // the dye to be used up.
                operator.m_150110_().f_35937_ = false;
                use(cat, operator, DyeColor.BLUE, 2, false);
                SnowcatGameTests.check(helper, cat.bodyColour() == SnowcatEntity.rgb(DyeColor.BLUE)
                        && held(operator) == 1, "an operator could not: " + paint(cat));
            } finally {
                // In finally, so the operator is removed whatever happens in the try block.
                TestPlayers.leave(operator);
            }
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void noDyeingADrivenCat(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = SnowcatGameTests.cat(helper, 5.5, 2, 10.5);
        survivors(helper, 3, players -> {
            ServerPlayer driver = players.get(0);
            ServerPlayer other = players.get(2);
            // Player 0 boards first and is the one the cat takes as its driver; player 2 stays on
            // foot to dye.
            driver.m_20329_(cat);

            use(cat, other, DyeColor.BLUE, 2, false);
            SnowcatGameTests.check(helper, painted(cat, SnowcatEntity.BODY_RED, SnowcatEntity.TRIM_WHITE),
                    paint(cat));
            SnowcatGameTests.check(helper, held(other) == 2 && !other.m_20159_(), "used up or boarded");
            SnowcatGameTests.check(helper, told(other, "driven"), "not told");

            // With only a passenger aboard, dyeing works again.
            players.get(1).m_20329_(cat);
            // Dismounting only after player 1 has boarded leaves the cat with one rider, player 1,
            // whom the test treats as a passenger rather than a driver.
            driver.m_8127_();
            use(cat, other, DyeColor.BLUE, 2, false);
            SnowcatGameTests.check(helper, cat.bodyColour() == SnowcatEntity.rgb(DyeColor.BLUE)
                    && held(other) == 1, "with only a passenger: " + paint(cat));
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void theSameColourUsesNoDye(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = SnowcatGameTests.cat(helper, 5.5, 2, 10.5);
        survivors(helper, 1, players -> {
            ServerPlayer owner = players.get(0);

            int blue = SnowcatEntity.rgb(DyeColor.BLUE);
            // Body and trim both start blue, so a blue dye, sneaking or not, changes nothing and
            // must leave both dyes in hand.
            cat.setColours(blue, blue);
            for (boolean sneaking : new boolean[] { false, true }) {
                use(cat, owner, DyeColor.BLUE, 2, sneaking);
                SnowcatGameTests.check(helper, held(owner) == 2 && !owner.m_20159_(), "holds " + held(owner));
            }
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aCreativePlayerKeepsTheDye(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = SnowcatGameTests.cat(helper, 5.5, 2, 10.5);
        SnowcatGameTests.players(helper, 1, players -> {
            ServerPlayer builder = players.get(0);

            // Set to true here rather than cleared, so a one-dye stack should still hold 1 after
            // the cat turns green.
            builder.m_150110_().f_35937_ = true;
            use(cat, builder, DyeColor.GREEN, 1, false);
            SnowcatGameTests.check(helper, cat.bodyColour() == SnowcatEntity.rgb(DyeColor.GREEN), paint(cat));
            SnowcatGameTests.check(helper, held(builder) == 1, "holds " + held(builder));
        });
        SnowcatGameTests.done(helper);
    }

    /** Colours are kept through saving and loading, and through picking the cat up and placing it again. */
    @GameTest(m_177046_ = "lift")
    public static void coloursStayThroughPickingUpAndPlacing(GameTestHelper helper) {
        // Runs once for each cat type; each pass lays ground, places its own cat, and discards all
        // cats at the end so the next pass starts without them.
        for (EntityType<SnowcatEntity> type : List.of(CatRegistry.COMPACT.get(), CatRegistry.FULL.get())) {
            SnowcatGameTests.ground(helper);
            SnowcatEntity cat = SnowcatGameTests.cat(helper, type, 5.5, 2, 10.5);
            cat.setColours(0x123456, 0xABCDEF);
            // Saved and loaded into a new entity, as the world does.
            CompoundTag saved = cat.m_20240_(new CompoundTag());
            SnowcatEntity loaded = new SnowcatEntity(type, helper.m_177100_());
            loaded.m_20258_(saved);
            SnowcatGameTests.check(helper, painted(loaded, 0x123456, 0xABCDEF), "saved, " + paint(loaded));

            survivors(helper, 1, players -> {
                ServerPlayer owner = players.get(0);
                // Still the owner from survivors' players; sneaking turns the interaction into a
                // pick-up instead of dyeing.
                owner.m_20260_(true); // pick up is bound to sneak
                cat.m_6096_(owner, InteractionHand.MAIN_HAND);
                owner.m_20260_(false);
                // Searches the main inventory for the item matching this type; the empty stack
                // stands in when none is found, so the next check fails instead of throwing.
                ItemStack item = owner.m_150109_().f_35974_.stream()
                        .filter(stack -> stack.m_150930_(CatRegistry.itemFor(type)))
                        .findFirst().orElse(ItemStack.f_41583_);
                SnowcatGameTests.check(helper, !item.m_41619_(), "not picked up");

                // The cat is placed again twenty blocks further along z from where it was picked
                // up, from the same item stack.
                Optional<SnowcatEntity> again = SnowcatItem.place(helper.m_177100_(), owner,
                        helper.m_177227_(new Vec3(5.5, 2, 30.5)), 0, item);
                SnowcatGameTests.check(helper, again.isPresent() && painted(again.get(), 0x123456, 0xABCDEF),
                        "placed " + again.map(CatDyeGameTests::paint));
            });
            // Discards every cat in the test area, including the placed one and the one picked up,
            // before the next type runs.
            SnowcatGameTests.cats(helper).forEach(Entity::m_146870_);
        }
        SnowcatGameTests.done(helper);
    }

    /** An undyed cat, picked up, gives an item with no tag. */
    @GameTest(m_177046_ = "lift")
    public static void anUndyedCatsItemIsPlain(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = SnowcatGameTests.cat(helper, 5.5, 2, 10.5);
        survivors(helper, 1, players -> {
            ServerPlayer owner = players.get(0);
            owner.m_20260_(true); // pick up is bound to sneak
            cat.m_6096_(owner, InteractionHand.MAIN_HAND);
            owner.m_20260_(false);
            // Only the compact item is searched for, since the cat here comes from
            // SnowcatGameTests.cat without a type.
            ItemStack item = owner.m_150109_().f_35974_.stream()
                    .filter(stack -> stack.m_150930_(CatRegistry.COMPACT_ITEM.get()))
                    .findFirst().orElse(ItemStack.f_41583_);
            SnowcatGameTests.check(helper, !item.m_41619_(), "not picked up");
            // An item made from an undyed cat must carry no tag at all; the failure text shows
            // whatever tag it has.
            SnowcatGameTests.check(helper, !item.m_41782_(), "tagged " + item.m_41783_());
        });
        SnowcatGameTests.done(helper);
    }

    /** Cats saved without colours read as the original red and white. */
    @GameTest(m_177046_ = "lift")
    public static void aCatSavedBeforeDyesIsRedAndWhite(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = SnowcatGameTests.cat(helper, 5.5, 2, 10.5);
        // The cat is saved as placed, with its default colours, and the two colour keys are
        // removed from the tag before it is loaded into a new compact cat.
        CompoundTag saved = cat.m_20240_(new CompoundTag());
        // A save from before dyes wrote no colours at all.
        saved.m_128473_("Body");
        saved.m_128473_("Trim");
        SnowcatEntity loaded = new SnowcatEntity(CatRegistry.COMPACT.get(), helper.m_177100_());
        loaded.m_20258_(saved);
        // With no colour keys in the tag, loading must fall back to BODY_RED and TRIM_WHITE.
        SnowcatGameTests.check(helper, painted(loaded, SnowcatEntity.BODY_RED, SnowcatEntity.TRIM_WHITE),
                paint(loaded));
        SnowcatGameTests.done(helper);
    }
}
