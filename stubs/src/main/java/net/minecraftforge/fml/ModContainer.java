// Stand-in for Forge's ModContainer: one loaded mod, with its info, its own event bus and its configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final String modId;
    private final IModInfo info;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version) {
        this.modId = modId;
        ArtifactVersion artifact = new DefaultArtifactVersion(version);
        this.info = new IModInfo() {
            @Override
            public ArtifactVersion getVersion() {
                return artifact;
            }
        };
        this.eventBus = new EventBus(modId);
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return info;
    }

    /** The mod bus: registry, config and setup events. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public void addConfig(ModConfig config) {
        // Keeps every config, even two of one type, unlike Forge, which holds one config per type
        // so that a later one replaces the earlier.
        configs.add(config);
    }

    /** The configs registered for this mod, in registration order. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    @Override
    public String toString() {
        return "ModContainer[" + modId + " " + info.getVersion() + "]";
    }
}
