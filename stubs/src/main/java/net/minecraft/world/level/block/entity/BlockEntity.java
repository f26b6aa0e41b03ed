// Stand-in for Minecraft's BlockEntity: extra data kept at one block: its level, position, state, removed flag and saved tag.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public class BlockEntity extends CapabilityProvider<BlockEntity> {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    private BlockState blockState;
    private boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() {
        return type;
    }

    @Nullable
    public Level m_58904_() {
        return f_58857_;
    }

    /** Set by the level the block entity is put in. */
    public void m_142339_(Level level) {
        f_58857_ = level;
    }

    public BlockPos m_58899_() {
        return f_58858_;
    }

    public BlockState m_58900_() {
        return blockState;
    }

    /** Set by the level when the block's state changes but the block stays. */
    public void m_155250_(BlockState state) {
        blockState = state;
    }

    public boolean m_58901_() {
        return removed;
    }

    /** Called by the level when the block entity goes; its capabilities go with it. */
    public void m_7651_() {
        removed = true;
        invalidateCaps();
    }

    /** Marks the data changed; the stand-in saves no chunks, so there is nothing to mark. */
    public void m_6596_() {
    }

    /** Reads the saved data; nothing of its own here. */
    public void m_142466_(CompoundTag tag) {
    }

    /** Writes the data to save; nothing of its own here. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** The saved data, without the type and position. */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** The saved data with the type's id and the position ("id", "x", "y", "z"). */
    public CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        ResourceLocation id = BuiltInRegistries.f_257049_.m_7981_(type);
        // The game throws a plain RuntimeException here instead.
        if (id == null) throw new IllegalStateException(getClass() + " has no registered type");
        tag.m_128359_("id", id.toString());
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** A block entity of the type the tag's "id" names, at the position, loaded from the tag; null for an unknown id. */
    @Nullable
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        // The game's version logs and returns null for an unreadable id or when making or loading
        // the block entity fails; here a bad id or a failing load throws.
        BlockEntityType<?> type = BuiltInRegistries.f_257049_.m_7745_(new ResourceLocation(tag.m_128461_("id")));
        if (type == null) return null;
        BlockEntity entity = type.make(pos, state);
        entity.m_142466_(tag);
        return entity;
    }

    /** What clients get when the chunk is sent: nothing by default. */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    /** The packet sent to clients when the block is updated: none by default. */
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }
}
