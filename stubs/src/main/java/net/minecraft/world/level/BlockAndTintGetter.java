// Stand-in for Minecraft's BlockAndTintGetter: a block getter that also answers light and directional face shading.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface BlockAndTintGetter extends BlockGetter {
    /** The light of the given kind at a position, 0 to 15. */
    int m_45517_(LightLayer layer, BlockPos pos);

    /**
     * How bright a face turned to the side is drawn: when shaded, tops full, north and south faces 0.8, east
     * and west 0.6, bottoms 0.5; unshaded, every face full.
     */
    default float m_7717_(Direction side, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        // The overworld shading holds for every level here, while Minecraft's client level shades
        // nether faces differently.
        return switch (side) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }
}
