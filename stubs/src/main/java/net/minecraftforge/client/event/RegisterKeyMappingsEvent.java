// Stand-in for Forge's RegisterKeyMappingsEvent: mods add their key mappings to the options.
package net.minecraftforge.client.event;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    /** Appends the mapping to the options' key mappings, so it is known to the game. */
    public void register(KeyMapping mapping) {
        KeyMapping[] all = Arrays.copyOf(options.f_92059_, options.f_92059_.length + 1);
        all[all.length - 1] = mapping;
        options.f_92059_ = all;
    }
}
