/*
 * Drives the snowmaking machines inside one booted game server. Each test builds a floored pad in
 * its own patch of coordinates, joins players, and places machines as a player would. It then runs
 * whole server ticks, or calls a single entity's serverTick, and counts the snow, water, air and
 * energy that result. Shared static state is swapped inside try and put back in finally so later
 * tests see the defaults: Snowmaking.cold, Snowmaking.budget, SnowmakingSettings.requireAir, the
 * power override, event bus listeners, the config file and the local player. Every test also
 * clears its square at the end, because the level outlives each test.
 */
package dev.sytalio.common.snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.sytalio.client.machine.MachineScreen;
import dev.sytalio.common.air.AirCompressorBlockEntity;
import dev.sytalio.common.air.AirCost;
import dev.sytalio.common.air.AirRegistry;
import dev.sytalio.common.machine.MachinePermissions;
import dev.sytalio.common.machine.MachineScreens;
import dev.sytalio.common.pipe.HoseBlock;
import dev.sytalio.common.pipe.PipeRegistry;
import dev.sytalio.common.water.WaterPumpBlockEntity;
import dev.sytalio.common.water.WaterRegistry;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.machine.MachineActionPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.permission.PermissionAPI;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The snowmaking machines, from a player's hand or a server tick to the snow, air and water they move. */
class SnowmakingJobsTest {

    /**
     * Booted once when the class loads and shared by every test, so all tests run in the same
     * server and the same level.
     */
    private static final StandInLauncher GAME = StandInLauncher.boot();
    private static final ServerLevel LEVEL = GAME.server().m_129880_(Level.f_46428_);
    /**
     * The floor height: ground lays the floor at Y, machines and players stand at Y + 1, and
     * eighths counts snow from Y + 1 to Y + 4.
     */
    private static final int Y = 60;

    // ---- the world and its players ----

