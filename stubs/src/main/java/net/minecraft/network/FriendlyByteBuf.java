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

    /** Writes value seven bits at a time, low bits first; a set high bit means another byte follows. */
    public FriendlyByteBuf m_130130_(int value) {
        int rest = value;
        do {
            int low = rest & 0x7F;
            rest >>>= 7;
            source.writeByte(rest == 0 ? low : low | 0x80);
        } while (rest != 0);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int group = 0; group < 5; group++) {
            int next = source.readUnsignedByte();
            value |= (next & 0x7F) << (7 * group);
            if ((next & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("Var-int runs past five bytes");
    }

    public FriendlyByteBuf m_130070_(String value) {
        return m_130072_(value, MAX_STRING_LENGTH);
    }

    /** Writes the UTF-8 bytes after their var-int length; throws when value has more than max chars. */
    public FriendlyByteBuf m_130072_(String value, int max) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (value.length() > max || bytes.length > maxBytes(max)) {
            // This stub throws IllegalArgumentException here and in its reads; the game's
            // FriendlyByteBuf throws netty's EncoderException or DecoderException.
            throw new IllegalArgumentException("Text to write is " + value.length() + " chars / " + bytes.length + " bytes; the limit is " + max + " chars");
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
        if (length < 0 || length > maxBytes(max) || length > source.readableBytes()) {
            throw new IllegalArgumentException("Text to read claims " + length + " bytes; " + source.readableBytes() + " are left and the limit is " + max + " chars");
        }
        String value = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        if (value.length() > max) throw new IllegalArgumentException("Text read is " + value.length() + " chars; the limit is " + max);
        return value;
    }

    /** A char of Java text takes at most three bytes in UTF-8. */
    private static int maxBytes(int maxChars) {
        return maxChars * 3;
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
        if (value == null) throw new IllegalArgumentException("The text read is JSON null");
        return value;
    }

    public FriendlyByteBuf m_130087_(byte[] value) {
        m_130130_(value.length);
        source.writeBytes(value);
        return this;
    }

    public byte[] m_130101_(int max) {
        int length = m_130242_();
        if (length < 0 || length > max || length > source.readableBytes()) {
            throw new IllegalArgumentException("Byte array to read claims " + length + " bytes; " + source.readableBytes() + " are left and the limit is " + max);
        }
        byte[] value = new byte[length];
        source.readBytes(value);
        return value;
    }

    /** Writes the compound in binary NBT, or a lone end byte for null. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        try (DataOutputStream output = new DataOutputStream(new ByteBufOutputStream(source))) {
            NbtIo.write(tag, output);
        } catch (IOException failure) {
            throw new IllegalArgumentException("The tag could not be written", failure);
        }
        return this;
    }

    public CompoundTag m_130260_() {
        try {
            // No size limit here; the game's readNbt caps how many bytes the tag may take and
            // checks for the end byte itself before calling NbtIo.
            return NbtIo.read(new DataInputStream(new ByteBufInputStream(source)));
        } catch (IOException | IndexOutOfBoundsException failure) {
            throw new IllegalArgumentException("No tag could be read", failure);
        }
    }

    /** Writes whether the stack is empty, then its item id, count and tag. */
    public FriendlyByteBuf writeItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            source.writeBoolean(false);
            return this;
        }
        source.writeBoolean(true);
        // This stub writes the registry name as a string, the count as a var-int and always the
        // stack's tag; the game writes a numeric registry id, the count as one byte, and sends the
        // share tag only for damageable items or items that ask for it.
        m_130085_(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        m_130130_(stack.m_41613_());
        m_130079_(stack.m_41783_());
        return this;
    }

    public ItemStack readItem() {
        if (!source.readBoolean()) return ItemStack.f_41583_;
        // Reads the string id and var-int count written above, so it pairs only with this stub's
        // writeItem and not with the game's byte layout.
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
