/*
 * Game tests that check a placed gun's starting aim, aim snapping and saving, how snow is thrown
 * along an aim and how far, and who may aim, switch or fill a machine. The tests share static
 * state: Snowmaking.cold, budget and anywhere, and the power override in SnowmakingSettings.
 * floor() replaces some of it and done() restores it, so a test that calls floor must end with
 * done or later tests run with the changed values. Most tests place one machine at sky(1, 3, 1),
 * read its block entity back, and remove it before finishing. Joined test players are left in
 * finally blocks so they are removed even if a step throws.
 */
package dev.sytalio.common.snow;

import dev.sytalio.common.TestPlayers;
import dev.sytalio.common.air.AirCompressorBlockEntity;
import dev.sytalio.common.air.AirRegistry;
import dev.sytalio.common.machine.MachinePermissions;
import dev.sytalio.common.machine.MachineScreens;
import dev.sytalio.common.water.WaterRegistry;
import dev.sytalio.net.machine.MachineScreenPacket;
import dev.sytalio.snow.GunReach;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for aiming snow guns, the machine screens, the on/off switch and
 * who may use an owned machine.
 *
 * <p>The tests run on a floor built high in the sky, cleared again after each
 * test that lays snow.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SnowAimGameTests {

    // The test floor is built this far up, clear of the terrain.
    private static final int SKY = 300;

    /**
     * Lifts a floor-relative position by SKY, so sky(1, 3, 1) is (1, 303, 1) and sky(x, 2, z) is
     * the first layer above the two stone layers.
     */
    private static BlockPos sky(int x, int y, int z) {
        return new BlockPos(x, SKY + y, z);
    }

    /** Fails the test with the given message unless {@code ok}. */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.m_177284_(message);
    }

    // Size of the test floor along x and along z.

    private static final int LONG = 40;
    /**
     * The floor spans x 0 to 39 and z 0 to 19, so the farthest snow checks, x 30 and z 10, fall
     * inside it.
     */
    private static final int WIDE = 20;

    /**
     * Snow lands on the layer at height 2, which is exactly the layer snowy() reads. The clearing
     * loop starts at 6 and the stone is laid at 0 and 1. The cold and budget overrides are static
     * and stay in force for every later caller until done() resets them.
     */
    private static void floor(GameTestHelper helper) {
        // Clear the space above the floor, then lay two layers of stone; make
        // everywhere cold and the budget large so only the throw decides.
        for (int y = 6; y >= 2; y--)
            for (int x = 0; x < LONG; x++) for (int z = 0; z < WIDE; z++)
                helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
        for (int x = 0; x < LONG; x++)
            for (int z = 0; z < WIDE; z++) {
                helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(sky(x, 1, z), Blocks.f_50069_);
            }
        // A cold check that accepts every (level, x, z) means no column is refused for warmth, so
        // only aim and throw decide where snow falls.
        Snowmaking.cold = (level, x, z) -> true;
        Snowmaking.budget = 100000;
    }

    /**
     * Puts all three Snowmaking statics back to their configured values. floor() never sets
     * anywhere, but it is reset here too. The clearing loop runs down to 0 so the stone layers go
     * as well.
     */
    private static void done(GameTestHelper helper) {
        Snowmaking.cold = Storms::snowsAt;
        Snowmaking.anywhere = SnowmakingSettings.configured();
        Snowmaking.budget = SnowmakingSettings.MAX_USUAL;
        // Remove the floor and any snow laid on it so later tests start clean.
        for (int y = 6; y >= 0; y--)
            for (int x = 0; x < LONG; x++) for (int z = 0; z < WIDE; z++)
                helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
        helper.m_177412_();
    }

    /**
     * Looks only at the single block at height 2 in column (x, z), so snow piled higher is not
     * seen here.
     */
    private static boolean snowy(GameTestHelper helper, int x, int z) {
        return SnowWorld.isSnow(helper.m_177232_(sky(x, 2, z)));
    }

    // ---- the operator's aim ----

    /** A placed gun starts with an aim that follows the way it faces. */
    @GameTest(m_177046_ = "lift", m_177043_ = "aim")
    public static void aGunPlacedFacingEastAimsEastAtItsUsualAngle(GameTestHelper helper) {
        BlockPos at = sky(1, 3, 1);
        helper.m_177252_(at, GunRegistry.FAN.get().m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.EAST));
        // The fan placed facing east must aim at yaw 270 and pitch 30. The gun placed facing north
        // at the same spot must aim at yaw 180 and pitch 20. So yaw follows the facing, while each
        // kind keeps its own starting pitch.
        AbstractGunBlockEntity fan = (AbstractGunBlockEntity) helper.m_177347_(at);
        check(helper, fan.yaw() == 270 && fan.pitch() == 30,
                "fan aim " + fan.yaw() + "," + fan.pitch());

        // Facing north, the gun aims at yaw 180 and pitch 20.
        helper.m_177252_(at, GunRegistry.GUN.get().m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH));
        // The block entity is read again after the second placement rather than reusing the fan's
        // reference.
        AbstractGunBlockEntity gun = (AbstractGunBlockEntity) helper.m_177347_(at);
        check(helper, gun.yaw() == 180 && gun.pitch() == 20,
                "gun aim " + gun.yaw() + "," + gun.pitch());

        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177412_();
    }

    /** A chosen aim is snapped to the allowed steps and survives saving and loading. */
    @GameTest(m_177046_ = "lift", m_177043_ = "aim")
    public static void anAimIsSnappedAndKeptWhenSaved(GameTestHelper helper) {
        BlockPos at = sky(1, 3, 1);
        helper.m_177252_(at, GunRegistry.FAN.get().m_49966_());
        AbstractGunBlockEntity fan = (AbstractGunBlockEntity) helper.m_177347_(at);

        // Asking for 47, 70 must give 45, 60. The test pins both numbers, so changing the yaw step
        // or the pitch limit changes what it expects.
        fan.setAim(47, 70);
        check(helper, fan.yaw() == 45 && fan.pitch() == 60,
                "snapped to " + fan.yaw() + "," + fan.pitch());

        // A freshly placed gun does not share the old aim until the tag is loaded.
        CompoundTag tag = fan.m_187482_();
        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177252_(at, GunRegistry.FAN.get().m_49966_());
        AbstractGunBlockEntity fresh = (AbstractGunBlockEntity) helper.m_177347_(at);
        // The replacement fan must not start at yaw 45. That shows the aim lives in the block
        // entity and is not shared, and it makes the load check below meaningful.
        check(helper, fresh.yaw() != 45, "a fresh gun kept an old aim");
        // Loading the tag saved from the first fan must bring back both snapped values, 45 and 60,
        // exactly.
        fresh.m_142466_(tag);
        check(helper, fresh.yaw() == 45 && fresh.pitch() == 60,
                "load gave " + fresh.yaw() + "," + fresh.pitch());

        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177412_();
    }

    /** A gun throws along its aim: along the diagonal it points into, not the axes. */
    @GameTest(m_177046_ = "lift", m_177043_ = "aim")
    public static void aGunAimedAtADiagonalLaysSnowAlongItAndNotAlongTheAxes(GameTestHelper helper) {
        floor(helper);
        BlockPos gun = helper.m_177449_(sky(1, 2, 1));
        // Yaw 315 lies between east, 270 as the first test shows, and south. From the gun at
        // column (1, 1) it therefore points toward growing x and growing z.
        Snowmaking.lay(helper.m_177100_(), gun, 315.0, 30.0, GunReach.Kind.FAN,
                600, 0, null);

        // Column (9, 9) is eight blocks along both axes from the gun. Columns (9, 1) and (1, 9)
        // are the same eight blocks along a single axis, so snow there would mean the throw spread
        // along an axis instead of the aim.
        check(helper, snowy(helper, 9, 9), "no snow on the diagonal");
        check(helper, !snowy(helper, 9, 1), "snow along +x");
        check(helper, !snowy(helper, 1, 9), "snow along +z");
        // Column (1, 1) is the gun's own column and (0, 0) is one step behind it along the
        // diagonal.
        check(helper, !snowy(helper, 0, 0) && !snowy(helper, 1, 1), "snow at or behind the gun");

        done(helper);
    }

    // ---- the throw ----

    /** A higher throw reaches farther than a flat one. */
    @GameTest(m_177046_ = "lift", m_177043_ = "aim")
    public static void aHigherThrowReachesFartherThanAFlatOne(GameTestHelper helper) {
        floor(helper);
        BlockPos gun = helper.m_177449_(sky(1, 2, 10));

        // Yaw 270 throws toward growing x along row z = 10. At pitch 5 the snow must reach x 6 but
        // not x 15, five blocks from the gun but not fourteen.
        Snowmaking.lay(helper.m_177100_(), gun, 270.0, 5.0, GunReach.Kind.FIXED,
                400, 0, null);
        check(helper, snowy(helper, 6, 10), "a flat throw reaches nothing");
        check(helper, !snowy(helper, 15, 10), "a flat throw reached as far as a high one");

        // Between the two throws both the pitch, 5 to 40, and the number after the kind, 400 to
        // 1000, change. Snow from the first throw stays, but the check at x 30 lies beyond where
        // the first throw reached.
        Snowmaking.lay(helper.m_177100_(), gun, 270.0, 40.0, GunReach.Kind.FIXED,
                1000, 0, null);
        check(helper, snowy(helper, 30, 10), "a high throw fell short");

        done(helper);
    }

    // ---- permission ----

    /** Only a player close to the gun may set its aim. */
    @GameTest(m_177046_ = "lift", m_177043_ = "aim")
    public static void onlyAPlayerNearTheGunMaySetItsAim(GameTestHelper helper) {
        BlockPos at = sky(1, 3, 1);
        helper.m_177252_(at, GunRegistry.FAN.get().m_49966_());
        AbstractGunBlockEntity fan = (AbstractGunBlockEntity) helper.m_177347_(at);
        BlockPos abs = helper.m_177449_(at);

        ServerPlayer player = TestPlayers.join(helper);
        try {
            // At 40 blocks along x the player is out of reach, and at 2 blocks in reach. Each case
            // checks both the return value and the fan's yaw, so a call that reports failure but
            // still turns the fan is caught.
            player.m_6034_(abs.m_123341_() + 40, abs.m_123342_(), abs.m_123343_());
            check(helper, !GunAiming.apply(player, abs, 100, 10) && fan.yaw() != 100,
                    "a far player moved it");

            player.m_6034_(abs.m_123341_() + 2, abs.m_123342_(), abs.m_123343_());
            check(helper, GunAiming.apply(player, abs, 100, 10)
                    && fan.yaw() == 100 && fan.pitch() == 10, "a near player could not");

            // Only a gun can be aimed: there is no gun five blocks up.
            check(helper, !GunAiming.apply(player, abs.m_6630_(5), 100, 10), "aimed at no gun");
        } finally {
            TestPlayers.leave(player);
        }

        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177412_();
    }

    // ---- the machine screens ----

    /**
     * Every machine reports its own gauges, and an aim only when it is a gun;
     * the screen packet survives encoding and decoding.
     */
    @GameTest(m_177046_ = "lift", m_177043_ = "aim")
    public static void eachMachineShowsItsOwnGaugesAndOnlyGunsCanBeAimed(GameTestHelper helper) {
        BlockPos at = sky(1, 3, 1);
        // Power is forced on so that powered machines list a power gauge. The override stays until
        // the overridePower(null) call near the end of this test.
        SnowmakingSettings.overridePower(() -> true);
        ServerLevel level = helper.m_177100_();
        BlockPos abs = helper.m_177449_(at);

        helper.m_177252_(at, GunRegistry.FAN.get().m_49966_());
        MachineScreenPacket fan = MachineScreens.packet(level, abs);
        // The fan must carry an aim and exactly two gauges in the order water, then power. The gun
        // check below looks only at its second gauge, air, and the compressor's at air, then
        // power, with no aim.
        check(helper, fan != null && fan.aim() != null && fan.gauges().size() == 2
                        && fan.gauges().get(0).label().equals("water")
                        && fan.gauges().get(1).label().equals("power"),
                "fan view " + fan);

        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177252_(at, GunRegistry.GUN.get().m_49966_());
        MachineScreenPacket gun = MachineScreens.packet(level, abs);
        check(helper, gun != null && gun.aim() != null
                        && gun.gauges().get(1).label().equals("air"),
                "gun view " + gun);

        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177252_(at, AirRegistry.COMPRESSOR.get().m_49966_());
        MachineScreenPacket compressor = MachineScreens.packet(level, abs);
        check(helper, compressor != null && compressor.aim() == null
                        && compressor.gauges().get(0).label().equals("air")
                        && compressor.gauges().get(1).label().equals("power"),
                "compressor view " + compressor);

        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177252_(at, WaterRegistry.PUMP.get().m_49966_());
        MachineScreenPacket pump = MachineScreens.packet(level, abs);
        // The pump shows one gauge while power is needed and none once it is not. So its single
        // gauge is the one that depends on power.
        check(helper, pump != null && pump.aim() == null && pump.gauges().size() == 1,
                "pump view " + pump);

        // When power is not needed, the pump shows no power bar.
        SnowmakingSettings.overridePower(() -> false);
        MachineScreenPacket free = MachineScreens.packet(level, abs);
        // No null check here: the pump at this position already gave a packet above.
        check(helper, free.gauges().isEmpty(), "a pump that needs no power showed a power bar");

        // Nine blocks above the machine there is nothing, and the packet is null.
        check(helper, MachineScreens.packet(level, abs.m_6630_(9)) == null, "a view of nothing");

        // A fan's packet is the same after being written and read back.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177252_(at, GunRegistry.FAN.get().m_49966_());
        MachineScreenPacket sent = MachineScreens.packet(level, abs);
        MachineScreenPacket.encode(sent, buf);
        MachineScreenPacket got = MachineScreenPacket.decode(buf);
        check(helper, got.pos().equals(sent.pos()) && got.gauges().equals(sent.gauges())
                && java.util.Arrays.equals(got.aim(), sent.aim())
                && got.status().getString().equals(sent.status().getString()),
                "the packet changed on the wire");

        SnowmakingSettings.overridePower(null);
        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177412_();
    }

    /**
     * A switched-off machine does nothing, says off in its view, keeps the
     * setting when saved, and can only be switched by a player close by.
     */
    @GameTest(m_177046_ = "lift", m_177043_ = "aim")
    public static void aSwitchedOffMachineDoesNothingAndSaysSo(GameTestHelper helper) {
        BlockPos at = sky(1, 3, 1);
        // Power is switched off, so the compressor can make air without any supply. That is why
        // one tick is enough for the switched-on check below.
        SnowmakingSettings.overridePower(() -> false);
        ServerLevel level = helper.m_177100_();
        BlockPos abs = helper.m_177449_(at);

        helper.m_177252_(at, AirRegistry.COMPRESSOR.get().m_49966_());
        AirCompressorBlockEntity compressor =
                (AirCompressorBlockEntity) helper.m_177347_(at);
        compressor.setEnabled(false);
        // A single tick while disabled must leave the air tank at 0.
        AirCompressorBlockEntity.serverTick(level, abs, level.m_8055_(abs), compressor);
        check(helper, compressor.tank().getFluidAmount() == 0,
                "a switched-off compressor made air");

        MachineScreenPacket off = MachineScreens.packet(level, abs);
        // The status is compared as text against a component built from the key
        // screen.sytalio.machine.off, not against a fixed English word.
        check(helper, !off.enabled() && off.status().getString()
                        .equals(Component.m_237115_("screen.sytalio.machine.off").getString()),
                "status " + off.status().getString());

        // Switched on, it makes air again.
        compressor.setEnabled(true);
        AirCompressorBlockEntity.serverTick(level, abs, level.m_8055_(abs), compressor);
        check(helper, compressor.tank().getFluidAmount() > 0, "a switched-on compressor made nothing");

        // The switch setting is kept by saving.
        compressor.setEnabled(false);
        // The switch is set off just before saving, so the loaded copy must come back disabled.
        CompoundTag tag = compressor.m_187482_();
        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177252_(at, AirRegistry.COMPRESSOR.get().m_49966_());
        AirCompressorBlockEntity fresh = (AirCompressorBlockEntity) helper.m_177347_(at);
        fresh.m_142466_(tag);
        check(helper, !fresh.enabled(), "the switch was forgotten");

        // A switched-off fan uses no water and does not work.
        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177252_(at, GunRegistry.FAN.get().m_49966_());
        SnowFanBlockEntity fan = (SnowFanBlockEntity) helper.m_177347_(at);
        // With 500 units in its water tank and the switch off, one tick must leave all 500 and
        // report not working.
        fan.water().setFluid(new FluidStack(Fluids.f_76193_, 500));
        fan.setEnabled(false);
        SnowFanBlockEntity.serverTick(level, abs, level.m_8055_(abs), fan);
        check(helper, fan.water().getFluidAmount() == 500 && !fan.working(),
                "a switched-off fan used water or worked");

        // A near player may switch it; a far one may not.
        ServerPlayer player = TestPlayers.join(helper);
        try {
            player.m_6034_(abs.m_123341_() + 2, abs.m_123342_(), abs.m_123343_());
            // switchTo acts on whatever machine is at abs, which is now the fan. The near player
            // switches it on. The far player's attempt to switch it off must fail and leave it on.
            check(helper, MachineScreens.switchTo(player, abs, true) && fan.enabled(),
                    "a near player could not switch it on");
            player.m_6034_(abs.m_123341_() + 40, abs.m_123342_(), abs.m_123343_());
            check(helper, !MachineScreens.switchTo(player, abs, false) && fan.enabled(),
                    "a far player switched it off");
        } finally {
            TestPlayers.leave(player);
        }

        SnowmakingSettings.overridePower(null);
        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177412_();
    }

    /**
     * Only the owner and operators may aim or switch an owned machine; a
     * machine with no owner may be aimed by anyone.
     */
    @GameTest(m_177046_ = "lift", m_177043_ = "aim")
    public static void onlyTheOwnerAndOperatorsMayAimOrSwitchAnOwnedMachine(GameTestHelper helper) {
        BlockPos at = sky(1, 3, 1);
        helper.m_177252_(at, GunRegistry.FAN.get().m_49966_());
        AbstractGunBlockEntity fan = (AbstractGunBlockEntity) helper.m_177347_(at);
        BlockPos abs = helper.m_177449_(at);

        java.util.UUID ownerId = java.util.UUID.randomUUID();
        // Each check in this test depends on the state the previous one left behind. The fan
        // starts enabled, and the stranger must not change it. The owner aims to 100 and switches
        // it off, and the operator aims to 150 and switches it back on.
        fan.setOwner(new com.mojang.authlib.GameProfile(ownerId, "builder"));

        // All three players are joined the same way except for the last argument. The operator
        // gets 2 and the other two get 0, and the owner shares the UUID given to the fan.
        ServerPlayer stranger = TestPlayers.join(helper, java.util.UUID.randomUUID(), 0);
        ServerPlayer owner = TestPlayers.join(helper, ownerId, 0);
        ServerPlayer operator = TestPlayers.join(helper, java.util.UUID.randomUUID(), 2);
        try {
            for (ServerPlayer p : new ServerPlayer[]{stranger, owner, operator}) {
                p.m_6034_(abs.m_123341_() + 2, abs.m_123342_(), abs.m_123343_());
            }
            check(helper, !GunAiming.apply(stranger, abs, 100, 10) && fan.yaw() != 100,
                    "a stranger aimed an owned gun");
            check(helper, !MachineScreens.switchTo(stranger, abs, false) && fan.enabled(),
                    "a stranger switched an owned gun");

            check(helper, GunAiming.apply(owner, abs, 100, 10) && fan.yaw() == 100,
                    "the owner could not aim");
            check(helper, MachineScreens.switchTo(owner, abs, false) && !fan.enabled(),
                    "the owner could not switch");

            check(helper, GunAiming.apply(operator, abs, 150, 10) && fan.yaw() == 150,
                    "an operator could not aim");
            check(helper, MachineScreens.switchTo(operator, abs, true) && fan.enabled(),
                    "an operator could not switch");

            // With no owner, anyone may aim it.
            fan.setOwner((com.mojang.authlib.GameProfile) null);
            check(helper, GunAiming.apply(stranger, abs, 200, 10) && fan.yaw() == 200,
                    "nobody's gun could not be aimed by anyone");
        } finally {
            TestPlayers.leave(stranger);
            TestPlayers.leave(owner);
            TestPlayers.leave(operator);
        }
        // Beyond the behaviour, the AIM and SWITCH nodes must also be registered with the Forge
        // permission API.
        check(helper, net.minecraftforge.server.permission.PermissionAPI
                .getRegisteredNodes().containsAll(List.of(
                        MachinePermissions.AIM, MachinePermissions.SWITCH)),
                "the permission nodes were not registered");

        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177412_();
    }

    /**
     * A water bucket fills an owned gun for its owner and is refused, and
     * kept full, for a stranger.
     */
    @GameTest(m_177046_ = "lift", m_177043_ = "aim")
    public static void onlyTheOwnerAndOperatorsMayFillAnOwnedMachineByHand(GameTestHelper helper) {
        BlockPos at = sky(1, 3, 1);
        helper.m_177252_(at, GunRegistry.FAN.get().m_49966_());
        AbstractGunBlockEntity fan = (AbstractGunBlockEntity) helper.m_177347_(at);
        BlockPos abs = helper.m_177449_(at);

        java.util.UUID ownerId = java.util.UUID.randomUUID();
        fan.setOwner(new com.mojang.authlib.GameProfile(ownerId, "builder"));

        ServerPlayer stranger = TestPlayers.join(helper, java.util.UUID.randomUUID(), 0);
        ServerPlayer owner = TestPlayers.join(helper, ownerId, 0);
        try {
            for (ServerPlayer p : new ServerPlayer[]{stranger, owner}) {
                p.m_6034_(abs.m_123341_() + 2, abs.m_123342_(), abs.m_123343_());
                // Both players stand two blocks away holding the bucket in the main hand, so the
                // only difference between them is ownership.
                p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42447_));
            }
            // The same hit, on the top face of the fan, is used for both players' interactions.
            var hit = new net.minecraft.world.phys.BlockHitResult(
                    abs.m_252807_(), Direction.UP, abs, false);
            fan.m_58900_().m_60664_(helper.m_177100_(), stranger,
                    net.minecraft.world.InteractionHand.MAIN_HAND, hit);
            // After the stranger's use the water tank must still be empty, and the stranger's hand
            // must still hold the bucket.
            check(helper, fan.water().getFluidAmount() == 0, "a stranger filled an owned gun");
            check(helper, stranger.m_21205_().m_150930_(net.minecraft.world.item.Items.f_42447_),
                    "a refused bucket was emptied");

            fan.m_58900_().m_60664_(helper.m_177100_(), owner,
                    net.minecraft.world.InteractionHand.MAIN_HAND, hit);
            // The owner's use must put some water in the tank. The owner's bucket afterwards is
            // not checked.
            check(helper, fan.water().getFluidAmount() > 0, "the owner could not fill their gun");
        } finally {
            TestPlayers.leave(stranger);
            TestPlayers.leave(owner);
        }

        helper.m_177245_(at, Blocks.f_50016_);
        helper.m_177412_();
    }

    /**
     * Every permission node is registered, and the open ones are allowed by
     * default for an ordinary player.
     */
    @GameTest(m_177046_ = "lift", m_177043_ = "aim")
    public static void everyPermissionNodeIsRegisteredAndTheOpenOnesDefaultToEveryone(GameTestHelper helper) {
        // These twelve nodes must be allowed for an ordinary player. MachinePermissions.FILL is
        // only checked for registration, not for its default.
        List<net.minecraftforge.server.permission.nodes.PermissionNode<Boolean>> open = List.of(
                dev.sytalio.common.Permissions.SKIS,
                dev.sytalio.common.Permissions.LIFT_RIDE,
                dev.sytalio.common.Permissions.LIFT_OPERATE,
                dev.sytalio.common.Permissions.LIFT_BUILD,
                dev.sytalio.common.Permissions.CAT_DRIVE,
                dev.sytalio.common.Permissions.CAT_HANDLE,
                dev.sytalio.common.Permissions.SHOVEL,
                dev.sytalio.common.Permissions.RAKE,
                dev.sytalio.common.Permissions.SIGN,
                dev.sytalio.common.Permissions.TRAIL_TRACE,
                dev.sytalio.common.Permissions.TRAILMAP_READ,
                dev.sytalio.common.Permissions.TRAILMAP_PLACE);
        check(helper, net.minecraftforge.server.permission.PermissionAPI
                .getRegisteredNodes().containsAll(open)
                && net.minecraftforge.server.permission.PermissionAPI
                .getRegisteredNodes().contains(MachinePermissions.FILL),
                "a permission node was not registered");

        ServerPlayer player = TestPlayers.join(helper, java.util.UUID.randomUUID(), 0);
        try {
            // The player joins with the last argument 0, the same as the stranger in the tests
            // above. Each node is checked separately, so the failure message names the node that
            // is not open.
            for (var node : open) {
                check(helper, dev.sytalio.common.Permissions.allowed(player, node),
                        node.getNodeName() + " is not open by default");
            }
        } finally {
            TestPlayers.leave(player);
        }
        helper.m_177412_();
    }
}
