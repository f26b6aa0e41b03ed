// Stand-in for Forge's ModLoadingContext: the mod being loaded right now, and where its configs go.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    /**
     * One context is shared by all threads, unlike Forge, which keeps a separate context per
     * thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer active;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** The container whose mod is being constructed or handed events; null between mods. */
    public ModContainer getActiveContainer() {
        return active;
    }

    public void setActiveContainer(ModContainer container) {
        active = container;
    }

    /** Registers a config under the default file name, {@code modid-type.toml}. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        container().addConfig(new ModConfig(type, spec, container()));
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        container().addConfig(new ModConfig(type, spec, container(), fileName));
    }

    private ModContainer container() {
        if (active == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return active;
    }
}
