// Stand-in for Minecraft's NbtUtils: block states to and from tags ({Name: "ns:path", Properties: {name: value}}).
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class NbtUtils {

    /** The state as its block's registry id and its property values by name. */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        Map<Property<?>, Comparable<?>> values = state.m_61148_();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            values.forEach((property, value) -> properties.m_128359_(property.m_61708_(), valueName(property, value)));
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    /**
     * The state a tag names: air when the tag has no known block; properties that the block lacks
     * or values it does not know are left at the block's default.
     */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", 8)) return Blocks.f_50016_.m_49966_();
        Optional<Holder<Block>> found = blocks.m_254902_(
                ResourceKey.m_135785_(Registries.f_256747_, new ResourceLocation(tag.m_128461_("Name"))));
        if (found.isEmpty()) return Blocks.f_50016_.m_49966_();
        BlockState state = found.get().m_203334_().m_49966_();
        CompoundTag properties = tag.m_128469_("Properties");
        for (Property<?> property : state.m_61148_().keySet()) {
            if (properties.m_128425_(property.m_61708_(), 8)) {
                state = withValue(state, property, properties.m_128461_(property.m_61708_()));
            }
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        return property.m_6215_(name).map(value -> state.m_61124_(property, value)).orElse(state);
    }
}
