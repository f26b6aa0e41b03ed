/*
 * Encodes each packet into a fresh heap FriendlyByteBuf, decodes it back and compares the result
 * with the original. Packets without branches are compared whole. The rest probe the branches of
 * the formats: an absent board, values that are not finite, and the caps on design length, tile
 * count and trail points. A cap is either enforced by throwing or by writing only the allowed
 * part.
 */
package dev.sytalio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sytalio.net.cat.CatDrivePacket;
import dev.sytalio.net.trail.TerrainRequestPacket;
import dev.sytalio.net.trail.TrailMapOpenPacket;
import dev.sytalio.net.trail.TrailsPacket;
import dev.sytalio.sign.Rating;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.Plant;
import dev.sytalio.trail.TileGrid;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** Packets whose formats have branches: optional fields, caps on lengths and counts. */
class PacketRoundTripTest {

    private static <T> T roundTrip(T msg, BiConsumer<T, FriendlyByteBuf> encode, Function<FriendlyByteBuf, T> decode) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(msg, buf);
        T back = decode.apply(buf);
        // Unread bytes would mean the decoder stops short of what the encoder wrote, leaving later
        // reads misaligned.
        assertEquals(0, buf.readableBytes(), "decode reads all that encode wrote");
        return back;
    }

    @Test
    void skiPacketsKeepEveryField() {
        var pose = new SkiPosePacket(-12.5f, true, true, false, Plant.LEFT, 3.25f);
        // Equality with the original is what covers every field here, including the negative yaw
        // and the Plant.
        assertEquals(pose, roundTrip(pose, SkiPosePacket::encode, SkiPosePacket::decode));
        var sync = new SkiSyncPacket(42, Gear.SNOWBOARD, "stripes", true, 90f, false, true, true, Plant.BOTH);
        assertEquals(sync, roundTrip(sync, SkiSyncPacket::encode, SkiSyncPacket::decode));
        // The packet carries no fields, so this mainly proves decode reads nothing encode did not
        // write.
        assertEquals(new ToggleSkisPacket(), roundTrip(new ToggleSkisPacket(), ToggleSkisPacket::encode, ToggleSkisPacket::decode));
    }

    @Test
    void skiSyncRefusesADesignPastTheCap() {
        var sync = new SkiSyncPacket(1, Gear.SKIS, "x".repeat(65), false, 0f, false, false, false, Plant.NONE);
        // One character too many is refused on encode, not cut short.
        assertThrows(EncoderException.class, () -> SkiSyncPacket.encode(sync, new FriendlyByteBuf(Unpooled.buffer())));
    }

    @Test
    void catDriveKeepsNaNAndInfinitiesForTheServerToRefuse() {
        // Values are passed through untouched; nothing in the codec filters NaN or infinities.
        var drive = new CatDrivePacket(7, Double.NaN, Double.POSITIVE_INFINITY, -0.5, Float.NEGATIVE_INFINITY, -1, true);
        CatDrivePacket back = roundTrip(drive, CatDrivePacket::encode, CatDrivePacket::decode);
        assertTrue(Double.isNaN(back.x()));
        assertEquals(Double.POSITIVE_INFINITY, back.y());
        assertEquals(Float.NEGATIVE_INFINITY, back.yaw());
        assertEquals(-1, back.drive());
        assertTrue(back.tip());
    }

    @Test
    void trailMapOpenCarriesAnAbsentBoard() {
        // Absence survives the trip as null, not as some default position.
        assertNull(roundTrip(new TrailMapOpenPacket(null), TrailMapOpenPacket::encode, TrailMapOpenPacket::decode).board());
        // Negative y and far-off x and z check that the position packing keeps sign and range.
        BlockPos board = new BlockPos(-30_000, -64, 1_000_000);
        assertEquals(board, roundTrip(new TrailMapOpenPacket(board), TrailMapOpenPacket::encode, TrailMapOpenPacket::decode).board());
    }

    @Test
    void terrainRequestCapsWhatItWritesAndRefusesMore() {
        Map<TileGrid.Tile, Long> have = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so which MOST_TILES entries are written is
        // predictable; the test checks only the count.
        IntStream.range(0, TerrainRequestPacket.MOST_TILES + 10).forEach(i -> have.put(new TileGrid.Tile(i, -i), (long) i));
        TerrainRequestPacket back = roundTrip(new TerrainRequestPacket(have), TerrainRequestPacket::encode, TerrainRequestPacket::decode);
        assertEquals(TerrainRequestPacket.MOST_TILES, back.have().size());

        FriendlyByteBuf tooMany = new FriendlyByteBuf(Unpooled.buffer());
        // Only a count one over the cap is written, with no entries after it, so the decoder must
        // refuse on the count alone.
        tooMany.m_130130_(TerrainRequestPacket.MOST_TILES + 1);
        assertThrows(DecoderException.class, () -> TerrainRequestPacket.decode(tooMany));
    }

    @Test
    void trailsKeepOnlyTheFirst64PointsOfATrail() {
        List<BlockPos> points = new ArrayList<>();
        IntStream.range(0, 70).forEach(i -> points.add(new BlockPos(i, 64, i)));
        var view = new TrailsPacket.View(UUID.randomUUID(), "Powder Run", Rating.values()[0], UUID.randomUUID(),
                "owner", true, points);
        TrailsPacket back = roundTrip(new TrailsPacket(List.of(view)), TrailsPacket::encode, TrailsPacket::decode);
        // Of 70 points only the first 64, in order, come back; the rest of the view, such as the
        // name, survives.
        assertEquals(points.subList(0, 64), back.trails().get(0).points());
        assertEquals("Powder Run", back.trails().get(0).name());
    }
}
