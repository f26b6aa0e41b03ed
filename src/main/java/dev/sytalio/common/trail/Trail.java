/*
 * Holds one named, rated trail with its owner and its ordered points, and converts it to and from
 * NBT with the points packed as longs.
 */
package dev.sytalio.common.trail;

import dev.sytalio.sign.Rating;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record Trail(
    UUID id,
    String name,
    Rating rating,
    UUID owner,
    List<BlockPos> points
) {
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", this.id);
        tag.m_128359_("Name", this.name);
        tag.m_128359_("Rating", this.rating.id());
        tag.m_128362_("Owner", this.owner);
        // Each point becomes one long through BlockPos::m_121878_, and load reverses this with
        // m_122022_, keeping the order.
        tag.m_128388_("Points", this.points.stream().mapToLong(BlockPos::m_121878_).toArray());
        return tag;
    }

    public static Trail load(CompoundTag tag) {
        List<BlockPos> points = Arrays.stream(tag.m_128467_("Points"))
            .mapToObj(BlockPos::m_122022_)
            .toList();
        // Fewer than two points throws. TrailData.load catches the exception and skips that trail
        // instead of failing the whole load.
        if (points.size() < 2) {
            throw new IllegalArgumentException("a trail needs two points");
        }
        return new Trail(
            tag.m_128342_("Id"),
            tag.m_128461_("Name"),
            Rating.byId(tag.m_128461_("Rating")),
            tag.m_128342_("Owner"),
            points
        );
    }
}
