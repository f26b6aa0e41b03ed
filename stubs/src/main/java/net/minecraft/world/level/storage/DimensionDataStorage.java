// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, with the tags last saved of each.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> live = new HashMap<>();
    /** What each data wrote at the last save: the stand-in's disk. */
    private final Map<String, CompoundTag> saved = new HashMap<>();

    /**
     * The data under the name: the one in use, else one loaded from what was saved under the name, else a new
     * one from the factory.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData data = live.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? loader.apply(tag.m_6426_()) : factory.get();
            live.put(name, data);
        }
        return (T) data;
    }

    /** Writes every data marked dirty and clears its mark. */
    public void m_78151_() {
        live.forEach((name, data) -> {
            if (data.m_77764_()) {
                // The written tag is kept only in memory in this stub; Minecraft writes each dirty
                // data to its own file in the level's data folder.
                saved.put(name, data.m_7176_(new CompoundTag()));
                data.m_77760_(false);
            }
        });
    }
}
