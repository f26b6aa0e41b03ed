// Stand-in for Minecraft's FriendlyByteBuf: netty's ByteBuf with the game's own formats.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    private static final int MAX_STRING = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }

    public BlockPos m_130135_() {
        return BlockPos.m_122022_(readLong());
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, MAX_STRING);
    }

    public FriendlyByteBuf m_130072_(String text, int most) {
        if (text.length() > most) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + most + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        return m_130136_(MAX_STRING);
    }

    public String m_130136_(int most) {
        int length = m_130242_();
        if (length > most * 3 || length < 0) {
            throw new DecoderException("String buffer too long (" + length + " bytes, max " + most * 3 + ")");
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > most) {
            throw new DecoderException("String too long (" + text.length() + " characters, max " + most + ")");
        }
        return text;
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** Writes a component as literal-or-key, its arguments, its formatting and its appended parts. */
    public FriendlyByteBuf m_130083_(Component component) {
        // Minecraft's buffer writes a component as one JSON string, but this stub writes its own
        // binary layout, and the cast fails for any component that is not a MutableComponent.
        MutableComponent c = (MutableComponent) component;
        writeBoolean(c.key() == null);
        m_130070_(c.key() == null ? c.literal() : c.key());
        m_130130_(c.args().length);
        for (Object arg : c.args()) {
            writeBoolean(arg instanceof Component);
            if (arg instanceof Component inner) m_130083_(inner);
            else m_130070_(String.valueOf(arg));
        }
        m_236828_(c.formatting(), FriendlyByteBuf::m_130068_);
        m_236828_(c.m_7360_(), FriendlyByteBuf::m_130083_);
        return this;
    }

    public Component m_130238_() {
        // This reads only the layout that m_130083_ above writes, field for field, and not
        // Minecraft's JSON form; arguments that were not components come back as strings.
        boolean literal = readBoolean();
        String text = m_130277_();
        Object[] args = new Object[m_130242_()];
        for (int i = 0; i < args.length; i++) {
            args[i] = readBoolean() ? m_130238_() : m_130277_();
        }
        MutableComponent c = literal ? Component.m_237113_(text) : Component.m_237110_(text, args);
        m_236845_(b -> b.m_130066_(ChatFormatting.class)).forEach(c::m_130940_);
        m_236845_(FriendlyByteBuf::m_130238_).forEach(c::m_7220_);
        return c;
    }

    public <T> void m_236828_(Collection<T> items, Writer<T> writer) {
        m_130130_(items.size());
        for (T item : items) writer.accept(this, item);
    }

    public <T> List<T> m_236845_(Reader<T> reader) {
        return m_236838_(ArrayList::new, reader);
    }

    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> factory, Reader<T> reader) {
        int count = m_130242_();
        C items = factory.apply(count);
        for (int i = 0; i < count; i++) items.add(reader.apply(this));
        return items;
    }

    public <T> void m_236821_(T value, Writer<T> writer) {
        writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }

    public <T> T m_236868_(Reader<T> reader) {
        return readBoolean() ? reader.apply(this) : null;
    }

    @FunctionalInterface
    public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {
    }

    @FunctionalInterface
    public interface Reader<T> extends Function<FriendlyByteBuf, T> {
    }
}
