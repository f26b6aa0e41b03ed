// Stand-in for Minecraft's MapColor: the colour a block shows on maps, by number and RGB.
package net.minecraft.world.level.material;

public class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];

    /** NONE: what blocks without a colour show. */
    private static final MapColor NONE = new MapColor(0, 0);
    /** METAL. */
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);
    /** PLANT. */
    public static final MapColor f_283915_ = new MapColor(7, 0x007C00);
    /** SNOW. */
    public static final MapColor f_283811_ = new MapColor(8, 0xFFFFFF);
    /** STONE. */
    public static final MapColor f_283947_ = new MapColor(11, 0x707070);
    /** WATER. */
    public static final MapColor f_283864_ = new MapColor(12, 0x4040FF);
    /** WOOD. */
    public static final MapColor f_283825_ = new MapColor(13, 0x8F7748);

    private final int id;
    /** The colour as 0xRRGGBB. */
    public final int f_283871_;

    private MapColor(int id, int col) {
        this.id = id;
        this.f_283871_ = col;
        BY_ID[id] = this;
    }

    /** The colour of the number; NONE for a number no colour has. */
    public static MapColor m_284175_(int id) {
        // A number outside the table gives NONE here, while Minecraft's byId rejects an
        // out-of-range number through a precondition check.
        MapColor color = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
        return color != null ? color : NONE;
    }

    /** The colour and shade as one map byte: four shades per colour. */
    public byte m_284523_(Brightness brightness) {
        return (byte) (id << 2 | brightness.id);
    }

    /** How light a colour is drawn. */
    public enum Brightness {
        /**
         * Minecraft also has a fourth shade, LOWEST, with id 3; this stub stops at three.
         */
        LOW(0),
        NORMAL(1),
        HIGH(2);

        private final int id;

        Brightness(int id) {
            this.id = id;
        }
    }
}
