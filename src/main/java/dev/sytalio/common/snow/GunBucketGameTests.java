/*
 * Each test places stone, then a gun or fan on it, pre-fills the water tank, has a survival test
 * player right-click the block with a water bucket, and then checks the tank amount and whether
 * the bucket was emptied. The shared static sky gives each test its own height, and at() reads it,
 * so rightClick must set sky before its first call to at(). The player always leaves again, even
 * when a check fails.
 */
package dev.sytalio.common.snow;

import dev.sytalio.common.TestPlayers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * A water bucket used on a gun fills its water tank.
 *
 * <p>This is run through the block as a player presses it, rather than through the capability.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class GunBucketGameTests {
	/** The height each test works at; every test gets its own. */
	private static int sky;

	/**
	 * Relative to the test structure, and its height follows sky, so it moves with each test.
	 */
	private static BlockPos at() {
		return new BlockPos(1, sky + 2, 22);
	}

	private static void rightClick(GameTestHelper helper, int test, RegistryObject<Block> block, int already, int expectWater, boolean emptyBucket) {
		// Twelve blocks apart per test index; test 3 gives sky 136, which puts the gun at (1, 138,
		// 22).
		sky = 100 + 12 * test;
		// Stone under the gun, so it stands on solid ground.
		helper.m_177245_(at().m_7495_(), Blocks.f_50069_);
		helper.m_177252_(at(), block.get().m_49966_());
		AbstractGunBlockEntity gun = (AbstractGunBlockEntity) helper.m_177347_(at());
		// The gun starts with this many millibuckets of water; 0 leaves the tank empty.
		gun.water().fill(new FluidStack(Fluids.f_76193_, already), IFluidHandler.FluidAction.EXECUTE);

		ServerPlayer player = TestPlayers.join(helper);
		player.m_143403_(GameType.SURVIVAL);
		try {
			player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42447_));
			BlockPos abs = helper.m_177449_(at());
			BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(abs), Direction.UP, abs, false);
			// Goes through the block state's use handler at the absolute position, the path a real
			// press takes, rather than the fluid capability.
			helper.m_177100_().m_8055_(abs).m_60664_(helper.m_177100_(), player, InteractionHand.MAIN_HAND, hit);

			if (gun.water().getFluidAmount() != expectWater) {
				helper.m_177284_("tank holds " + gun.water().getFluidAmount() + ", wanted " + expectWater);
			}
			// In survival the bucket is emptied only when the tank took the water.
			boolean empty = player.m_21205_().m_150930_(Items.f_42446_);
			if (empty != emptyBucket) {
				// Game mode and instabuild are included because either one can leave a water
				// bucket unchanged.
				helper.m_177284_("the bucket was " + player.m_21205_() + " mode " + player.f_8941_.m_9290_()
						+ " instabuild " + player.m_150110_().f_35937_ + " tank " + gun.water().getFluidAmount());
			}
		} finally {
			// Failing a check throws, so the player is only removed reliably from this finally
			// block.
			TestPlayers.leave(player);
		}

		// Reached only when no check failed above.
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "lift", m_177043_ = "water")
	public static void aWaterBucketFillsAnEmptyFan(GameTestHelper helper) {
		rightClick(helper, 0, GunRegistry.FAN, 0, 500, true);
	}

	@GameTest(m_177046_ = "lift", m_177043_ = "water")
	public static void aWaterBucketFillsAnEmptyFixedGun(GameTestHelper helper) {
		rightClick(helper, 1, GunRegistry.GUN, 0, 500, true);
	}

	@GameTest(m_177046_ = "lift", m_177043_ = "water")
	public static void aWaterBucketTopsUpAHalfFullGun(GameTestHelper helper) {
		// Starting at 200 still ends at 500, the same as starting empty, so a bucket fills the
		// tank only up to 500.
		rightClick(helper, 2, GunRegistry.GUN, 200, 500, true);
	}

	@GameTest(m_177046_ = "lift", m_177043_ = "water")
	public static void aFullGunKeepsTheBucket(GameTestHelper helper) {
		// Already at 500, the tank takes nothing, and the bucket stays full.
		rightClick(helper, 3, GunRegistry.GUN, 500, 500, false);
	}
}
