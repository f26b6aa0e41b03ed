package dev.sytalio.client.cat;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.model.geom.builders.CubeListBuilder;

/**
 * The compact cat's pieces, in pixels.
 */
final class CompactCatShapes {

    // Ends of the tracks along the length of the cat.
    private static final int TRACK_BACK = -22;
    /**
     * The tracks run from z -22 for 45 pixels, ending at 23. The renderer's tread loop uses these
     * ends.
     */
    private static final int TRACK_FRONT = 23;
    /**
     * This is half the 9-pixel height of the WHEEL boxes. The renderer divides travel by it to
     * spin the wheels.
     */
    private static final float WHEEL_RADIUS = 4.5F;
    // Height of the bin floor and of a full load of snow.
    private static final int BIN_FLOOR = 18;
    /**
     * BIN_FLOOR is the deck top, 10 + 8. BIN_FULL matches the 15-pixel height of the BIN_SNOW
     * cube.
     */
    private static final int BIN_FULL = 15;

    /**
     * The axles sit 11 pixels apart, all inside the track span from -22 to 23. Arguments are
     * positional and must follow CatBuild's order.
     */
    static final CatBuild BUILD = new CatBuild(cubes(),
            TRACK_BACK, TRACK_FRONT, 21.0F,
            WHEEL_RADIUS, 6.0F, new int[]{-16, -5, 6, 17},
            BIN_FLOOR, BIN_FULL, 1.5F);

    private CompactCatShapes() {
    }

