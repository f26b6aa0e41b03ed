// Stand-in for Minecraft's DyeItem: the dye of one colour.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);

    private final DyeColor color;

    public DyeItem(DyeColor color, Item.Properties properties) {
        super(properties);
        this.color = color;
        BY_COLOR.put(color, this);
    }

    public DyeColor m_41089_() {
        return color;
    }

    /** The dye item of the colour; the vanilla one ("minecraft:blue_dye"...) is made when first asked for. */
    public static synchronized DyeItem m_41082_(DyeColor color) {
        DyeItem dye = BY_COLOR.get(color);
        // Minecraft only looks the colour up in this map; here a colour with no dye yet registers
        // a new one.
        return dye != null ? dye
                : Items.register(color.name().toLowerCase(Locale.ROOT) + "_dye", new DyeItem(color, new Item.Properties()));
    }
}
