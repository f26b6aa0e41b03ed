package dev.sytalio.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.sytalio.client.machine.MachineScreen;
import dev.sytalio.common.snow.AbstractGunBlockEntity;
import dev.sytalio.common.snow.GunRegistry;
import dev.sytalio.net.machine.MachineActionPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The mod's channel carries a packet each way to the code that waits for it. */
class SkiNetworkTest {

    @Test
    void aSwitchFromTheScreenReachesTheMachineAndItsAnswerOpensTheScreen() {
        StandInLauncher game = StandInLauncher.boot();
        ServerLevel level = game.server().m_129880_(Level.f_46428_);
        BlockPos pos = new BlockPos(200, 64, 200);
        level.m_46597_(pos, GunRegistry.FAN.get().m_49966_());
        ServerPlayer player = new ServerPlayer(game.server(), level, new GameProfile(UUID.randomUUID(), "skier"));
        player.m_6027_(201.5, 64, 200.5);
        game.server().m_6846_().placeNewPlayer(player);
        NetworkRegistry.setLocalPlayer(player);
        try {
            SkiNetwork.sendToServer(MachineActionPacket.turn(pos, false));
            assertFalse(((AbstractGunBlockEntity) level.m_7702_(pos)).enabled(), "the server switched the fan off");
            assertTrue(Minecraft.m_91087_().f_91080_ instanceof MachineScreen, "the answer opened the screen");
        } finally {
            NetworkRegistry.setLocalPlayer(null);
            Minecraft.m_91087_().m_91152_(null);
            game.server().m_6846_().m_11286_(player);
        }
    }
}