    private static Map<CatModels.Shape, Consumer<CubeListBuilder>> cubes() {
        // Every Shape must get an entry here, because CatModels looks each one up when layers are
        // baked. Boxes read as corner x, y, z, then width, height, depth, in pixels. Pieces the
        // renderer moves are built about their own origin. The TREAD link starts at z 0 and is
        // TREAD_DEPTH deep. WHEEL and HUB are centred on their axle. BIN_SNOW starts at y 0 and
        // stays 0.1 inside the bin's inner walls, so no faces coincide.
        Map<CatModels.Shape, Consumer<CubeListBuilder>> shapes =
                new EnumMap<>(CatModels.Shape.class);
        // The two tracks.
        shapes.put(CatModels.Shape.TRACKS, cubes -> cubes
                .m_171481_(12.0F, 0.0F, TRACK_BACK, 9.0F, 12.0F, 45.0F)
                .m_171481_(-21.0F, 0.0F, TRACK_BACK, 9.0F, 12.0F, 45.0F));
        // One tread link on each track.
        shapes.put(CatModels.Shape.TREAD, cubes -> cubes
                .m_171481_(11.0F, 11.5F, 0.0F, 11.0F, 1.5F, 2.0F)
                .m_171481_(-22.0F, 11.5F, 0.0F, 11.0F, 1.5F, 2.0F));
        // A wheel centred on its axle: three crossed boxes for a round rim.
        shapes.put(CatModels.Shape.WHEEL, cubes -> cubes
                .m_171481_(-0.6F, -4.5F, -2.0F, 1.2F, 9.0F, 4.0F)
                .m_171481_(-0.7F, -2.0F, -4.5F, 1.4F, 4.0F, 9.0F)
                .m_171481_(-0.8F, -3.5F, -3.5F, 1.6F, 7.0F, 7.0F));
        // The wheel's hub.
        shapes.put(CatModels.Shape.HUB, cubes -> cubes
                .m_171481_(-1.1F, -1.5F, -1.5F, 2.2F, 3.0F, 3.0F)
                .m_171481_(-1.0F, -3.0F, -0.5F, 2.0F, 6.0F, 1.0F));
        // The deck top at 18 is where the bin and lamp housings start. The raised part ends at 22,
        // where the cab posts begin.
        shapes.put(CatModels.Shape.BODY, cubes -> cubes
                // The deck.
                .m_171481_(-19.0F, 10.0F, -22.0F, 38.0F, 8.0F, 45.0F)
                // The raised part under the cab.
                .m_171481_(-19.0F, 18.0F, -6.0F, 38.0F, 4.0F, 22.0F));
        // The bin: two sides, the rear wall and the front wall.
        shapes.put(CatModels.Shape.BIN, cubes -> cubes
                .m_171481_(17.0F, 18.0F, -22.0F, 2.0F, 16.0F, 15.0F)
                .m_171481_(-19.0F, 18.0F, -22.0F, 2.0F, 16.0F, 15.0F)
                .m_171481_(-17.0F, 18.0F, -22.0F, 34.0F, 16.0F, 2.0F)
                .m_171481_(-17.0F, 18.0F, -9.0F, 34.0F, 16.0F, 2.0F));
        // The snow in the bin, scaled by the renderer to the load.
        shapes.put(CatModels.Shape.BIN_SNOW, cubes -> cubes
                .m_171481_(-16.9F, 0.0F, -19.9F, 33.8F, BIN_FULL, 10.8F));
        // The stripe along both sides.
        shapes.put(CatModels.Shape.STRIPE, cubes -> cubes
                .m_171481_(19.0F, 14.0F, -22.0F, 0.3F, 2.0F, 45.0F)
                .m_171481_(-19.3F, 14.0F, -22.0F, 0.3F, 2.0F, 45.0F));
        // The headlamp housings and their lenses.
        shapes.put(CatModels.Shape.LAMP_HOUSINGS, cubes -> cubes
                .m_171481_(11.0F, 18.0F, 18.0F, 7.0F, 6.0F, 4.0F)
                .m_171481_(-18.0F, 18.0F, 18.0F, 7.0F, 6.0F, 4.0F));
        // The lenses sit on the front face of their housings, at 18 + 4 = 22, and are half a pixel
        // deep.
        shapes.put(CatModels.Shape.LAMPS, cubes -> cubes
                .m_171481_(12.0F, 20.5F, 22.0F, 5.0F, 3.0F, 0.5F)
                .m_171481_(-17.0F, 20.5F, 22.0F, 5.0F, 3.0F, 0.5F));
        // The beacon on the cab roof.
        shapes.put(CatModels.Shape.BEACON, cubes -> cubes
                .m_171481_(-2.5F, 46.0F, 2.0F, 5.0F, 2.0F, 5.0F));
        // The cab: four corner posts.
        shapes.put(CatModels.Shape.CAB, cubes -> cubes
                .m_171481_(17.0F, 22.0F, -6.0F, 2.0F, 22.0F, 2.0F)
                .m_171481_(-19.0F, 22.0F, -6.0F, 2.0F, 22.0F, 2.0F)
                .m_171481_(17.0F, 22.0F, 14.0F, 2.0F, 22.0F, 2.0F)
                .m_171481_(-19.0F, 22.0F, 14.0F, 2.0F, 22.0F, 2.0F)
                // The roof.
                .m_171481_(-20.0F, 44.0F, -7.0F, 40.0F, 2.0F, 24.0F));
        // The blade.
        shapes.put(CatModels.Shape.BLADE, cubes -> cubes
                .m_171481_(-18.0F, 4.0F, 27.0F, 36.0F, 14.0F, 3.0F)
                // The wings on either end.
                .m_171481_(18.0F, 4.0F, 28.0F, 6.0F, 14.0F, 3.0F)
                .m_171481_(-24.0F, 4.0F, 28.0F, 6.0F, 14.0F, 3.0F));
        // The blade's bottom edges.
        shapes.put(CatModels.Shape.EDGES, cubes -> cubes
                .m_171481_(-18.0F, 1.0F, 27.0F, 36.0F, 3.0F, 4.0F)
                .m_171481_(18.0F, 1.0F, 28.0F, 6.0F, 3.0F, 4.0F)
                .m_171481_(-24.0F, 1.0F, 28.0F, 6.0F, 3.0F, 4.0F)
                // The blade's top edges.
                .m_171481_(-18.0F, 18.0F, 27.0F, 36.0F, 2.0F, 3.0F)
                .m_171481_(18.0F, 18.0F, 28.0F, 6.0F, 2.0F, 3.0F)
                .m_171481_(-24.0F, 18.0F, 28.0F, 6.0F, 2.0F, 3.0F));
        // The arms holding the blade.
        shapes.put(CatModels.Shape.BLADE_ARMS, cubes -> cubes
                .m_171481_(9.0F, 8.0F, 23.0F, 3.0F, 3.0F, 4.0F)
                .m_171481_(-12.0F, 8.0F, 23.0F, 3.0F, 3.0F, 4.0F));
        // The arms holding the groomer at the back.
        shapes.put(CatModels.Shape.ARMS, cubes -> cubes
                .m_171481_(9.0F, 10.0F, -25.0F, 3.0F, 3.0F, 3.0F)
                .m_171481_(-12.0F, 10.0F, -25.0F, 3.0F, 3.0F, 3.0F));
        // The groomer's roller and its end caps.
        shapes.put(CatModels.Shape.ROLLER, cubes -> cubes
                .m_171481_(-22.0F, 0.0F, -30.0F, 44.0F, 5.0F, 5.0F)
                .m_171481_(22.0F, 0.0F, -31.0F, 2.0F, 9.0F, 7.0F)
                .m_171481_(-24.0F, 0.0F, -31.0F, 2.0F, 9.0F, 7.0F));
        // The cover over the roller and its rear flap.
        shapes.put(CatModels.Shape.COVER, cubes -> cubes
                .m_171481_(-22.0F, 5.0F, -31.0F, 44.0F, 6.0F, 7.0F)
                .m_171481_(-22.0F, 0.0F, -32.0F, 44.0F, 6.0F, 1.0F));
        // The cab windows: front, back and both sides.
        shapes.put(CatModels.Shape.GLASS, cubes -> cubes
                .m_171481_(-17.0F, 24.0F, 15.0F, 34.0F, 20.0F, 0.5F)
                .m_171481_(-17.0F, 24.0F, -5.5F, 34.0F, 20.0F, 0.5F)
                .m_171481_(18.0F, 24.0F, -4.0F, 0.5F, 20.0F, 18.0F)
                .m_171481_(-18.5F, 24.0F, -4.0F, 0.5F, 20.0F, 18.0F));
        return shapes;
    }
}
