// Stand-in for Minecraft's BlockStateProperties: the shared block state properties the mod names.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    /** HORIZONTAL_FACING. */
    public static final DirectionProperty f_61374_ = new DirectionProperty("facing",
            List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));
    /** ROTATION_16: sixteenths of a turn. */
    public static final IntegerProperty f_61390_ = IntegerProperty.m_61631_("rotation", 0, 15);
    /** SNOWY: grass and the like under snow. */
    public static final BooleanProperty f_61451_ = BooleanProperty.m_61465_("snowy");
}
