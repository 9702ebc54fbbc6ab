// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The game's packet buffer over a netty ByteBuf: var ints, length-limited UTF-8 strings, UUIDs,
 * ids, enums (by ordinal), components (as JSON), NBT (binary) and item stacks (id, count, tag).
 * Bad input read back throws IllegalArgumentException.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_COMPONENT_LENGTH = 262144;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            current = source.readByte();
            value |= (current & 127) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalArgumentException("VarInt too big");
        } while ((current & 128) == 128);
        return value;
    }

    public FriendlyByteBuf m_130070_(String value) {
        return m_130072_(value, MAX_STRING_LENGTH);
    }

    /** Writes the UTF-8 bytes after their var-int length; throws when value has more than max chars. */
    public FriendlyByteBuf m_130072_(String value, int max) {
        if (value.length() > max) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + max + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > max * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + max * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    public String m_130136_(int max) {
        int length = m_130242_();
        if (length > max * 3) {
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + max * 3 + ")");
        }
        if (length < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > source.readableBytes()) throw new IllegalArgumentException("Not enough bytes for a string of " + length + " bytes");
        String value = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        if (value.length() > max) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + value.length() + " > " + max + ")");
        }
        return value;
    }

    public FriendlyByteBuf m_130077_(UUID value) {
        source.writeLong(value.getMostSignificantBits());
        source.writeLong(value.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf m_130085_(ResourceLocation value) {
        return m_130070_(value.toString());
    }

    public ResourceLocation m_130281_() {
        return ResourceLocation.parse(m_130136_(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        T[] values = type.getEnumConstants();
        int ordinal = m_130242_();
        if (ordinal < 0 || ordinal >= values.length) throw new IllegalArgumentException("Invalid " + type.getSimpleName() + " ordinal " + ordinal);
        return values[ordinal];
    }

    public FriendlyByteBuf m_130083_(Component value) {
        return m_130072_(Component.Serializer.m_130703_(value), MAX_COMPONENT_LENGTH);
    }

    public Component m_130238_() {
        Component value = Component.Serializer.m_130701_(m_130136_(MAX_COMPONENT_LENGTH));
        if (value == null) throw new IllegalArgumentException("Null component");
        return value;
    }

    public FriendlyByteBuf m_130087_(byte[] value) {
        m_130130_(value.length);
        source.writeBytes(value);
        return this;
    }

    public byte[] m_130101_(int max) {
        int length = m_130242_();
        if (length < 0 || length > max) throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + max);
        if (length > source.readableBytes()) throw new IllegalArgumentException("Not enough bytes for an array of " + length);
        byte[] value = new byte[length];
        source.readBytes(value);
        return value;
    }

    /** Writes the compound in binary NBT, or a lone end byte for null. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        try (DataOutputStream output = new DataOutputStream(new ByteBufOutputStream(source))) {
            NbtIo.write(tag, output);
        } catch (IOException failure) {
            throw new IllegalArgumentException("Failed to write NBT", failure);
        }
        return this;
    }

    public CompoundTag m_130260_() {
        try {
            return NbtIo.read(new DataInputStream(new ByteBufInputStream(source)));
        } catch (IOException | IndexOutOfBoundsException failure) {
            throw new IllegalArgumentException("Failed to read NBT", failure);
        }
    }

    /** Writes whether the stack is empty, then its item id, count and tag. */
    public FriendlyByteBuf writeItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            source.writeBoolean(false);
            return this;
        }
        source.writeBoolean(true);
        m_130085_(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        m_130130_(stack.m_41613_());
        m_130079_(stack.m_41783_());
        return this;
    }

    public ItemStack readItem() {
        if (!source.readBoolean()) return ItemStack.f_41583_;
        ResourceLocation id = m_130281_();
        int count = m_130242_();
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id), count);
        stack.m_41751_(m_130260_());
        return stack;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf readBytes(byte[] destination) {
        source.readBytes(destination);
        return this;
    }

    public boolean release() {
        return source.release();
    }
}
