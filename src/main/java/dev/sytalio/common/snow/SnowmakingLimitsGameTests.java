package dev.sytalio.common.snow;

import com.mojang.authlib.GameProfile;

import dev.sytalio.snow.GunReach;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The rules a gun lays snow by: how far up a hill it can throw, and whose claimed ground it may
 * lay on. Like {@link SnowmakingGameTests}, all of it runs for real on a floor built high above
 * the template.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SnowmakingLimitsGameTests {

    private static final int SKY = 300;

    private static final int LONG = 24;
    private static final int WIDE = 15;

    private static final int GUN_X = 2;
    private static final int GUN_Z = 7;

    private static BlockPos sky(int x, int y, int z) {
        // z starts at 36, past the z 0 to 12 of SnowmakingGameTests and the z 24 of
        // SnowmakingFixesGameTests, so the floors do not overlap.
        return new BlockPos(x, SKY + y, 36 + z);
    }

    /**
     * A fresh floor of stone two deep with the air above it cleared, cold everywhere, a large
     * budget and no remembered claims.
     */
    private static void floor(GameTestHelper helper) {
        // Layers up to 8 are cleared. The pillars reach layer 3, and snow on them starts at layer
        // 4 and may pile higher.
        for (int y = 8; y >= 2; y--)
            for (int x = 0; x < LONG; x++)
                for (int z = 0; z < WIDE; z++)
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
        for (int x = 0; x < LONG; x++)
            for (int z = 0; z < WIDE; z++) {
                helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(sky(x, 1, z), Blocks.f_50069_);
            }
        Snowmaking.cold = (level, x, z) -> true;
        Snowmaking.budget = 100_000;
        // Claims answered in an earlier test would otherwise carry over and refuse snow here.
        Snowmaking.forgetClaims();
    }

    private static void done(GameTestHelper helper) {
        Snowmaking.cold = Storms::snowsAt;
        Snowmaking.budget = SnowmakingSettings.MAX_USUAL;
        Snowmaking.forgetClaims();
        for (int y = 8; y >= 0; y--)
            for (int x = 0; x < LONG; x++)
                for (int z = 0; z < WIDE; z++)
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
        helper.m_177412_();
    }

    /**
     * The depth of a column, in eighths, over every layer the snow on it may have reached.
     */
    private static int snow(GameTestHelper helper, int x, int z) {
        int eighths = 0;
        // This covers layers 2 to 8, the same range floor clears.
        for (int y = 2; y < 9; y++)
            eighths += SnowStacks.eighths(helper.m_177232_(sky(x, y, z)));
        return eighths;
    }

    /**
     * A fan throws too flat to land snow on a block rising right in front of it, but does reach the
     * top of one further out.
     */
    @GameTest(m_177046_ = "lift")
    public static void aGunCannotThrowSnowUpAHillSteeperThanItsAngle(GameTestHelper helper) {
        floor(helper);

        // Two stone pillars two blocks high, one right in front of the gun and one six out.
        for (int x : new int[]{ GUN_X + 1, GUN_X + 6 }) {
            // Each pillar fills layers 2 and 3, so its top snow lies on layer 4.
            helper.m_177245_(sky(x, 2, GUN_Z), Blocks.f_50069_);
            helper.m_177245_(sky(x, 3, GUN_Z), Blocks.f_50069_);
        }

        BlockPos gun = helper.m_177449_(sky(GUN_X, 2, GUN_Z));
        // 4000 calls stay far under the 100000 budget, so only the throw decides where snow lands.
        Snowmaking.lay(helper.m_177100_(), gun, 3, GunReach.Kind.FAN, 4_000, 0);

        // The near pillar is too steep for the throw.
        if (snow(helper, GUN_X + 1, GUN_Z) != 0)
            helper.m_177284_("snow lay on a hill the fan throws too flat to reach");
        // The far pillar is within the throw.
        if (SnowStacks.eighths(helper.m_177232_(sky(GUN_X + 6, 4, GUN_Z))) == 0)
            helper.m_177284_("no snow lay on a hill within the throw");

        done(helper);
    }

    /**
     * A gun lays snow as its owner would place blocks, so claim protection that refuses the owner
     * keeps the gun's snow out too.
     */
    @GameTest(m_177046_ = "lift")
    public static void aGunAsksTheClaimsOfItsOwner(GameTestHelper helper) {
        floor(helper);

        // The UUID is made from a fixed name, so the owner is the same player on every run.
        FakePlayer owner = FakePlayerFactory.get(helper.m_177100_(),
            new GameProfile(UUID.nameUUIDFromBytes("gun owner".getBytes()), "gun-owner"));

        // Placed as a player would place it, so that it records who did.
        helper.m_177252_(sky(GUN_X, 2, GUN_Z), GunRegistry.FAN.get().m_49966_());
        BlockPos at = helper.m_177449_(sky(GUN_X, 2, GUN_Z));
        GunRegistry.FAN.get().m_6402_(helper.m_177100_(), at, helper.m_177100_().m_8055_(at), owner, ItemStack.f_41583_);
        SnowFanBlockEntity fan = helper.m_177347_(sky(GUN_X, 2, GUN_Z));
        if (fan.owner() == null || !fan.owner().getId().equals(owner.m_20148_()))
            helper.m_177284_("the gun did not record who placed it");

        // A stand-in claim: the owner may not place anything from eight blocks ahead of the gun on.
        UUID id = owner.m_20148_();
        // The listener compares world x, since the event reports positions in the world, not
        // relative to the test.
        int claimFrom = helper.m_177449_(sky(GUN_X + 8, 2, GUN_Z)).m_123341_();
        Consumer<BlockEvent.EntityPlaceEvent> claim = event -> {
            // Only the owner's placements are refused. A check without the owner would not be
            // caught here.
            if (event.getEntity() != null && event.getEntity().m_20148_().equals(id)
                && event.getPos().m_123341_() >= claimFrom)
                event.setCanceled(true);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BlockEvent.EntityPlaceEvent.class, claim);
        try {
            // The owner read back from the gun is passed, so the claim is asked about the player
            // the gun recorded.
            Snowmaking.lay(helper.m_177100_(), at, 3, GunReach.Kind.FAN, 4_000, 0, fan.owner());
        } finally {
            // The listener is removed in finally, or it would go on refusing placements in every
            // later test.
            MinecraftForge.EVENT_BUS.unregister(claim);
        }

        // Laid on ground the owner may build on.
        if (snow(helper, GUN_X + 3, GUN_Z) == 0)
            helper.m_177284_("nothing lay on the owner's own ground");
        // Not in the claim.
        for (int x = GUN_X + 8; x <= GUN_X + 14; x++)
            if (snow(helper, x, GUN_Z) != 0)
                helper.m_177284_("snow lay in the claim at x " + x);

        done(helper);
    }

    /** A gun keeps the player who placed it when it is saved and loaded again. */
    @GameTest(m_177046_ = "lift")
    public static void aGunRemembersItsOwnerWhenSaved(GameTestHelper helper) {
        floor(helper);

        FakePlayer owner = FakePlayerFactory.get(helper.m_177100_(),
            new GameProfile(UUID.nameUUIDFromBytes("gun owner".getBytes()), "gun-owner"));
        helper.m_177252_(sky(GUN_X, 2, GUN_Z), GunRegistry.GUN.get().m_49966_());
        BlockPos at = helper.m_177449_(sky(GUN_X, 2, GUN_Z));
        GunRegistry.GUN.get().m_6402_(helper.m_177100_(), at, helper.m_177100_().m_8055_(at), owner, ItemStack.f_41583_);

        SnowGunBlockEntity gun = helper.m_177347_(sky(GUN_X, 2, GUN_Z));
        // The gun is saved and loaded into a new block entity, not the one in the world, so the
        // owner can only come from the tag.
        CompoundTag saved = gun.m_187482_();
        SnowGunBlockEntity loaded = new SnowGunBlockEntity(at, helper.m_177100_().m_8055_(at));
        loaded.m_142466_(saved);
        if (loaded.owner() == null || !loaded.owner().getId().equals(owner.m_20148_()))
            helper.m_177284_("the owner was lost when the gun was saved");

        done(helper);
    }

    /** A gun with no owner still asks the claims, and lays nothing where they refuse. */
    @GameTest(m_177046_ = "lift")
    public static void aGunWithNoOwnerStillAsksTheClaims(GameTestHelper helper) {
        floor(helper);
        BlockPos at = helper.m_177449_(sky(GUN_X, 2, GUN_Z));

        // Every placement is refused, whoever makes it, so any snow found means the gun laid it
        // without asking.
        Consumer<BlockEvent.EntityPlaceEvent> claims = event -> event.setCanceled(true);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BlockEvent.EntityPlaceEvent.class, claims);
        try {
            Snowmaking.lay(helper.m_177100_(), at, 3, GunReach.Kind.FAN, 4_000, 0);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(claims);
        }

        for (int x = GUN_X + 1; x <= GUN_X + 14; x++)
            if (snow(helper, x, GUN_Z) != 0)
                helper.m_177284_("a gun with no owner laid snow where claims said no, at x " + x);

        done(helper);
    }
}
