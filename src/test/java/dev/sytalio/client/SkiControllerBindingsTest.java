/*
 * Checks, with the Controllable mod present, that the ski toggle and free-look gamepad bindings
 * are registered and that holding one acts like pressing the matching key. A server player is
 * joined and linked as the local network player, and a client LocalPlayer is put on Minecraft. The
 * client tick can then send the toggle to the server, and the server's reply lands in the skier's
 * messages. The finally releases and unassigns both buttons, runs one more tick and undoes each
 * link, because GAME is shared with other tests.
 */
package dev.sytalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mrcrayfish.controllable.client.binding.BindingRegistry;
import com.mrcrayfish.controllable.client.binding.ButtonBinding;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** S9: with Controllable present, the ski bindings are registered and a held one reads as the key. */
@Tag("with-mods")
class SkiControllerBindingsTest {

    private static final StandInLauncher GAME = StandInLauncher.boot();

    /**
     * Looks up a binding by its description key. If the mod did not register it, the test fails
     * with a message naming the key.
     */
    private static ButtonBinding binding(String description) {
        return BindingRegistry.getInstance().getBindings().stream()
                .filter(b -> b.getDescription().equals(description)).findFirst()
                .orElseThrow(() -> new AssertionError(description + " is not registered"));
    }

    private static void clientTick() {
        // Posts only the END phase of a client tick. The toggle's effect is checked after it.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void s9WithControllableTheBindingsAreRegisteredAndAHeldOneActsAsTheKey() {
        ServerLevel level = GAME.server().m_129880_(Level.f_46428_);
        ServerPlayer skier = new ServerPlayer(GAME.server(), level, new GameProfile(UUID.randomUUID(), "pad"));
        skier.m_6027_(1300.5, 64, 1300.5);
        GAME.server().m_6846_().placeNewPlayer(skier);
        // Packets the client sends go to this server player, so a toggle made on the client
        // reaches skier.
        NetworkRegistry.setLocalPlayer(skier);
        // The client gets a player of its own for the tick to act on. The finally sets it back to
        // null.
        Minecraft.m_91087_().f_91074_ = new LocalPlayer(new ClientLevel(Level.f_46428_), new GameProfile(UUID.randomUUID(), "me"));
        ButtonBinding toggle = binding("sytalio.button.toggle_skis");
        ButtonBinding look = binding("sytalio.button.free_look");
        try {
            // The button is given a number before it is pressed. The finally sets both bindings
            // back to -1 and unpressed.
            toggle.setButton(3);
            toggle.setPressed(true);
            // Held over two ticks, the button toggles once, as a key press does.
            clientTick();
            // A second tick with the button still held must not toggle again.
            clientTick();
            // The skier has nothing in the slot, so every toggle answers with no_skis_in_slot. A
            // count of exactly one shows that two held ticks made one toggle.
            assertEquals(1, skier.messages().stream().filter(m -> m.m_214077_() instanceof TranslatableContents t
                    && t.m_237508_().equals("message.sytalio.no_skis_in_slot")).count());
            // Free look reads as up until its own binding is held, which shows the two bindings
            // are read separately.
            assertFalse(SkiKeys.freeLookDown());
            look.setButton(4);
            look.setPressed(true);
            assertTrue(SkiKeys.freeLookDown());
        } finally {
            toggle.setPressed(false);
            toggle.setButton(-1);
            look.setPressed(false);
            look.setButton(-1);
            // One tick with both bindings released runs before the players are removed.
            clientTick();
            Minecraft.m_91087_().f_91074_ = null;
            NetworkRegistry.setLocalPlayer(null);
            GAME.server().m_6846_().m_11286_(skier);
        }
    }
}
