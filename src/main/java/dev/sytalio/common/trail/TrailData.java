/*
 * Keeps the level's trails, keyed by id, as saved data named sytalio_trails. of loads the data or
 * creates it, and each trail is written as a compound in a Trails list. The LinkedHashMap keeps
 * insertion order, so trails save and reload in the order they were added.
 */
package dev.sytalio.common.trail;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class TrailData extends SavedData {
    private static final String NAME = "sytalio_trails";
    private final Map<UUID, Trail> trails = new LinkedHashMap<>();

    public static TrailData of(ServerLevel level) {
        return level.m_8895_().m_164861_(TrailData::load, TrailData::new, NAME);
    }

    /**
     * Returns the live map. add and remove call m_77762_ after a change, but edits made directly
     * on this map do not.
     */
    public Map<UUID, Trail> trails() {
        return this.trails;
    }

    public void add(Trail trail) {
        this.trails.put(trail.id(), trail);
        this.m_77762_();
    }

    public boolean remove(UUID id) {
        // m_77762_ is called only when the id was present.
        boolean removed = this.trails.remove(id) != null;
        if (removed) {
            this.m_77762_();
        }
        return removed;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag saved = new ListTag();
        this.trails.values().forEach(trail -> saved.add(trail.save()));
        tag.m_128365_("Trails", saved);
        return tag;
    }

    public static TrailData load(CompoundTag tag) {
        TrailData data = new TrailData();
        // Each entry is read on its own, and one that throws is logged and skipped, so a single
        // bad trail does not lose the rest. When an id repeats, the later trail replaces the
        // earlier one.
        for (Tag entry : tag.m_128437_("Trails", 10)) {
            try {
                Trail trail = Trail.load((CompoundTag) entry);
                data.trails.put(trail.id(), trail);
            } catch (RuntimeException e) {
                LogUtils.getLogger().error("Skipping a saved trail that cannot be read: {}", entry, e);
            }
        }
        return data;
    }
}