    /** Stone at Y over the square, open air above it up to Y + 8. */
    private static void ground(int x0, int z0, int size) {
        // Each column gets the floor at Y and eight cleared blocks above it, so snow or machines
        // left from an earlier test cannot sit on the pad. With x0 = 4000 and size 40, x runs from
        // 4000 to 4039.
        for (int x = x0; x < x0 + size; x++)
            for (int z = z0; z < z0 + size; z++) {
                LEVEL.m_46597_(new BlockPos(x, Y, z), Blocks.f_50069_.m_49966_());
                for (int y = Y + 1; y <= Y + 8; y++) LEVEL.m_46597_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_());
            }
    }

    /**
     * A random UUID per call makes every joined player a distinct owner. Permission is 0 for
     * ordinary players; only the operator in the screen test gets 2.
     */
    private static ServerPlayer join(double x, double z, int permission) {
        ServerPlayer player = new ServerPlayer(GAME.server(), LEVEL, new GameProfile(UUID.randomUUID(), "maker"));
        player.m_6027_(x, Y + 1, z);
        player.setPermissionLevel(permission);
        GAME.server().m_6846_().placeNewPlayer(player);
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    /**
     * Called from finally blocks so players do not pile up in the shared server between tests.
     */
    private static void leave(ServerPlayer... players) {
        for (ServerPlayer player : players) GAME.server().m_6846_().m_11286_(player);
    }

    /** The player puts the item down on top of the block at {@code on}, looking along {@code yaw}. */
    private static void place(ServerPlayer player, Item item, BlockPos on, float yaw) {
        // The yaw is set before the item is used, because the placed machine takes its facing from
        // the player; in m1, yaw 270 makes the fan blow east. The stack holds four so that one use
        // still leaves items in the hand.
        player.m_146922_(yaw);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, 4));
        // The hit is on the top face of on, so the item lands in the block above it. That is why
        // callers pass the position below where the machine should stand.
        player.m_21205_().m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(on), Direction.UP, on, false)));
    }

    /** The player uses the block at pos with what they hold. */
    private static void use(ServerPlayer player, BlockPos pos) {
        // Goes straight to the block state's use with a top-face hit, not through the held item's
        // use. The result is ignored; tests check the tank and the hand instead.
        LEVEL.m_8055_(pos).m_60664_(LEVEL, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    private static void ticks(int n) {
        // Whole server ticks, so every block entity in the level runs, including hoses, pumps and
        // compressors. The rule tests below instead call one entity's serverTick.
        for (int i = 0; i < n; i++) GAME.server().tick();
    }

    /**
     * Sums SnowStacks.eighths over the four blocks above the floor. A column with no snow gives 0,
     * so callers treat any value above 0 as snow laid there.
     */
    private static int eighths(int x, int z) {
        int n = 0;
        for (int y = Y + 1; y <= Y + 4; y++) n += SnowStacks.eighths(LEVEL.m_8055_(new BlockPos(x, y, z)));
        return n;
    }

    private static IFluidHandler fluids(BlockPos pos) {
        // Asks with a null side. If no fluid handler is present, it throws AssertionError and
        // fails the test.
        return LEVEL.m_7702_(pos).getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow(AssertionError::new);
    }

    private static FluidStack water(int amount) {
        return new FluidStack(Fluids.f_76193_, amount);
    }

    private static FluidStack air(int amount) {
        // Air is a fluid from AirRegistry, so it goes through the same fill calls as water.
        return new FluidStack(AirRegistry.AIR.get(), amount);
    }

    /**
     * Unlike ground, this starts at Y, so the floor is removed too and the next ground call starts
     * from an empty square.
     */
    private static void clear(int x0, int z0, int size) {
        for (int x = x0; x < x0 + size; x++)
            for (int z = z0; z < z0 + size; z++)
                for (int y = Y; y <= Y + 8; y++) LEVEL.m_46597_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_());
    }

    // ---- the jobs ----

    @Test
    void m1AFanWithWaterInTheColdLaysAWideningFanOfSnowAheadOverTheTicks() {
        ground(4000, 4000, 40);
        BlockPos fan = new BlockPos(4005, Y + 1, 4020);
        ServerPlayer player = join(4003.5, 4020.5, 0);
        // The cold check is saved and replaced with one that is always true, so the fan works
        // whatever the climate is at these coordinates; finally puts the saved one back.
        Snowmaking.Cold cold = Snowmaking.cold;
        Snowmaking.cold = (level, x, z) -> true;
        try {
            // Looking east (yaw 270), the player puts the fan down: it blows east, away from them.
            place(player, GunRegistry.FAN_ITEM.get(), fan.m_7495_(), 270);
            SnowFanBlockEntity entity = (SnowFanBlockEntity) LEVEL.m_7702_(fan);
            assertEquals(player.m_20148_(), entity.owner().getId());
            // All 500 mB must be accepted; a smaller tank or a refusing intake fails the test
            // here, before any ticking.
            assertEquals(500, fluids(fan).fill(water(500), IFluidHandler.FluidAction.EXECUTE));

            // Sixty ticks give the fan time to lay snow at several distances.
            ticks(60);
            assertTrue(entity.working());
            assertTrue(entity.water().getFluidAmount() < 500, "water used " + entity.water().getFluidAmount());
            // Counts rows across z 4010 to 4030 that have snow 2 and 9 blocks east of the fan. A
            // fan that spreads with distance gives far > near. behind adds up the eighths one
            // block west, which must stay 0.
            int near = 0, far = 0, behind = 0;
            for (int z = 4010; z <= 4030; z++) {
                if (eighths(fan.m_123341_() + 2, z) > 0) near++;
                if (eighths(fan.m_123341_() + 9, z) > 0) far++;
                behind += eighths(fan.m_123341_() - 1, z);
            }
            assertTrue(near > 0 && far > near, "rows of snow 2 out " + near + ", 9 out " + far);
            assertEquals(0, behind);
        } finally {
            Snowmaking.cold = cold;
            leave(player);
            clear(4000, 4000, 40);
        }
    }

    @Test
    void m2AGunWithWaterAndAirLaysALongNarrowPlumeThatFollowsItsAir() {
        ground(4000, 4100, 40);
        BlockPos gun = new BlockPos(4003, Y + 1, 4120);
        ServerPlayer player = join(4001.5, 4120.5, 0);
        Snowmaking.Cold cold = Snowmaking.cold;
        // requireAir is saved along with cold, since this test forces the gun to need air.
        BooleanSupplier requireAir = SnowmakingSettings.requireAir;
        Snowmaking.cold = (level, x, z) -> true;
        SnowmakingSettings.requireAir = () -> true;
        try {
            place(player, GunRegistry.GUN_ITEM.get(), gun.m_7495_(), 270);
            SnowGunBlockEntity entity = (SnowGunBlockEntity) LEVEL.m_7702_(gun);
            fluids(gun).fill(water(500), IFluidHandler.FluidAction.EXECUTE);
            // Without air it makes nothing, and says so.
            ticks(5);
            assertFalse(entity.working());
            assertEquals(List.of("air"), entity.problems(LEVEL));
            // The air goes in through the same intake as the water.
            assertEquals(500, fluids(gun).fill(air(500), IFluidHandler.FluidAction.EXECUTE));
            ticks(100);
            assertTrue(entity.working() && entity.air().getFluidAmount() < 500);
            // Snow must reach 20 blocks out along the gun's own row.
            assertTrue(eighths(gun.m_123341_() + 20, gun.m_123343_()) > 0, "no snow 20 out");
            // For 30 blocks east, rows 4 to each side must stay bare; this is what makes the plume
            // narrow rather than a fan.
            for (int x = gun.m_123341_(); x < gun.m_123341_() + 30; x++) {
                assertEquals(0, eighths(x, gun.m_123343_() + 4), "snow 4 off the line at " + x);
                assertEquals(0, eighths(x, gun.m_123343_() - 4), "snow 4 off the line at " + x);
            }
        } finally {
            Snowmaking.cold = cold;
            SnowmakingSettings.requireAir = requireAir;
            leave(player);
            clear(4000, 4100, 40);
        }
    }

    @Test
    @Tag("with-mods")
    void m2WithPneumaticCraftAGunDrawsThatModsAirThroughItsHandler() {
        ground(4100, 4100, 40);
        BlockPos gun = new BlockPos(4103, Y + 1, 4120);
        Snowmaking.Cold cold = Snowmaking.cold;
        BooleanSupplier requireAir = SnowmakingSettings.requireAir;
        Snowmaking.cold = (level, x, z) -> true;
        SnowmakingSettings.requireAir = () -> true;
        try {
            // No player here: the gun is set straight into the level facing east, so it has no
            // owner and no placement code runs.
            LEVEL.m_46597_(gun, GunRegistry.GUN.get().m_49966_()
                    .m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.EAST));
            BlockEntity entity = LEVEL.m_7702_(gun);
            // PneumaticCraft air is reached through its own capability on the up side, separate
            // from the fluid handler that took the water.
            IAirHandlerMachine handler = entity.getCapability(PNCCapabilities.AIR_HANDLER_MACHINE_CAPABILITY, Direction.UP)
                    .orElseThrow(AssertionError::new);
            fluids(gun).fill(water(500), IFluidHandler.FluidAction.EXECUTE);
            handler.addAir(2000);
            ticks(20);
            // After 20 ticks, part of the 2000 units must have been drawn from the handler.
            assertTrue(handler.getAir() < 2000, "air left " + handler.getAir());
            assertTrue(((SnowGunBlockEntity) entity).working());
            assertTrue(eighths(gun.m_123341_() + 10, gun.m_123343_()) > 0);
        } finally {
            Snowmaking.cold = cold;
            SnowmakingSettings.requireAir = requireAir;
            clear(4100, 4100, 40);
        }
    }

    @Test
    void m3AWaterBucketFillsAMachineButAStrangerOnAnOwnedOneKeepsIt() {
        ground(4200, 4100, 10);
        BlockPos fan = new BlockPos(4203, Y + 1, 4103);
        ServerPlayer owner = join(4201.5, 4103.5, 0);
        ServerPlayer stranger = join(4205.5, 4103.5, 0);
        try {
            place(owner, GunRegistry.FAN_ITEM.get(), fan.m_7495_(), 270);
            SnowFanBlockEntity entity = (SnowFanBlockEntity) LEVEL.m_7702_(fan);

            // The stranger holds the item and uses the owner's fan. The tank must stay empty and
            // the item must stay in the stranger's hand.
            stranger.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42447_));
            use(stranger, fan);
            assertEquals(0, entity.water().getFluidAmount());
            assertTrue(stranger.m_21205_().m_150930_(Items.f_42447_));

            // The owner doing the same fills the tank to SnowFanBlockEntity.TANK, and the held
            // item changes to a different one.
            owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42447_));
            use(owner, fan);
            assertEquals(SnowFanBlockEntity.TANK, entity.water().getFluidAmount());
            assertTrue(owner.m_21205_().m_150930_(Items.f_42446_), "left " + owner.m_21205_());
        } finally {
            leave(owner, stranger);
            clear(4200, 4100, 10);
        }
    }

    @Test
    void m4UsingAMachineOpensItsScreenWhoseSwitchAndAimTabWorkIt() {
        ground(4300, 4100, 10);
        BlockPos gun = new BlockPos(4303, Y + 1, 4103);
        ServerPlayer player = join(4301.5, 4103.5, 0);
        // Makes sendToServer act as this player and lets the client screen be read back in the
        // same process.
        NetworkRegistry.setLocalPlayer(player);
        try {
            place(player, GunRegistry.GUN_ITEM.get(), gun.m_7495_(), 270);
            SnowGunBlockEntity entity = (SnowGunBlockEntity) LEVEL.m_7702_(gun);
            // An empty hand makes the use open the screen instead of filling the machine.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            use(player, gun);
            assertTrue(Minecraft.m_91087_().f_91080_ instanceof MachineScreen, "no screen opened");
            assertEquals(GunRegistry.GUN.get().m_49954_().getString(),
                    Minecraft.m_91087_().f_91080_.m_96636_().getString());

            // Aim values are not stored as sent: 47 and 70 come back as 45 and 60.
            SkiNetwork.sendToServer(MachineActionPacket.aim(gun, 47, 70));
            assertEquals(45, entity.yaw());
            assertEquals(60, entity.pitch());
            SkiNetwork.sendToServer(MachineActionPacket.turn(gun, false));
            assertFalse(entity.enabled());
            assertEquals(Component.m_237115_("screen.sytalio.machine.off").getString(),
                    entity.status(LEVEL).getString());
            SkiNetwork.sendToServer(MachineActionPacket.turn(gun, true));
            assertTrue(entity.enabled());
        } finally {
            // Clears the local player and closes any open screen so the next test starts with
            // neither.
            NetworkRegistry.setLocalPlayer(null);
            Minecraft.m_91087_().m_91152_(null);
            leave(player);
            clear(4300, 4100, 10);
        }
    }

    @Test
    void m5APoweredCompressorMakesAirAndPushesItIntoTheGunBesideIt() {
        ground(4400, 4100, 10);
        BlockPos at = new BlockPos(4403, Y + 1, 4103);
        ServerPlayer player = join(4401.5, 4105.5, 0);
        // Forces power to be required, so the compressor makes nothing until it has energy.
        SnowmakingSettings.overridePower(() -> true);
        try {
            place(player, AirRegistry.COMPRESSOR_ITEM.get(), at.m_7495_(), 270);
            // The gun goes one block east of the compressor, the side the compressor pushes into.
            place(player, GunRegistry.GUN_ITEM.get(), at.m_122029_().m_7495_(), 270);
            AirCompressorBlockEntity compressor = (AirCompressorBlockEntity) LEVEL.m_7702_(at);
            SnowGunBlockEntity gun = (SnowGunBlockEntity) LEVEL.m_7702_(at.m_122029_());
            ticks(3);
            // Three ticks without energy leave the gun empty, and the compressor reports no_power.
            assertEquals(0, gun.air().getFluidAmount());
            assertEquals(Component.m_237115_("screen.sytalio.machine.no_power").getString(),
                    compressor.status(LEVEL).getString());

            // 100 energy arrives with simulate false, so it is really stored.
            compressor.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow(AssertionError::new).receiveEnergy(100, false);
            ticks(10);
            // Ten ticks at MAKES_PER_TICK units each give 20 in the gun; each tick also takes
            // AirCost.energyFor(MAKES_PER_TICK) from the 100.
            assertEquals(20, gun.air().getFluidAmount());
            assertEquals(100 - 10 * AirCost.energyFor(AirCompressorBlockEntity.MAKES_PER_TICK),
                    compressor.energy().getEnergyStored());
        } finally {
            SnowmakingSettings.overridePower(null);
            leave(player);
            clear(4400, 4100, 10);
        }
    }

    @Test
    void m6APumpBesideALakeFillsTheFanBesideItAndSaysWhatItIsDoing() {
        ground(4500, 4100, 10);
        BlockPos pump = new BlockPos(4503, Y + 1, 4103);
        ServerPlayer player = join(4501.5, 4101.5, 0);
        // With power switched off, the pump needs no energy to move water.
        SnowmakingSettings.overridePower(() -> false);
        try {
            place(player, WaterRegistry.PUMP_ITEM.get(), pump.m_7495_(), 0);
            WaterPumpBlockEntity entity = (WaterPumpBlockEntity) LEVEL.m_7702_(pump);
            // Before any water is beside it, the pump's description uses the no_water key.
            assertEquals("message.sytalio.pump.no_water", key(entity.describe(LEVEL)));
            // A 2x2 pool east of the pump, walled in by stone.
            for (int x = 4504; x <= 4506; x++)
                for (int z = 4102; z <= 4105; z++)
                    LEVEL.m_46597_(new BlockPos(x, Y + 1, z), x < 4506 && (z == 4103 || z == 4104)
                            ? Blocks.f_49990_.m_49966_() : Blocks.f_50069_.m_49966_());
            // With water but nothing to fill, the key becomes no_target.
            assertEquals("message.sytalio.pump.no_target", key(entity.describe(LEVEL)));

            // The fan is placed in the pump's neighbouring spot, which the pump treats as its
            // target.
            place(player, GunRegistry.FAN_ITEM.get(), pump.m_122012_().m_7495_(), 0);
            SnowFanBlockEntity fan = (SnowFanBlockEntity) LEVEL.m_7702_(pump.m_122012_());
            assertEquals("message.sytalio.pump.ready", key(entity.describe(LEVEL)));
            ticks(5);
            // Five ticks at PER_TICK each must all arrive in the fan.
            assertEquals(5 * WaterPumpBlockEntity.PER_TICK, fan.water().getFluidAmount());
            // Topping the fan up directly makes the pump report full.
            fan.water().fill(water(500), IFluidHandler.FluidAction.EXECUTE);
            assertEquals("message.sytalio.pump.full", key(entity.describe(LEVEL)));
        } finally {
            SnowmakingSettings.overridePower(null);
            leave(player);
            clear(4500, 4100, 10);
        }
    }

    /**
     * Expects a translatable component; a literal one throws ClassCastException.
     */
    private static String key(Component component) {
        return ((TranslatableContents) component.m_214077_()).m_237508_();
    }

    @Test
    void m7HosesLayAndBundleAndCarryEachFluidOnToWhatTakesItNeverBack() {
        ground(4600, 4100, 10);
        BlockPos first = new BlockPos(4603, Y + 1, 4103);
        ServerPlayer player = join(4601.5, 4101.5, 0);
        try {
            // An air hose laid on the ground, a water hose used on it bundles both lines in it.
            place(player, PipeRegistry.AIR_ITEM.get(), first.m_7495_(), 0);
            // The water hose is used on the hose block itself, not on the block under it, so it
            // joins that block instead of being placed beside it.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(PipeRegistry.WATER_ITEM.get(), 4));
            player.m_21205_().m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(first), Direction.UP, first, false)));
            // Both lines are now in one block, and one hose of the four was spent.
            assertTrue(LEVEL.m_8055_(first).m_61143_(HoseBlock.AIR) && LEVEL.m_8055_(first).m_61143_(HoseBlock.WATER));
            assertEquals(3, player.m_21205_().m_41613_());
            // A second bundle east, then a fan past it; a gun at the west end.
            LEVEL.m_46597_(first.m_122029_(), PipeRegistry.both());
            place(player, GunRegistry.FAN_ITEM.get(), first.m_122030_(2).m_7495_(), 0);
            place(player, GunRegistry.GUN_ITEM.get(), first.m_7918_(-1, 0, 0).m_7495_(), 0);
            // The east bundle opens its water side toward the fan but not its air side, so it only
            // connects the fluids the fan takes.
            assertTrue(LEVEL.m_8055_(first.m_122029_()).m_61143_(HoseBlock.WATER_SIDES.get(Direction.EAST)));
            assertFalse(LEVEL.m_8055_(first.m_122029_()).m_61143_(HoseBlock.AIR_SIDES.get(Direction.EAST)));

            // Water put in from the west reaches the fan and never goes back into the gun.
            IFluidHandler fromWest = LEVEL.m_7702_(first).getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.WEST)
                    .orElseThrow(AssertionError::new);
            // All 40 mB entering from the west side go to the fan two blocks east; none goes back
            // to the gun at the west end.
            assertEquals(40, fromWest.fill(water(40), IFluidHandler.FluidAction.EXECUTE));
            assertEquals(40, ((SnowFanBlockEntity) LEVEL.m_7702_(first.m_122030_(2))).water().getFluidAmount());
            assertEquals(0, ((SnowGunBlockEntity) LEVEL.m_7702_(first.m_7918_(-1, 0, 0))).water().getFluidAmount());
            // Air from the east end goes west to the gun; the fan takes none.
            IFluidHandler fromEast = LEVEL.m_7702_(first.m_122029_()).getCapability(ForgeCapabilities.FLUID_HANDLER,
                    Direction.EAST).orElseThrow(AssertionError::new);
            // 30 air units entering from the east travel west to the gun, and the fan takes none.
            assertEquals(30, fromEast.fill(air(30), IFluidHandler.FluidAction.EXECUTE));
            assertEquals(30, ((SnowGunBlockEntity) LEVEL.m_7702_(first.m_7918_(-1, 0, 0))).air().getFluidAmount());

            // Breaking the bundle drops one hose per line.
            List<ItemStack> drops = Block.m_49869_(LEVEL.m_8055_(first), LEVEL, first, LEVEL.m_7702_(first));
            assertEquals(2, drops.size(), "drops " + drops);
            assertTrue(drops.stream().anyMatch(s -> s.m_150930_(PipeRegistry.AIR_ITEM.get())));
            assertTrue(drops.stream().anyMatch(s -> s.m_150930_(PipeRegistry.WATER_ITEM.get())));
        } finally {
            leave(player);
            clear(4600, 4100, 10);
        }
    }

    @Test
    void m8AMachineLaysSnowOnlyWhereItsOwnerMayBuildAndTheServersSettingsTakeEffect() throws Exception {
        ground(4700, 4100, 40);
        BlockPos fan = new BlockPos(4703, Y + 1, 4120);
        ServerPlayer owner = join(4701.5, 4120.5, 0);
        Snowmaking.Cold cold = Snowmaking.cold;
        Snowmaking.cold = (level, x, z) -> true;
        UUID id = owner.m_20148_();
        // Cancels any placement by the owner at x >= fan x + 6, standing in for land the owner may
        // not build on. Snow laid on the owner's behalf there must be refused.
        Consumer<BlockEvent.EntityPlaceEvent> claim = event -> {
            if (event.getEntity() != null && event.getEntity().m_20148_().equals(id)
                    && event.getPos().m_123341_() >= fan.m_123341_() + 6) event.setCanceled(true);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BlockEvent.EntityPlaceEvent.class, claim);
        // Finds the server config by file name. orElseThrow fails the test if the mod registered
        // no such config.
        ModConfig config = GAME.container().getConfigs().stream()
                .filter(c -> c.getFileName().equals("sytalio-snowmaking-server.toml")).findFirst().orElseThrow();
        Path file = GAME.configs().resolve(config.getFileName());
        // The file as it was is kept so finally can write it back and reload it.
        String defaults = Files.readString(file);
        try {
            place(owner, GunRegistry.FAN_ITEM.get(), fan.m_7495_(), 270);
            SnowFanBlockEntity entity = (SnowFanBlockEntity) LEVEL.m_7702_(fan);
            fluids(fan).fill(water(500), IFluidHandler.FluidAction.EXECUTE);

            // The server's file asks for power and three columns a tick.
            Files.writeString(file, defaults.replace("requirePower = false", "requirePower = true")
                    .replace("maxPerTick = 48", "maxPerTick = 3"));
            // Reloading makes the new values take effect without a restart.
            config.load(GAME.configs());
            assertTrue(SnowmakingSettings.requirePower());
            // With power required and no energy, three ticks use no water and the fan stays idle.
            ticks(3);
            assertFalse(entity.working());
            assertEquals(500, entity.water().getFluidAmount());

            // The fan now has 4000 energy; the pad ahead is checked empty so the next tick's count
            // is only that tick's snow.
            entity.energy().fill(4000);
            int before = 0;
            for (int x = fan.m_123341_(); x < fan.m_123341_() + 20; x++)
                for (int z = 4105; z < 4135; z++) before += eighths(x, z);
            assertEquals(0, before);
            // One tick with maxPerTick = 3 may add between 1 and 3 eighths over x 0 to 19 ahead
            // and z 4105 to 4134.
            ticks(1);
            int laid = 0;
            for (int x = fan.m_123341_(); x < fan.m_123341_() + 20; x++)
                for (int z = 4105; z < 4135; z++) laid += eighths(x, z);
            assertTrue(laid > 0 && laid <= 3, "one tick laid " + laid);
            ticks(120);
            // Sums snow 3 blocks out, which is the owner's ground, and from 6 blocks out onward,
            // which is the claim. The claim must stay bare.
            int claimed = 0, own = 0;
            for (int z = 4105; z < 4135; z++) {
                own += eighths(fan.m_123341_() + 3, z);
                for (int x = fan.m_123341_() + 6; x < fan.m_123341_() + 20; x++) claimed += eighths(x, z);
            }
            assertTrue(own > 0, "nothing on the owner's ground");
            assertEquals(0, claimed, "snow in the claim");
        } finally {
            leave(owner);
            // The listener is removed and the config is restored before the other resets, so no
            // later test sees the claim or the changed settings.
            MinecraftForge.EVENT_BUS.unregister(claim);
            Files.writeString(file, defaults);
            config.load(GAME.configs());
            Snowmaking.cold = cold;
            Snowmaking.forgetClaims();
            clear(4700, 4100, 40);
        }
    }

    // ---- the rules the jobs rest on ----

    @Test
    void aFanSpendsNothingOffWarmDryUnpaidOrOutOfBudgetAndKeepsGoingOnWaterThatComesInLumps() {
        BlockPos pos = new BlockPos(4005, Y + 1, 4305);
        ground(4000, 4300, 40);
        // Set directly into the level, so the fan has no owner and its ticks are driven by hand
        // below.
        LEVEL.m_46597_(pos, GunRegistry.FAN.get().m_49966_());
        SnowFanBlockEntity fan = (SnowFanBlockEntity) LEVEL.m_7702_(pos);
        Snowmaking.Cold cold = Snowmaking.cold;
        int budget = Snowmaking.budget;
        // Power is required, so energy is one of the conditions for working.
        SnowmakingSettings.overridePower(() -> true);
        try {
            fan.water().fill(water(200), IFluidHandler.FluidAction.EXECUTE);
            fan.energy().fill(1000);
            // Each runnable breaks one condition: switched off, warm, no budget, or no energy.
            Runnable[] idle = {
                () -> fan.setEnabled(false),
                () -> Snowmaking.cold = (level, x, z) -> false,
                () -> Snowmaking.budget = 0,
                () -> fan.energy().use(1000),
            };
            // Every pass first restores a working setup, then breaks one thing. Water must stay at
            // 200 and energy must not change, except in case 3, where the runnable itself drained
            // it.
            for (int i = 0; i < idle.length; i++) {
                int energy = fan.energy().getEnergyStored();
                fan.setEnabled(true);
                Snowmaking.cold = (level, x, z) -> true;
                Snowmaking.budget = 100;
                idle[i].run();
                SnowFanBlockEntity.serverTick(LEVEL, pos, LEVEL.m_8055_(pos), fan);
                assertEquals(200, fan.water().getFluidAmount(), "case " + i);
                assertTrue(fan.energy().getEnergyStored() == energy || i == 3, "case " + i);
                assertFalse(fan.working(), "case " + i);
            }
            // Paid and in the cold, a tick at the full rate spends its water and energy.
            fan.energy().fill(1000);
            Snowmaking.budget = 100;
            SnowFanBlockEntity.serverTick(LEVEL, pos, LEVEL.m_8055_(pos), fan);
            assertTrue(fan.working());
            assertEquals(200 - SnowFanBlockEntity.WATER_PER_TICK, fan.water().getFluidAmount());
            assertEquals(1000 - SnowFanBlockEntity.POWER_PER_TICK, fan.energy().getEnergyStored());

            // 200 mB every 100 ticks keeps it working between the lumps and is nearly all used.
            SnowmakingSettings.overridePower(() -> false);
            fan.water().drain(1000, IFluidHandler.FluidAction.EXECUTE);
            int off = 0, used = 0, given = 0;
            // Every 100th tick adds up to 200 mB, giving up to 6000 over 3000 ticks. The budget is
            // reset each tick so it never limits the fan.
            for (int tick = 0; tick < 3000; tick++) {
                Snowmaking.budget = 100_000;
                if (tick % 100 == 0) given += fan.water().fill(water(200), IFluidHandler.FluidAction.EXECUTE);
                int before = fan.water().getFluidAmount();
                SnowFanBlockEntity.serverTick(LEVEL, pos, LEVEL.m_8055_(pos), fan);
                used += before - fan.water().getFluidAmount();
                // Idle ticks are counted only after tick 1000, so the first lumps do not count.
                if (tick > 1000 && !fan.working()) off++;
            }
            // At most 30 idle ticks, and at least 80 percent of what was given used: for given =
            // 6000, used must reach 4800.
            assertTrue(off <= 30 && used >= given * 0.8, "off " + off + " ticks, used " + used + " of " + given);
        } finally {
            Snowmaking.cold = cold;
            Snowmaking.budget = budget;
            SnowmakingSettings.overridePower(null);
            clear(4000, 4300, 40);
        }
    }

    @Test
    @Tag("with-mods")
    void aCompressorPaysOnceForPneumaticCraftAirAndChargesForItOnAFreeServerToo() {
        BlockPos at = new BlockPos(4103, Y + 1, 4303);
        ground(4100, 4300, 10);
        try {
            // Four cases: power required or not, and 0 or 100 energy.
            for (boolean power : new boolean[] { true, false }) {
                for (int energy : new int[] { 0, 100 }) {
                    SnowmakingSettings.overridePower(() -> power);
                    // Both spots are cleared before setting the blocks, so each case starts with
                    // fresh entities and empty stores.
                    LEVEL.m_46597_(at, Blocks.f_50016_.m_49966_());
                    LEVEL.m_46597_(at.m_122029_(), Blocks.f_50016_.m_49966_());
                    LEVEL.m_46597_(at, AirRegistry.COMPRESSOR.get().m_49966_());
                    LEVEL.m_46597_(at.m_122029_(), GunRegistry.GUN.get().m_49966_());
                    AirCompressorBlockEntity compressor = (AirCompressorBlockEntity) LEVEL.m_7702_(at);
                    compressor.energy().fill(energy);
                    // A single tick of the compressor alone.
                    AirCompressorBlockEntity.serverTick(LEVEL, at, LEVEL.m_8055_(at), compressor);
                    IAirHandlerMachine gun = LEVEL.m_7702_(at.m_122029_())
                            .getCapability(PNCCapabilities.AIR_HANDLER_MACHINE_CAPABILITY, null).orElseThrow(AssertionError::new);
                    String what = "power " + power + ", energy " + energy;
                    // PneumaticCraft's air always costs energy; the tick's two units are paid for once.
                    assertEquals(energy == 0 ? 0 : AirCompressorBlockEntity.MAKES_PER_TICK, gun.getAir(), what);
                    assertEquals(energy == 0 ? 0 : energy - AirCost.energyFor(AirCompressorBlockEntity.MAKES_PER_TICK),
                            compressor.energy().getEnergyStored(), what);
                    // Unpaid, the units it could not give are its own air, free only on a free server.
                    int own = ((SnowGunBlockEntity) LEVEL.m_7702_(at.m_122029_())).air().getFluidAmount();
                    // Only with no energy on a server not requiring power does the gun get
                    // MAKES_PER_TICK of its own air.
                    assertEquals(energy == 0 && !power ? AirCompressorBlockEntity.MAKES_PER_TICK : 0, own, what);
                }
            }
        } finally {
            SnowmakingSettings.overridePower(null);
            clear(4100, 4300, 10);
        }
    }

    @Test
    void aMachinesScreenShowsItsGaugesAndRefusesStrangersAndFarPlayers() {
        ground(4200, 4300, 40);
        BlockPos gun = new BlockPos(4203, Y + 1, 4303);
        ServerPlayer owner = join(4201.5, 4303.5, 0);
        ServerPlayer stranger = join(4204.5, 4303.5, 0);
        ServerPlayer operator = join(4204.5, 4302.5, 2);
        try {
            place(owner, GunRegistry.GUN_ITEM.get(), gun.m_7495_(), 270);
            SnowGunBlockEntity entity = (SnowGunBlockEntity) LEVEL.m_7702_(gun);
            // A gun's screen packet carries gauges labelled water then air, in that order.
            assertEquals(List.of("water", "air"), MachineScreens.packet(LEVEL, gun)
                    .gauges().stream().map(g -> g.label()).toList());

            // Packets sent as the stranger must change neither the aim nor the switch.
            NetworkRegistry.setLocalPlayer(stranger);
            SkiNetwork.sendToServer(MachineActionPacket.aim(gun, 100, 10));
            SkiNetwork.sendToServer(MachineActionPacket.turn(gun, false));
            assertTrue(entity.yaw() != 100 && entity.enabled(), "a stranger worked an owned gun");
            // The stranger is denied FILL in the owner's context.
            assertFalse(PermissionAPI.getPermission(stranger, MachinePermissions.FILL,
                    MachinePermissions.OWNER.createContext(owner.m_20148_())));

            // The operator, with permission level 2, can switch the owned gun off.
            NetworkRegistry.setLocalPlayer(operator);
            SkiNetwork.sendToServer(MachineActionPacket.turn(gun, false));
            assertFalse(entity.enabled());

            NetworkRegistry.setLocalPlayer(owner);
            // The owner moves 20 blocks east and is refused; back beside the gun, the same packet
            // works.
            owner.m_6027_(4203.5 + 20, Y + 1, 4303.5);
            SkiNetwork.sendToServer(MachineActionPacket.turn(gun, true));
            assertFalse(entity.enabled(), "switched from 20 blocks away");
            owner.m_6027_(4201.5, Y + 1, 4303.5);
            SkiNetwork.sendToServer(MachineActionPacket.turn(gun, true));
            assertTrue(entity.enabled());
        } finally {
            NetworkRegistry.setLocalPlayer(null);
            Minecraft.m_91087_().m_91152_(null);
            leave(owner, stranger, operator);
            clear(4200, 4300, 40);
        }
    }
}
