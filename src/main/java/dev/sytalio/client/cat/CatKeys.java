/*
 * Key mappings for the Snowcat controls, registered on the mod bus and active only in game while
 * driving. At each client tick's end, queued clicks are drained per control, plus one Controllable
 * pad press when that mod is loaded, and one CatControlPacket is sent per click. The tip key is
 * instead read as held, through tipping. init must run for pad input to be seen, since
 * controllable stays false until then.
 */
package dev.sytalio.client.cat;

import com.mojang.blaze3d.platform.InputConstants;

import dev.sytalio.cat.CatControl;
import dev.sytalio.common.cat.SnowcatEntity;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.cat.CatControlPacket;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class CatKeys {

    private static final IKeyConflictContext DRIVING = new IKeyConflictContext() {
        // Requires both the in-game context and a driven cat, so these keys do nothing on foot or
        // as a passenger.
        @Override public boolean isActive() { return KeyConflictContext.IN_GAME.isActive() && CatClient.driven() != null; }

        // Conflicts only with itself, so these keys may share a binding with keys in other
        // contexts.
        @Override public boolean conflicts(IKeyConflictContext other) { return this == other; }
    };

    private static final Map<CatControl, KeyMapping> CONTROLS = new EnumMap<>(Map.of(
            CatControl.BLADE_UP, key("snowcat_blade_up", GLFW.GLFW_KEY_R),
            CatControl.BLADE_DOWN, key("snowcat_blade_down", GLFW.GLFW_KEY_F),
            CatControl.LOADING, key("snowcat_loading", GLFW.GLFW_KEY_B),
            CatControl.GROOMER, key("snowcat_groomer", GLFW.GLFW_KEY_G)));

    /** The tip key, read while held. */
    private static final KeyMapping TIP = key("snowcat_tip", GLFW.GLFW_KEY_V);

    private static boolean controllable;

    private CatKeys() {}

    private static KeyMapping key(String name, int default_) {
        return new KeyMapping("key.sytalio." + name, DRIVING, InputConstants.Type.KEYSYM, default_, "key.categories.sytalio");
    }

    public static void init() {
        controllable = ModList.get().isLoaded("controllable");
        if (controllable) CatControllable.register();
    }

    /** The held tip — keyboard or, under Controllable, the pad. */
    static boolean tipping() {
        return TIP.m_90857_() || controllable && CatControllable.tipHeld();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        SnowcatEntity cat = CatClient.driven();
        if (event.phase == TickEvent.Phase.START) {
            // The offhand swap key does nothing while driving.
            if (cat != null) while (Minecraft.m_91087_().f_91066_.f_92093_.m_90859_()) {}
            return;
        }
        CONTROLS.forEach((control, key) -> {
            int clicks = 0;
            while (key.m_90859_()) clicks++;
            // The pad adds at most one press per tick, on top of any keyboard clicks.
            if (controllable && CatControllable.pressed(control)) clicks++;
            for (int i = 0; i < clicks && cat != null; i++) {
                SkiNetwork.sendToServer(new CatControlPacket(cat.m_19879_(), control));
            }
        });
    }

    @Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            // The tip key is registered separately, since it is not in CONTROLS.
            CONTROLS.values().forEach(event::register);
            event.register(TIP);
        }
    }
}
