/*
 * Sends a ToggleSkisPacket to the server once per tick when the toggle-skis hotkey was pressed or
 * the controller toggle button has just gone down. Nothing is sent if there is no player or a
 * screen is open.
 */
package dev.sytalio.client;

import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.ToggleSkisPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class SkiKeyTick {
    /**
     * Controller state from the previous tick. Holding the button down sends only on the tick it
     * goes from up to down.
     */
    private static boolean controllerWasDown;

    private SkiKeyTick() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Keyboard presses are queued; the controller button is edge-detected.
        boolean pressed = SkiKeys.toggleSkisPressed();
        boolean controllerDown = SkiKeys.controllerToggleSkisDown();
        // For example, the previous tick up and this tick down counts as a press; down on both
        // ticks does not.
        pressed |= controllerDown && !controllerWasDown;
        controllerWasDown = controllerDown;
        // Queued key presses are consumed even when nothing is sent, so they don't fire later once
        // a screen closes.
        if (pressed && minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
            SkiNetwork.send(PacketDistributor.SERVER.noArg(), new ToggleSkisPacket());
        }
    }
}
