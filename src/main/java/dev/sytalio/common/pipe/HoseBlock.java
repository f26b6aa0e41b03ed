/*
 * Defines a hose block whose state holds two line flags, air and water, plus one connection flag
 * per line for each of the six faces. The connection flags are always derived. The placement
 * helper connect recomputes all six faces, while the neighbour-update override recomputes only the
 * changed face. Both go through arm, which sets a face flag only when the hose carries that line
 * and joinsAir or joinsWater accepts the neighbour. Those tests accept a neighbouring hose only if
 * it carries the same line, give fixed answers for certain registered machines, and otherwise look
 * for a fluid-handler capability.
 */
package dev.sytalio.common.pipe;

import dev.sytalio.common.air.AirRegistry;
import dev.sytalio.common.snow.GunRegistry;
import dev.sytalio.common.water.WaterRegistry;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

/**
 * A hose that carries air, water or both. Each line has a property per side telling whether it
 * connects there to a matching hose, machine or fluid handler.
 */
public final class HoseBlock extends BaseEntityBlock {

    public static final BooleanProperty AIR = BooleanProperty.m_61465_("air");
    public static final BooleanProperty WATER = BooleanProperty.m_61465_("water");

    /**
     * Twelve face properties in all, six per line, each named by its prefix followed by the face's
     * name.
     */
    public static final Map<Direction, BooleanProperty> AIR_SIDES = sides("air_");
    public static final Map<Direction, BooleanProperty> WATER_SIDES = sides("water_");

    private static Map<Direction, BooleanProperty> sides(String prefix) {
        Map<Direction, BooleanProperty> map = new EnumMap<>(Direction.class);
        for (Direction face : Direction.values()) {
            map.put(face, BooleanProperty.m_61465_(prefix + face.m_122433_()));
        }
        return map;
    }

    public HoseBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60978_(1.0F).m_60918_(SoundType.f_56745_).m_60955_());
        // The default state is an air-only hose with every face unconnected; HoseItem sets the two
        // line flags itself and then calls connect, so this default only fills in the face flags.
        BlockState state = this.f_49792_.m_61090_().m_61124_(AIR, true).m_61124_(WATER, false);
        for (Direction face : Direction.values()) {
            state = state.m_61124_(AIR_SIDES.get(face), false).m_61124_(WATER_SIDES.get(face), false);
        }
        this.m_49959_(state);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AIR, WATER);
        AIR_SIDES.values().forEach(builder::m_61104_);
        WATER_SIDES.values().forEach(builder::m_61104_);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction facing, BlockState neighbour, LevelAccessor level,
            BlockPos pos, BlockPos neighbourPos) {
        // Only the face toward the changed neighbour is re-evaluated; the other five keep their
        // flags.
        return arm(state, facing, level, neighbourPos);
    }

    /** Does the block at the neighbouring position take an air connection from this side? */
    static boolean joinsAir(LevelAccessor level, BlockPos neighbour, Direction facing) {
        BlockState there = level.m_8055_(neighbour);
        if (there.m_60713_(PipeRegistry.HOSE.get())) {
            // A neighbouring hose joins only if it carries the same line, so an air-only hose
            // beside a water-only hose stays unconnected on both faces.
            return there.m_61143_(AIR);
        }
        // The compressor and the gun always take air, while the fan and the pump never do, even if
        // they offer a fluid handler; only other blocks fall through to the capability check.
        if (there.m_60713_(AirRegistry.COMPRESSOR.get()) || there.m_60713_(GunRegistry.GUN.get())) {
            return true;
        }
        if (there.m_60713_(GunRegistry.FAN.get()) || there.m_60713_(WaterRegistry.PUMP.get())) {
            return false;
        }
        return hasFluidHandler(level, neighbour, facing);
    }

    /** Does the block at the neighbouring position take a water connection from this side? */
    static boolean joinsWater(LevelAccessor level, BlockPos neighbour, Direction facing) {
        BlockState there = level.m_8055_(neighbour);
        if (there.m_60713_(PipeRegistry.HOSE.get())) {
            return there.m_61143_(WATER);
        }
        // Mirrors joinsAir for water: the pump, fan and gun always join and the compressor never
        // does.
        if (there.m_60713_(WaterRegistry.PUMP.get()) || there.m_60713_(GunRegistry.FAN.get())
                || there.m_60713_(GunRegistry.GUN.get())) {
            return true;
        }
        if (there.m_60713_(AirRegistry.COMPRESSOR.get())) {
            return false;
        }
        return hasFluidHandler(level, neighbour, facing);
    }

    private static boolean hasFluidHandler(LevelAccessor level, BlockPos neighbour, Direction facing) {
        BlockEntity entity = level.m_7702_(neighbour);
        // The capability is asked for on the neighbour's face that points back at this hose, the
        // opposite of facing.
        return entity != null && entity.getCapability(
                ForgeCapabilities.FLUID_HANDLER, facing.m_122424_()).isPresent();
    }

    private static BlockState arm(BlockState state, Direction facing, LevelAccessor level, BlockPos neighbour) {
        // For example, an air-only hose beside a pump gets false on both flags for that face:
        // joinsAir rejects the pump, and the water flag fails because the hose has no water line.
        return state
                .m_61124_(AIR_SIDES.get(facing), state.m_61143_(AIR) && joinsAir(level, neighbour, facing))
                .m_61124_(WATER_SIDES.get(facing), state.m_61143_(WATER) && joinsWater(level, neighbour, facing));
    }

    /** Sets the side connections of a hose state from its neighbours on every side. */
    public static BlockState connect(LevelAccessor level, BlockPos pos, BlockState state) {
        for (Direction face : Direction.values()) {
            // Each pass rebinds state, so the face flags accumulate into the one state that is
            // returned.
            state = arm(state, face, level, pos.m_121945_(face));
        }
        return state;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new HoseBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Clients get no ticker; on the server the helper gives a ticker only when the type is the
        // hose entity type.
        return level.f_46443_ ? null
                : m_152132_(type, PipeRegistry.HOSE_ENTITY.get(),
                        (tickLevel, pos, tickState, entity) -> HoseBlockEntity.serverTick(
                                tickLevel, pos, tickState, entity));
    }
}
