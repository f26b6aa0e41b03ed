/*
 * Game tests for the trail sign. Each test builds its blocks around the STONE position and drives
 * the sign the way the game would: item use, edit packets through TrailSigns.apply, block
 * breaking, explosions, clone commands and structure templates. Results are asserted with check.
 * The helpers are layered: withBuilder joins a player and always makes them leave, withSign adds a
 * placed sign with the player standing at its face, and withStack grows that sign into a stack.
 * takeSigns counts dropped sign items and removes them, so each later count covers only what
 * happened after the previous call.
 */
package dev.sytalio.common.sign;

import dev.sytalio.common.TestPlayers;
import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.net.sign.SignEditPacket;
import dev.sytalio.sign.Rating;
import dev.sytalio.sign.SignBoard;
import dev.sytalio.sign.SignStack;
import dev.sytalio.sign.TrailArrow;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the trail sign: placing, saving and loading, drops,
 * stacking boards, editing, breaking and moving stacks.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SignGameTests {

	/** The block the fixtures stand on, relative to the test origin. */
	private static final BlockPos STONE = new BlockPos(1, 1, 1);

	/**
	 * Reports only on a false condition and returns normally otherwise, so a run of checks stops
	 * at the first one that reports, if reporting throws; the message should carry the observed
	 * value to make a failure readable.
	 */
	private static void check(GameTestHelper helper, boolean condition, String message) {
		if(!condition) helper.m_177284_(message);
	}

	/**
	 * Runs {@code body} with a joined test player beside a stone block,
	 * then lets the player leave and passes the test.
	 */
	private static void withBuilder(GameTestHelper helper, Consumer<ServerPlayer> body) {
		// The block must be in place before the player joins, because place() uses it as the
		// surface the sign goes on.
		helper.m_177245_(STONE, Blocks.f_50069_);
		var builder = TestPlayers.join(helper);
		// The finally block makes the player leave even when body throws, so one failing test does
		// not leave a joined player behind for the next; the helper call after it is reached only
		// when body returns normally.
		try {
			// Both angles are zeroed so every test starts from the same pose; the standing-sign
			// test relies on this when it expects ROTATION 8 for a sign placed on top.
			builder.m_146922_(0.0f);
			builder.m_146926_(0.0f);
			body.accept(builder);
		}finally {
			TestPlayers.leave(builder);
		}
		helper.m_177412_();
	}

	/**
	 * Places a sign against {@code face} of the stone as {@code builder},
	 * using the item and the use path like a player would.
	 *
	 * @return the absolute position the sign was placed at
	 */
	private static BlockPos place(GameTestHelper helper, ServerPlayer builder, Direction face) {
		// The stone's absolute position is used both as the clicked block and as the base of the
		// hit point, so the use context looks like a real click on that face.
		var pos = helper.m_177449_(STONE);
		var stack = new ItemStack(SignRegistry.ITEM.get());
		// The fresh one-item stack goes into the main hand before use, because the use context
		// reads the hand it names.
		builder.m_21008_(InteractionHand.MAIN_HAND, stack);
		var hit = Vec3.m_82512_(pos).m_231075_(face, 0.5);
		stack.m_41661_(new UseOnContext(builder, InteractionHand.MAIN_HAND,
				new BlockHitResult(hit, face, pos, false)));
		// The returned position is the stone's neighbour on the clicked face, which is where the
		// item is expected to put the sign; the result of the use call itself is not checked here.
		return pos.m_121945_(face);
	}

	private static TrailSignBlockEntity sign(GameTestHelper helper, BlockPos pos) {
		// The pattern match both tests the block entity's type and binds it, so a missing sign or
		// a different block entity falls through to the report below.
		if(helper.m_177100_().m_7702_(pos) instanceof TrailSignBlockEntity sign) {
			return sign;
		}
		helper.m_177284_("no sign at " + pos);
		// Reached only after the miss has been reported, so callers see null only in a test that
		// has already been reported.
		return null;
	}

	@GameTest(m_177046_ = "empty")
	public static void placingOnTopStandsTheSignFacingThePlacer(GameTestHelper helper) {
		withBuilder(helper, builder -> {
			var pos = place(helper, builder, Direction.UP);
			var state = helper.m_177100_().m_8055_(pos);
			check(helper, state.m_60713_(SignRegistry.STANDING.get()), "placed " + state);
			// Half of sixteen turns: the sign faces back at the placer.
			check(helper, state.m_61143_(TrailSignBlock.ROTATION) == 8, "turned " + state);
			var sign = sign(helper, pos);
			// The owner is compared as an Optional, so a sign with no owner (an empty Optional)
			// also counts as a mismatch.
			check(helper, sign.owner().equals(Optional.of(builder.m_20148_())), "owner " + sign.owner());
			check(helper, sign.rating() == Rating.GREEN
					&& sign.arrow() == TrailArrow.NONE
					&& sign.name().isEmpty(), "a new sign should be green and blank");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void placingOnASideHangsItOnTheWall(GameTestHelper helper) {
		withBuilder(helper, builder -> {
			var pos = place(helper, builder, Direction.NORTH);
			var state = helper.m_177100_().m_8055_(pos);
			check(helper, state.m_60713_(SignRegistry.WALL.get()), "placed " + state);
			check(helper, state.m_61143_(TrailWallSignBlock.FACING) == Direction.NORTH,
					"turned " + state);
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void signsHaveNoCollision(GameTestHelper helper) {
		var pos = helper.m_177449_(STONE);
		// Both the standing and the wall block are checked in their default states only, not in
		// each rotation.
		for(var block : List.of(SignRegistry.STANDING.get(), SignRegistry.WALL.get())) {
			var state = block.m_49966_();
			// The first shape must be empty so players walk through the sign, while the second
			// must not be empty, or the sign could not be targeted at all.
			check(helper, state.m_60742_(helper.m_177100_(), pos, CollisionContext.m_82749_()).m_83281_(),
					"collides: " + block);
			check(helper, !state.m_60651_(helper.m_177100_(), pos, CollisionContext.m_82749_()).m_83281_(),
					"cannot be pointed at: " + block);
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void signKeepsItsChoicesWhenSaved(GameTestHelper helper) {
		withBuilder(helper, builder -> {
			var pos = place(helper, builder, Direction.UP);
			var sign = sign(helper, pos);
			// Rating, arrow and name are set in one call; the owner is left as the one set by
			// placing, so the round trip below checks all four fields.
			sign.set(Rating.DOUBLE_BLACK, TrailArrow.BEAR_LEFT, "Widowmaker");

			// Saved as for the world file, then read back into a fresh sign.
			var read = new TrailSignBlockEntity(pos, sign.m_58900_());
			read.m_142466_(sign.m_187482_());

			check(helper, read.rating() == Rating.DOUBLE_BLACK
					&& read.arrow() == TrailArrow.BEAR_LEFT
					&& read.name().equals("Widowmaker")
					&& read.owner().equals(sign.owner()), "read back differently");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void nonsenseSavedSignLoadsAsDefaults(GameTestHelper helper) {
		// Built directly rather than placed, so no owner is ever set and the check on an empty
		// owner below means something.
		var sign = new TrailSignBlockEntity(helper.m_177449_(STONE),
				SignRegistry.STANDING.get().m_49966_());

		var tag = new CompoundTag();
		// The value is not a valid rating name, and the expected result shows that loading falls
		// back to GREEN rather than failing.
		tag.m_128359_("Rating", "purple");
		// An empty arrow name must fall back to NONE in the same way.
		tag.m_128359_("Arrow", "");
		// Sixty characters go in and exactly 24 are expected back, so loading cuts an overlong
		// name to 24 rather than rejecting it.
		tag.m_128359_("Name", "x".repeat(60));
		sign.m_142466_(tag);

		check(helper, sign.rating() == Rating.GREEN && sign.arrow() == TrailArrow.NONE,
				"not the defaults");
		check(helper, sign.name().length() == 24,
				"name " + sign.name().length() + " long");
		// The tag has no Owner entry at all, so the owner must stay empty instead of being made
		// up.
		check(helper, sign.owner().isEmpty(), "owner from nowhere");
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void bothSignsDropTheSignAndItCanBeCrafted(GameTestHelper helper) {
		for(var block : List.of(SignRegistry.STANDING.get(), SignRegistry.WALL.get())) {
			// The drops are asked for with only a state, level and position and a null last
			// argument, so the loot depends on nothing beyond the block itself.
			var drops = Block.m_49869_(block.m_49966_(),
					helper.m_177100_(), helper.m_177449_(STONE), null);
			// Exactly one stack, of the sign item: a sign that dropped nothing or dropped extra
			// items fails here.
			check(helper, drops.size() == 1 && drops.get(0).m_150930_(SignRegistry.ITEM.get()),
					"drops " + drops);
		}

		// The recipe is looked up by its id alone; the test checks that it exists, not what it
		// needs.
		check(helper, helper.m_177100_().m_7465_().m_44043_(
				new ResourceLocation("sytalio", "trail_sign")).isPresent(), "no recipe");
		helper.m_177412_();
	}

	/**
	 * Builds a rising slope of stone topped with slope snow and
	 * checks how far a post standing on it reaches down.
	 */
	@GameTest(m_177046_ = "lift")
	public static void aPostReachesDownToTheSlopeAtItsOwnSpot(GameTestHelper helper) {
		var placed = new ArrayList<BlockPos>();
		for(int x = 3; x <= 5; x++) {
			for(int z = 0; z < 5; z++) {
				// In column z the blocks from y 1 to z+1 are solid and y z+2 is slope snow, so the
				// surface rises one block per step in z; the +2 shifts the slope off the
				// structure's edge.
				for(int y = 1; y <= z + 2; y++) {
					var pos = new BlockPos(x, y, z + 2);
					// For example, with z = 2 the column is solid up to y 3 with snow at y 4.
					helper.m_177252_(pos, y <= z + 1 ? Blocks.f_50069_.m_49966_() : SlopeSnowBlock.of(4, 0, false));
					placed.add(pos);
				}
			}
		}

		// This is x 4, z 4, which is loop z 2, so the post stands at y 5, right above the snow
		// block at y 4.
		var post = new BlockPos(4, 5, 4);
		helper.m_177245_(post, SignRegistry.STANDING.get());
		placed.add(post);
		// The drop is read straight after placing, while the slope is still there, because the
		// cleanup below removes the blocks it measures.
		float drop = ((TrailSignBlockEntity) helper.m_177347_(post)).postDrop();

		// Clear the slope again.
		placed.forEach(pos -> helper.m_177245_(pos, Blocks.f_50016_));

		// The slope snow under the post should leave eight pixels of reach, with half a pixel
		// allowed for rounding.
		check(helper, Math.abs(drop - 8.0f) <= 0.5f, "drops " + drop);
		helper.m_177412_();
	}

	/**
	 * The reach depends on the block under the post: each block in
	 * turn is set below it and the post's drop compared.
	 */
	@GameTest(m_177046_ = "empty")
	public static void postReachesDownToPartlyDeepSnow(GameTestHelper helper) {
		withBuilder(helper, builder -> {
			var pos = place(helper, builder, Direction.UP);
			var sign = sign(helper, pos);
			// Every entry is a state below the post, paired with the drop in pixels the post
			// should show above it.
			var snow = Blocks.f_50125_.m_49966_();

			Map<BlockState, Float> drops = new LinkedHashMap<>();
			drops.put(Blocks.f_50069_.m_49966_(), 0.0f);
			// Four layers leave eight pixels and seven layers leave two below, which fits sixteen
			// minus two pixels per layer.
			drops.put(snow.m_61124_(SnowLayerBlock.f_56581_, 4), 8.0f);
			drops.put(snow.m_61124_(SnowLayerBlock.f_56581_, 7), 2.0f);
			// This block is expected to give the same eight pixels as four snow layers.
			drops.put(Blocks.f_50404_.m_49966_(), 8.0f);
			drops.put(Blocks.f_50016_.m_49966_(), 0.0f);
			drops.put(Blocks.f_50132_.m_49966_(), 0.0f);
			drops.put(Blocks.f_50086_.m_49966_(), 0.0f);

			// The map is a LinkedHashMap, so the states are tried in the order written, and each
			// replaces the one before at the same spot.
			drops.forEach((below, drop) -> {
				helper.m_177100_().m_7731_(pos.m_7495_(), below, 18);
				// postDrop is read right after the block below changes, so the sign must work out
				// the drop from the current world and not from a saved value; the float is
				// compared exactly.
				check(helper, sign.postDrop() == drop,
						below + " drops " + sign.postDrop() + ", not " + drop);
			});
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void drawingBoundsCoverAReachingPost(GameTestHelper helper) {
		withBuilder(helper, builder -> {
			var pos = place(helper, builder, Direction.UP);
			double low = sign(helper, pos).getRenderBoundingBox().f_82289_;
			// The lower edge of the drawing box must reach at least one block below the post, or a
			// post reaching down would be cut off when drawn.
			check(helper, low <= pos.m_123342_() - 1, "bounds stop at " + low);
		});
	}

	// Stacking: boards above the bottom one, tested on signs that
	// are not placed in the world.

	/** An unplaced standing sign at the stone's position. */
	private static TrailSignBlockEntity looseSign(GameTestHelper helper) {
		// A sign that is not in the world has no neighbours, so stacking can be tested without top
		// blocks, drops or block updates getting involved.
		return new TrailSignBlockEntity(helper.m_177449_(STONE),
				SignRegistry.STANDING.get().m_49966_());
	}

	@GameTest(m_177046_ = "empty")
	public static void stackKeepsEveryBoardWhenSaved(GameTestHelper helper) {
		var sign = looseSign(helper);
		sign.set(Rating.GREEN, TrailArrow.LEFT, "Bottom");
		// The bottom board has its owner set apart from set(), which does not take one.
		sign.setOwner(UUID.randomUUID());
		sign.add(new SignBoard(Rating.RED, TrailArrow.RIGHT, "Second", 4, UUID.randomUUID()));
		// A board with a null owner is included, so saving must handle a missing owner inside the
		// list as well.
		sign.add(new SignBoard(Rating.PARK_LARGE, TrailArrow.NONE, "Third", 9, null));
		// The turns 4, 9 and 15 all differ, and 15 is the highest value of sixteen steps, so a
		// wrong order or a lost turn shows up in the list comparison.
		sign.add(new SignBoard(Rating.BLACK, TrailArrow.STRAIGHT, "", 15, UUID.randomUUID()));

		var read = looseSign(helper);
		read.m_142466_(sign.m_187482_());

		// The size check on the written sign comes first, so an add() that quietly drops boards
		// cannot make two empty lists compare equal.
		check(helper, sign.boards().size() == 4
				&& read.boards().equals(sign.boards()),
				"wrote " + sign.boards() + ", read " + read.boards());
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void signSavedBeforeStacksIsOneBoard(GameTestHelper helper) {
		var owner = UUID.randomUUID();
		var tag = new CompoundTag();
		tag.m_128359_("Rating", "double_black");
		tag.m_128359_("Arrow", "bear_right");
		tag.m_128359_("Name", "Widowmaker");
		// The tag has only the single-board keys and no Above list, which is the shape of a sign
		// saved before stacks existed.
		tag.m_128362_("Owner", owner);

		var sign = looseSign(helper);
		// A second board is added first, so that only a load that replaces the whole board list,
		// rather than adding to it, gives the single board below.
		sign.add(SignBoard.blank(1, null)); // an extra board that loading must clear
		sign.m_142466_(tag);

		// The bottom board of an old sign is expected to load with turn 0.
		var expected = new SignBoard(Rating.DOUBLE_BLACK, TrailArrow.BEAR_RIGHT,
				"Widowmaker", 0, owner);
		check(helper, sign.boards().equals(List.of(expected)), "read " + sign.boards());
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void nonsenseStackIsCutToFit(GameTestHelper helper) {
		// Six boards are written above the bottom, more than the three a post can hold.
		var above = new ListTag();
		for(int i = 0; i < 6; i++) {
			var board = new CompoundTag();
			// Entry 0 has a rating that does not exist, so it becomes board 1, read with the
			// default rating.
			board.m_128359_("Rating", i == 0 ? "purple" : "red");
			// Entry 1 has turn 99, so it becomes board 2; the expected 3 is 99 mod 16, so an
			// out-of-range turn wraps around rather than being clamped to 15.
			board.m_128405_("Turn", i == 1 ? 99 : 0);
			above.add(board);
		}
		var tag = new CompoundTag();
		tag.m_128365_("Above", above);

		var sign = looseSign(helper);
		sign.m_142466_(tag);

		var boards = sign.boards();
		// Bottom plus the first three entries gives four boards; entries 3 to 5 are dropped.
		check(helper, boards.size() == 4, boards.size() + " boards");
		check(helper, boards.get(1).rating() == Rating.GREEN, "nonsense rating " + boards.get(1).rating());
		check(helper, boards.get(2).turn() == 3, "turn " + boards.get(2).turn());
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void drawingBoundsCoverATallStack(GameTestHelper helper) {
		var sign = looseSign(helper);
		// Even a single loose board must have a drawing box reaching three blocks up, so the
		// bounds cover the tallest stack whatever the current board count is.
		double high = sign.getRenderBoundingBox().f_82292_;
		check(helper, high >= sign.m_58899_().m_123342_() + 3, "bounds stop at " + high);
		helper.m_177412_();
	}

	// The use path: signs placed and used with a held item, the way
	// a player would.

	private interface SignTest {
		/**
		 * Receives the builder and the absolute position of the sign that withSign placed.
		 */
		void accept(ServerPlayer builder, BlockPos sign);
	}

	/** A builder with a sign placed on top of the stone, standing by it. */
	private static void withSign(GameTestHelper helper, SignTest body) {
		withBuilder(helper, builder -> {
			// The sign goes on top of the stone, so it is a standing sign and can take boards
			// above it.
			var pos = place(helper, builder, Direction.UP);
			standBy(helper, builder, pos);
			body.accept(builder, pos);
		});
	}

	/** Stands {@code player} just off the sign's face, turned to it. */
	private static void standBy(GameTestHelper helper, ServerPlayer player, BlockPos pos) {
		// One and a half blocks to the negative z of the sign's centre and at its base height,
		// with both angles zero, so the player is within reach and on the side that useAt clicks.
		player.m_8999_(helper.m_177100_(), pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() - 1.5, 0.0f, 0.0f);
	}

	/** Runs {@code body} with a second player of the given permission level standing by the sign. */
	private static void withOther(GameTestHelper helper, BlockPos pos, int permissionLevel,
			Consumer<ServerPlayer> body) {
		// Each call joins a new player with a random id, so the other player can never own a board
		// the builder placed.
		var other = TestPlayers.join(helper, UUID.randomUUID(), permissionLevel);
		try {
			standBy(helper, other, pos);
			body.accept(other);
		}finally {
			// Leaving in finally keeps a failed check inside body from leaving an extra player in
			// the world.
			TestPlayers.leave(other);
		}
	}

	/** The edit a screen would send as {@code player}. */
	private static boolean edit(ServerPlayer player, BlockPos pos, String name) {
		// Board 0 is the bottom board, the one a plain sign has.
		return edit(player, pos, 0, name);
	}

	private static boolean edit(ServerPlayer player, BlockPos pos, int board, String name) {
		// Rating and arrow are always BLACK and LEFT, so an accepted edit can be told from a
		// refused one by the fields as well as by the returned boolean.
		return TrailSigns.apply(player, new SignEditPacket(pos, board, Rating.BLACK,
				TrailArrow.LEFT, name));
	}

	private static void holdSigns(ServerPlayer player, GameType mode, int count) {
		// The game mode is set before the hand is filled, because several tests depend on whether
		// a use takes an item in that mode.
		player.m_143403_(mode);
		player.m_21008_(InteractionHand.MAIN_HAND,
				new ItemStack(SignRegistry.ITEM.get(), count));
	}

	/**
	 * Uses the held sign on the point {@code pixels} up from the post's
	 * base, on the block that point lies in.
	 */
	private static void useAt(GameTestHelper helper, ServerPlayer player, BlockPos base, double pixels) {
		// The cell is the base moved up by whole blocks of sixteen pixels, with 0.001 taken off so
		// a point exactly on a boundary counts toward the lower cell: 12 pixels gives cell 0, 20
		// and 28 give cell 1, 36 gives cell 2, and 16 gives cell 0.
		var cell = base.m_6630_((int) ((pixels - 0.001) / 16.0));
		// The hit point lies in the middle across the sign and a quarter block in from the
		// negative z side, the side standBy places the player on, at the given height.
		var hit = new Vec3(base.m_123341_() + 0.5, base.m_123342_() + pixels / 16.0,
				base.m_123343_() + 0.25);
		// The use goes through the player's own handler with the held item, so game mode, item use
		// and refusal messages all take part as they would for a real click.
		player.f_8941_.m_7179_(player, helper.m_177100_(), player.m_21205_(),
				InteractionHand.MAIN_HAND,
				new BlockHitResult(hit, Direction.NORTH, cell, false));
	}

	private static boolean told(ServerPlayer player, String key) {
		// Matches any message whose content is translatable with exactly this key; other messages,
		// and the key's arguments, are ignored.
		return TestPlayers.heard(player).stream().anyMatch(message ->
				message.m_214077_() instanceof TranslatableContents text
						&& text.m_237508_().equals(key));
	}

	private static boolean isTop(GameTestHelper helper, BlockPos pos, int part) {
		var state = helper.m_177100_().m_8055_(pos);
		// The state is checked to be a TOP block before PART is read, so a different block is
		// never asked for that property.
		return state.m_60713_(SignRegistry.TOP.get()) && state.m_61143_(TrailSignTopBlock.PART) == part;
	}

	@GameTest(m_177046_ = "empty")
	public static void usingASignOnAPostAddsABoardFacingTheUser(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			// The bottom board's turn is taken before anything else changes, for the last check.
			int bottom = helper.m_177100_().m_8055_(pos).m_61143_(TrailSignBlock.ROTATION);
			// The user turns a quarter; the new board should face back at them.
			builder.m_146922_(-90.0f);
			holdSigns(builder, GameType.SURVIVAL, 2);
			useAt(helper, builder, pos, 12.0);

			var sign = sign(helper, pos);
			check(helper, sign.boards().size() == 2, sign.boards().size() + " boards");
			// Board 1 must carry the user's id, which is what later edit rights depend on.
			check(helper, builder.m_20148_().equals(sign.board(1).owner()),
					"owner " + sign.board(1).owner());
			// The expected heading is the segment for 90, the opposite of the user's -90, so the
			// new board faces back at the user.
			int facing = RotationSegment.m_246374_(90.0f);
			check(helper, sign.heading(1) == facing, "faces " + sign.heading(1) + ", not " + facing);
			// Two signs were held in survival and one was used, so exactly one must be left.
			check(helper, builder.m_21205_().m_41613_() == 1,
					"signs left " + builder.m_21205_());
			check(helper, isTop(helper, pos.m_7494_(), 1),
					"above " + helper.m_177100_().m_8055_(pos.m_7494_()));
			// The bottom board keeps its own turn.
			check(helper, helper.m_177100_().m_8055_(pos)
					.m_61143_(TrailSignBlock.ROTATION) == bottom, "the bottom board turned");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void fourBoardsFillAPostAndAFifthIsRefused(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			holdSigns(builder, GameType.SURVIVAL, 5);
			// The 12, 20 and 28 pixel points fall in cells 0, 1 and 1, so each add is aimed at the
			// stack as it grows.
			useAt(helper, builder, pos, 12.0); // second
			useAt(helper, builder, pos, 20.0); // third
			useAt(helper, builder, pos, 28.0); // fourth
			check(helper, sign(helper, pos).boards().size() == 4,
					sign(helper, pos).boards().size() + " boards");
			// Four boards need two top blocks, with PART 1 and 2 in the cells one and two above
			// the bottom.
			check(helper, isTop(helper, pos.m_7494_(), 1)
					&& isTop(helper, pos.m_6630_(2), 2), "wrong top blocks");

			// The post is full: the fifth sign is refused and kept.
			TestPlayers.heard(builder).clear();
			useAt(helper, builder, pos, 36.0);
			check(helper, sign(helper, pos).boards().size() == 4, "a fifth went on");
			// Five signs were held and three went on, so two are left only if the refused fifth
			// was not taken.
			check(helper, builder.m_21205_().m_41613_() == 2,
					"signs left " + builder.m_21205_());
			check(helper, told(builder, "message.sytalio.sign.full"),
					"heard " + TestPlayers.heard(builder));
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void noRoomAboveRefusesAndKeepsTheSign(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			var level = helper.m_177100_();
			holdSigns(builder, GameType.SURVIVAL, 3);
			// A block right above the bottom: air is needed there.
			level.m_7731_(pos.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
			// Earlier messages are cleared so the no_room check only sees this refusal.
			TestPlayers.heard(builder).clear();
			useAt(helper, builder, pos, 12.0);
			check(helper, sign(helper, pos).boards().size() == 1, "added under stone");
			check(helper, builder.m_21205_().m_41613_() == 3, "sign taken");
			check(helper, told(builder, "message.sytalio.sign.no_room"),
					"heard " + TestPlayers.heard(builder));

			// At the world's top there is no room above either.
			var high = new BlockPos(pos.m_123341_(), level.m_151558_() - 1, pos.m_123343_());
			// Set directly, so this sign has one board and no owner.
			level.m_7731_(high, SignRegistry.STANDING.get().m_49966_(), 3);
			TestPlayers.heard(builder).clear();
			useAt(helper, builder, high, 12.0);
			boolean refused = sign(helper, high).boards().size() == 1;
			// The result is taken before the high sign is removed, so the world is cleaned up even
			// when the check that follows reports.
			level.m_7731_(high, Blocks.f_50016_.m_49966_(), 3);
			check(helper, refused && told(builder, "message.sytalio.sign.no_room"),
					"added above the world");

			// A thin snow layer above is replaced by the new top block.
			level.m_7731_(pos.m_7494_(), Blocks.f_50125_.m_49966_(), 3);
			useAt(helper, builder, pos, 12.0);
			check(helper, sign(helper, pos).boards().size() == 2
					&& isTop(helper, pos.m_7494_(), 1), "thin snow was in the way");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void adventurersAndSpectatorsAddNothing(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			for(var mode : new GameType[] { GameType.ADVENTURE, GameType.SPECTATOR }) {
				// Each mode gets a fresh single sign in hand, so a sign taken in the first mode
				// cannot hide what happens in the second.
				holdSigns(builder, mode, 1);
				useAt(helper, builder, pos, 12.0);
				check(helper, sign(helper, pos).boards().size() == 1, mode + " added a board");
				check(helper, builder.m_21205_().m_41613_() == 1, mode + " lost a sign");
			}
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void creativeKeepsItsSign(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			holdSigns(builder, GameType.CREATIVE, 1);
			useAt(helper, builder, pos, 12.0);
			// Creative still adds the board, but leaves the held count at 1.
			check(helper, sign(helper, pos).boards().size() == 2, "not added");
			check(helper, builder.m_21205_().m_41613_() == 1, "sign taken");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void eachBoardChangesOnlyForItsOwnerOrAnOperator(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			// A friend may add a board above the builder's...
			withOther(helper, pos, 0, friend -> {
				holdSigns(friend, GameType.SURVIVAL, 1);
				useAt(helper, friend, pos, 12.0);
				check(helper, sign(helper, pos).boards().size() == 2,
						"a friend could not add a board");

				// ...but each may change only their own board.
				check(helper, !edit(builder, pos, 1, "x"), "changed a friend's board");
				check(helper, !edit(friend, pos, 0, "x"), "friend changed the builder's board");
				check(helper, edit(builder, pos, 0, "Mine"), "builder refused their own");
				check(helper, edit(friend, pos, 1, "Theirs"), "friend refused their own");
			});
			check(helper, sign(helper, pos).board(0).name().equals("Mine")
					&& sign(helper, pos).board(1).name().equals("Theirs"),
					"read " + sign(helper, pos).boards());

			// An operator may change anyone's board.
			withOther(helper, pos, 2, operator -> {
				check(helper, edit(operator, pos, 0, "A") && edit(operator, pos, 1, "B"),
						"operator refused");
			});
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void anOldScreenCannotChangeSomeoneElsesNewBoard(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			holdSigns(builder, GameType.SURVIVAL, 1);
			useAt(helper, builder, pos, 12.0);
			// Take the builder's new board off again, so that another
			// player's board takes its place.
			sign(helper, pos).removeTop();
			helper.m_177100_().m_7731_(pos.m_7494_(),
					Blocks.f_50016_.m_49966_(), 3);
			withOther(helper, pos, 0, friend -> {
				holdSigns(friend, GameType.SURVIVAL, 1);
				// The friend's board now sits at index 1, where the builder's board was before.
				useAt(helper, friend, pos, 12.0);
				check(helper, sign(helper, pos).boards().size() == 2, "friend's board not added");
			});
			// Board 1 is now the friend's: the builder's old screen may
			// not change it.
			check(helper, !edit(builder, pos, 1, "stale"), "the old screen changed it");
			check(helper, sign(helper, pos).board(1).name().isEmpty(), "changed anyway");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void editOfABoardThatIsNotThereIsIgnored(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			// -1 is below the range, 1 is one past the only board, and 99 is far out; each must be
			// refused.
			for(var board : new int[] { -1, 1, 99 }) {
				check(helper, !edit(builder, pos, board, "x"), "accepted board " + board);
			}
			// A refused edit must also leave the bottom board as it was, not only return false.
			check(helper, untouched(sign(helper, pos)), "changed anyway");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void aStackHasNoCollision(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			// Up to four boards high; every block of the stack is passable.
			holdSigns(builder, GameType.CREATIVE, 1);
			for(int boards = 2; boards <= 4; boards++) {
				useAt(helper, builder, pos, 12.0);
				// SignStack.cells gives how many blocks the current board count spans; every one
				// of them is checked, bottom included.
				for(int cell = 0; cell < SignStack.cells(boards); cell++) {
					var at = pos.m_6630_(cell);
					var state = helper.m_177100_().m_8055_(at);
					check(helper, state.m_60742_(helper.m_177100_(), at,
							CollisionContext.m_82749_()).m_83281_(),
							"collision " + cell + " up with " + boards);
					// The outline height matches the stack's layout.
					double tall = state.m_60808_(helper.m_177100_(), at)
							.m_83297_(Direction.Axis.Y) * 16.0;
					check(helper, tall == SignStack.height(boards, cell),
							"outline " + tall + " pixels, " + cell + " up with " + boards);
				}
			}
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void outlinesNeverLookAtTheWorld(GameTestHelper helper) {
		// A getter that throws on any call: a shape that looks at the
		// world fails the test.
		BlockGetter unseen = (BlockGetter) Proxy.newProxyInstance(
				BlockGetter.class.getClassLoader(), new Class<?>[] { BlockGetter.class },
				(proxy, method, args) -> { throw new IllegalStateException(method.getName()); });

		for(var block : List.of(SignRegistry.STANDING.get(), SignRegistry.WALL.get(), SignRegistry.TOP.get())) {
			// All possible states of each block are tried, so no rotation or part can read from
			// the world.
			for(var state : block.m_49965_().m_61056_()) {
				try {
					state.m_60808_(unseen, helper.m_177449_(STONE));
				}catch(RuntimeException e) {
					helper.m_177284_(state + " looked at the world: " + e);
				}
			}
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void aTopBlockWithoutItsSignGoesAway(GameTestHelper helper) {
		// Two top blocks with no sign under them: one beside stone,
		// one on its own.
		helper.m_177245_(STONE, Blocks.f_50069_);
		// The first top block goes one above the STONE position, which has no sign.
		var beside = helper.m_177449_(STONE.m_7494_());
		var alone = beside.m_6630_(3);
		// This one is set with flags 18 and has another block put next to it afterwards; the other
		// is set with flags 2 on its own, so each is tested with a different neighbour setup.
		helper.m_177100_().m_7731_(beside, SignRegistry.TOP.get().m_49966_(), 18);
		helper.m_177100_().m_7731_(beside.m_122029_(), Blocks.f_50069_.m_49966_(), 3);
		helper.m_177100_().m_7731_(alone, SignRegistry.TOP.get().m_49966_(), 2);

		// The check waits three ticks, so a top block with no sign under it is given time to
		// remove itself rather than being required to vanish at once.
		helper.m_177306_(3L, () -> {
			check(helper, helper.m_177100_().m_8055_(beside).m_60795_(),
					"left " + helper.m_177100_().m_8055_(beside));
			check(helper, helper.m_177100_().m_8055_(alone).m_60795_(),
					"left " + helper.m_177100_().m_8055_(alone));
			helper.m_177412_();
		});
	}

	// Taking a stack apart: every board comes off and drops once,
	// with nothing left behind and nothing duplicated.

	private static void withStack(GameTestHelper helper, int boards, SignTest body) {
		withSign(helper, (builder, pos) -> {
			// Creative lets the one held sign make every board, so the count does not need to
			// match the number of adds.
			holdSigns(builder, GameType.CREATIVE, 1);
			for(int added = 1; added < boards; added++) {
				useAt(helper, builder, pos, 12.0);
			}
			check(helper, sign(helper, pos).boards().size() == boards,
					"could not stack " + boards);
			// Switching to survival with an empty hand afterwards makes later breaks drop items.
			builder.m_143403_(GameType.SURVIVAL);
			builder.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			// Items already lying around, if any, are swept up here, so the body's counts see only
			// what its own actions drop.
			takeSigns(helper, pos);

			body.accept(builder, pos);
		});
	}

	/** Sweeps up every trail sign lying around the post; returns how many. */
	private static int takeSigns(GameTestHelper helper, BlockPos base) {
		int signs = 0;
		// The box starts at the base cell, is grown two blocks up to cover the tallest stack, and
		// is widened on every side to catch items thrown a little way off.
		for(var entity : helper.m_177100_().m_45976_(
				ItemEntity.class, new AABB(base).m_82363_(0.0, 2.0, 0.0).m_82400_(1.5))) {
			if(entity.m_32055_().m_150930_(SignRegistry.ITEM.get())) {
				// Item counts are summed rather than entities, so two signs in one stack still
				// count as two.
				signs += entity.m_32055_().m_41613_();
				// Each counted entity is removed, so a later call never counts the same sign
				// again.
				entity.m_146870_();
			}
		}
		return signs;
	}

	private static boolean isAir(GameTestHelper helper, BlockPos pos) {
		return helper.m_177100_().m_8055_(pos).m_60795_();
	}

	@GameTest(m_177046_ = "empty")
	public static void breakingAnyPartTakesTheTopBoard(GameTestHelper helper) {
		withStack(helper, 4, (builder, pos) -> {
			// The top board comes off whichever part is hit: the
			// bottom here, a top block next.
			builder.f_8941_.m_9280_(pos);
			check(helper, sign(helper, pos).boards().size() == 3, "after one break");
			check(helper, takeSigns(helper, pos) == 1, "first sign");
			// With three boards, cell 2 is gone and the first top block is FULL.
			check(helper, isAir(helper, pos.m_6630_(2)) && isTop(helper, pos.m_7494_(), 1)
					&& helper.m_177100_().m_8055_(pos.m_7494_()).m_61143_(TrailSignTopBlock.FULL),
					"three boards");

			builder.f_8941_.m_9280_(pos.m_7494_());
			check(helper, sign(helper, pos).boards().size() == 2, "after two breaks");
			check(helper, takeSigns(helper, pos) == 1, "second sign");
			// With two boards, the first top block stays but is no longer FULL.
			check(helper, isTop(helper, pos.m_7494_(), 1)
					&& !helper.m_177100_().m_8055_(pos.m_7494_()).m_61143_(TrailSignTopBlock.FULL),
					"two boards");

			builder.f_8941_.m_9280_(pos.m_7494_());
			// Once only the bottom board is left, no top block stays above it.
			check(helper, sign(helper, pos).boards().size() == 1 && isAir(helper, pos.m_7494_()), "after three");
			check(helper, takeSigns(helper, pos) == 1, "third sign");
			// The last board is the sign itself: the post goes with it.
			builder.f_8941_.m_9280_(pos);
			check(helper, isAir(helper, pos), "the post is still there");
			check(helper, takeSigns(helper, pos) == 1, "last sign");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void creativeBreakingDropsNothing(GameTestHelper helper) {
		withStack(helper, 2, (builder, pos) -> {
			// Creative is switched on only now, after withStack has cleared items in survival.
			builder.m_143403_(GameType.CREATIVE);
			builder.f_8941_.m_9280_(pos.m_7494_());
			check(helper, sign(helper, pos).boards().size() == 1 && isAir(helper, pos.m_7494_()), "not taken off");
			// The board still comes off, but no sign is dropped for it.
			check(helper, takeSigns(helper, pos) == 0, "dropped a sign");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void destroyingTheBottomGivesEveryBoardBack(GameTestHelper helper) {
		withStack(helper, 3, (builder, pos) -> {
			// The second argument asks for drops, and all three boards are expected back, the
			// bottom one included.
			helper.m_177100_().m_46961_(pos, true);
			int signs = takeSigns(helper, pos);
			check(helper, signs == 3, signs + " signs back");
			check(helper, isAir(helper, pos) && isAir(helper, pos.m_7494_()), "blocks left");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void replacingTheBottomGivesTheOtherBoardsBack(GameTestHelper helper) {
		withStack(helper, 3, (builder, pos) -> {
			// Replacing the bottom with another block gives back only the two upper boards, but
			// the top block above must still go.
			helper.m_177100_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
			int signs = takeSigns(helper, pos);
			check(helper, signs == 2, signs + " signs back");
			check(helper, isAir(helper, pos.m_7494_()), "top block left");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void anExplodedStackGivesEveryBoardBack(GameTestHelper helper) {
		withStack(helper, 4, (builder, pos) -> {
			// Move the builder well clear of the blast.
			builder.m_8999_(helper.m_177100_(), pos.m_123341_() + 0.5, pos.m_123342_() + 20, pos.m_123343_() + 0.5,
					0.0f, 0.0f);
			// The blast is set just to the side of the stack at the height of the first top block,
			// so all three cells are within a power 2 blast.
			helper.m_177100_().m_254849_(null, pos.m_123341_() + 1.2, pos.m_123342_() + 1, pos.m_123343_() + 0.5,
					2.0f, Level.ExplosionInteraction.BLOCK);
			check(helper, isAir(helper, pos) && isAir(helper, pos.m_7494_())
					&& isAir(helper, pos.m_6630_(2)), "the explosion missed");
			int signs = takeSigns(helper, pos);
			// All four boards come back, whichever order the blocks were destroyed in, with none
			// lost or dropped twice.
			check(helper, signs == 4, signs + " signs back");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void destroyingATopBlockGivesBackItsBoardsAndAbove(GameTestHelper helper) {
		withStack(helper, 4, (builder, pos) -> {
			// Clearing the first top block takes the boards it holds and those above, so only the
			// bottom board remains.
			helper.m_177100_().m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
			check(helper, sign(helper, pos).boards().size() == 1,
					sign(helper, pos).boards().size() + " boards");
			int signs = takeSigns(helper, pos);
			// Boards 1 to 3 come back, three in all.
			check(helper, signs == 3, signs + " signs back");
			check(helper, isAir(helper, pos.m_7494_()) && isAir(helper, pos.m_6630_(2)), "blocks left");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void aSoleSignStillDropsItself(GameTestHelper helper) {
		withStack(helper, 1, (builder, pos) -> {
			// withStack with 1 adds nothing, so this breaks a plain sign: the last board must
			// still take the block with it and drop.
			builder.f_8941_.m_9280_(pos);
			check(helper, isAir(helper, pos) && takeSigns(helper, pos) == 1, "not given back");
		});
	}

	// Moving a whole stack: it must arrive as a working stack with
	// all its top blocks.

	private static boolean isFullStack(GameTestHelper helper, BlockPos pos) {
		// Four boards in the block entity and both top blocks in their parts: anything less means
		// the move lost part of the stack.
		return helper.m_177100_().m_7702_(pos) instanceof TrailSignBlockEntity sign
				&& sign.boards().size() == 4
				&& isTop(helper, pos.m_7494_(), 1)
				&& isTop(helper, pos.m_6630_(2), 2);
	}

	@GameTest(m_177046_ = "empty")
	public static void aStackPlacedFromAStructureKeepsItsTopBlocks(GameTestHelper helper) {
		withStack(helper, 4, (builder, pos) -> {
			var level = helper.m_177100_();
			var copy = pos.m_6630_(6);

			// Save the stack and place a copy six blocks up, turned a quarter.
			var template = new StructureTemplate();
			// The saved region is one block wide and deep and three tall, the full height of a
			// four-board stack.
			template.m_163802_(level, pos, new Vec3i(1, 3, 1), false, null);
			// The copy is placed at copy, with the same position given as the pivot, turned
			// clockwise a quarter and with flags 2.
			template.m_230328_(level, copy, copy,
					new StructurePlaceSettings().m_74379_(Rotation.CLOCKWISE_90),
					level.f_46441_, 2);

			boolean whole = isFullStack(helper, copy);
			// The headings moved with the stack: every board turned a
			// quarter together.
			boolean turned = whole && sign(helper, copy).heading(3)
					== (sign(helper, pos).heading(3) + 4) % 16;

			// Clear the copy away again.
			level.m_7731_(copy, Blocks.f_50016_.m_49966_(), 3);
			// Clearing the copy drops its signs, which are swept up here.
			takeSigns(helper, copy);

			check(helper, whole, "the copy lost blocks");
			check(helper, turned, "the copy did not turn together");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void movingAStackWithCloneMakesNoSpareSigns(GameTestHelper helper) {
		withStack(helper, 4, (builder, pos) -> {
			var server = helper.m_177100_().m_7654_();
			var to = pos.m_6630_(6);
			// Move the whole stack six blocks up with a clone command.
			server.m_129892_().m_230957_(
					server.m_129893_().m_81327_(helper.m_177100_()).m_81324_(),
					"clone " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()
					+ " " + pos.m_123341_() + " " + (pos.m_123342_() + 2) + " " + pos.m_123343_()
					+ " " + to.m_123341_() + " " + to.m_123342_() + " " + to.m_123343_() + " replace move");

			boolean whole = isFullStack(helper, to);
			// Signs lying at either spot would be spares made by the move, so the two counts
			// together must be zero.
			int spare = takeSigns(helper, pos) + takeSigns(helper, to);

			// The moved stack is taken down right after counting, and its drops are swept, before
			// any check runs.
			helper.m_177100_().m_7731_(to, Blocks.f_50016_.m_49966_(), 3);
			takeSigns(helper, to);

			check(helper, whole, "the moved stack lost blocks");
			check(helper, spare == 0, spare + " spare signs");
			check(helper, isAir(helper, pos) && isAir(helper, pos.m_7494_()), "left behind");
		});
	}

	// Pasting blocks over part of a stack: the boards that are
	// overwritten are given back.

	/** Stands a sign with the given number of blank boards and its top blocks. */
	private static void standStack(GameTestHelper helper, BlockPos pos, int boards) {
		// Setting the state directly gives a sign with one board and no owner, without using a
		// player.
		helper.m_177100_().m_7731_(pos, SignRegistry.STANDING.get().m_49966_(), 3);
		for(int added = 1; added < boards; added++) {
			// Each blank board gets its index as its turn and no owner.
			sign(helper, pos).add(SignBoard.blank(added, null));
		}
		for(int cell = 1; cell < SignStack.cells(boards); cell++) {
			// TrailStacks.top gives the top block state for a cell at the given board count; cells
			// 1 to cells-1 are set, since cell 0 is the sign itself.
			helper.m_177100_().m_7731_(pos.m_6630_(cell), TrailStacks.top(cell, boards), 3);
		}
	}

	private static void cloneBlock(GameTestHelper helper, BlockPos from, BlockPos to) {
		var server = helper.m_177100_().m_7654_();
		// The same position is used as both corners, so the clone covers exactly one block.
		String at = from.m_123341_() + " " + from.m_123342_() + " " + from.m_123343_();
		server.m_129892_().m_230957_(
				server.m_129893_().m_81327_(helper.m_177100_()).m_81324_(),
				"clone " + at + " " + at + " " + to.m_123341_() + " " + to.m_123342_() + " " + to.m_123343_());
	}

	@GameTest(m_177046_ = "empty")
	public static void pastingOverAnUpperBlockGivesThoseBoardsBack(GameTestHelper helper) {
		var low = helper.m_177449_(STONE);
		// The second stack stands two blocks aside from the first, so the two do not overlap.
		var high = low.m_122030_(2);
		var source = low.m_6630_(7);

		standStack(helper, low, 4);
		standStack(helper, high, 4);
		helper.m_177100_().m_7731_(source, Blocks.f_50069_.m_49966_(), 3);
		// Start clean: the stacks' own drops go back first.
		takeSigns(helper, low);
		takeSigns(helper, high);

		// Stone over the first top block of one stack, and over the
		// second top block of the other.
		cloneBlock(helper, source, low.m_7494_());
		cloneBlock(helper, source, high.m_6630_(2));

		// The checks wait four ticks for the stacks to respond to the pasted blocks.
		helper.m_177306_(4L, () -> {
			check(helper, sign(helper, low).boards().size() == 1,
					"low kept " + sign(helper, low).boards().size());
			check(helper, helper.m_177100_().m_8055_(low.m_7494_()).m_60713_(Blocks.f_50069_)
					&& isAir(helper, low.m_6630_(2)), "low blocks wrong");
			check(helper, sign(helper, high).boards().size() == 3,
					"high kept " + sign(helper, high).boards().size());
			check(helper, isTop(helper, high.m_7494_(), 1)
					&& helper.m_177100_().m_8055_(high.m_6630_(2)).m_60713_(Blocks.f_50069_), "high blocks wrong");

			int given = takeSigns(helper, low) + takeSigns(helper, high);
			// Three boards from the low stack and one from the high stack make four.
			check(helper, given == 4, given + " signs back, not 4");
			helper.m_177412_();
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void pastingASignOverAStackLeavesNoExtraBlocks(GameTestHelper helper) {
		var pos = helper.m_177449_(STONE);
		var source = pos.m_6630_(7);

		standStack(helper, pos, 4);
		// The source is a plain sign with one board, seven blocks above the stack.
		standStack(helper, source, 1);
		takeSigns(helper, pos);

		// The pasted sign replaces the stack; its top blocks go
		// without giving anything back.
		cloneBlock(helper, source, pos);
		helper.m_177306_(4L, () -> {
			check(helper, sign(helper, pos).boards().size() == 1,
					sign(helper, pos).boards().size() + " boards");
			check(helper, isAir(helper, pos.m_7494_()) && isAir(helper, pos.m_6630_(2)),
					"left " + helper.m_177100_().m_8055_(pos.m_7494_()));
			check(helper, takeSigns(helper, pos) == 0, "gave signs back");
			helper.m_177412_();
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void rotatingAStackKeepsItsAngles(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			var sign = sign(helper, pos);
			// A second board is added with turn 3, so its heading differs from the bottom's.
			sign.add(SignBoard.blank(3, null));
			int bottom = sign.heading(0);
			int top = sign.heading(1);
			// The block state is rotated outside the world and set back with flags 2, so the block
			// entity must turn its own board with the state.
			var turned = helper.m_177100_().m_8055_(pos).m_60717_(Rotation.CLOCKWISE_90);
			helper.m_177100_().m_7731_(pos, turned, 2);

			var after = sign(helper, pos);
			// Both headings are expected to move four steps, so the upper board turns with the
			// bottom one and not only the state.
			check(helper, after.heading(0) == (bottom + 4) % 16
					&& after.heading(1) == (top + 4) % 16,
					"headings " + after.heading(0) + " and " + after.heading(1));
		});
	}

	private static boolean untouched(TrailSignBlockEntity sign) {
		// These are the values a newly placed sign has, as the first test checks.
		return sign.rating() == Rating.GREEN
				&& sign.arrow() == TrailArrow.NONE
				&& sign.name().isEmpty();
	}

	@GameTest(m_177046_ = "empty")
	public static void placerCanChangeTheirSign(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			// The name has spaces around it and a section-sign formatting code; the expected
			// "Widowmaker" shows that both are stripped before saving.
			check(helper, edit(builder, pos, "  \u00a7cWidowmaker "), "refused");
			var sign = sign(helper, pos);
			check(helper, sign.rating() == Rating.BLACK && sign.arrow() == TrailArrow.LEFT,
					"not changed");
			check(helper, sign.name().equals("Widowmaker"), "name '" + sign.name() + "'");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void operatorCanChangeAnySignAndStrangersCannot(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			// A stranger may not change the builder's sign.
			withOther(helper, pos, 0, stranger -> {
				// Level 0 makes the stranger a plain player, and the sign is checked as unchanged
				// too, not only the returned result.
				check(helper, !edit(stranger, pos, "Mine now"), "a stranger changed it");
				check(helper, untouched(sign(helper, pos)), "changed anyway");
			});
			withOther(helper, pos, 2, operator -> {
				check(helper, edit(operator, pos, "Fixed"), "an operator was refused");
			});
			// The operator's name, checked after they have left, shows the change was stored on
			// the sign.
			check(helper, sign(helper, pos).name().equals("Fixed"), "operator's change missing");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void signNobodyPlacedIsForOperators(GameTestHelper helper) {
		// Set directly, so the sign has no owner and ordinary players have no claim to it.
		helper.m_177245_(STONE.m_7494_(), SignRegistry.STANDING.get());
		var pos = helper.m_177449_(STONE.m_7494_());
		withOther(helper, pos, 0, anyone ->
				check(helper, !edit(anyone, pos, "x"), "anyone changed it"));
		withOther(helper, pos, 2, operator ->
				check(helper, edit(operator, pos, "x"), "operator refused"));
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void tooFarSpectatingOrAdventuringIsRefused(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			// Far off.
			builder.m_8999_(helper.m_177100_(), pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() - 20,
					0.0f, 0.0f);
			check(helper, !edit(builder, pos, "far"), "changed from far off");

			// Standing by again first, so the spectator and adventure checks fail only because of
			// game mode, not distance.
			standBy(helper, builder, pos);
			// A spectator may not edit.
			builder.m_143403_(GameType.SPECTATOR);
			check(helper, !edit(builder, pos, "ghost"), "changed by a spectator");

			// Nor may a player in adventure mode.
			builder.m_143403_(GameType.ADVENTURE);
			check(helper, !edit(builder, pos, "visitor"), "changed in adventure mode");

			// None of the three refused edits may have changed the sign.
			check(helper, untouched(sign(helper, pos)), "changed anyway");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void anEditFromTooFarSaysSo(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			builder.m_8999_(helper.m_177100_(), pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() - 20,
					0.0f, 0.0f);
			// Earlier messages are cleared, so the check below sees exactly the one reply.
			TestPlayers.heard(builder).clear();
			edit(builder, pos, "far");

			var heard = TestPlayers.heard(builder);
			// Exactly one message, with the too_far key: a refusal with no message, or several,
			// fails.
			check(helper, heard.size() == 1 && heard.get(0).m_214077_() instanceof TranslatableContents text
					&& text.m_237508_().equals("message.sytalio.sign.too_far"), "heard " + heard);
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void editOfAGoneSignIsIgnored(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			// The sign is replaced by stone before the edit arrives.
			helper.m_177100_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
			check(helper, !edit(builder, pos, "late"), "changed a sign that is gone");
			// The edit must leave the new block in place, not put the sign back.
			check(helper, helper.m_177100_().m_8055_(pos).m_60713_(Blocks.f_50069_), "the stone was disturbed");
		});
	}

	@GameTest(m_177046_ = "empty")
	public static void farOffEditLoadsNothing(GameTestHelper helper) {
		withSign(helper, (builder, pos) -> {
			// 100 000 blocks out, checked to be unloaded first.
			var far = pos.m_7918_(100_000, 0, 0);
			check(helper, !helper.m_177100_().m_46749_(far), "already loaded");
			check(helper, !edit(builder, far, "x"), "accepted");
			// The position is checked again after the refused edit, so handling it must not have
			// loaded that far chunk.
			check(helper, !helper.m_177100_().m_46749_(far), "loaded it");
		});
	}
}
