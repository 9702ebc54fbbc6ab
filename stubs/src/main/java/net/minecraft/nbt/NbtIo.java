// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The binary NBT format: a compound written with its type id and an empty name. */
public final class NbtIo {
    private NbtIo() {
    }

    /** Writes the compound, or a lone end byte for null. */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        // Null writes a lone end byte in this stub; the game's NbtIo.write needs a tag, and the
        // game's FriendlyByteBuf writes that end byte for null itself.
        if (tag == null) {
            output.writeByte(Tag.TAG_END);
            return;
        }
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    /** Reads what write wrote; null for the lone end byte. */
    public static CompoundTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        // A lone end byte gives null here; the game's NbtIo.read throws instead, since it wants a
        // compound at the root.
        if (type == Tag.TAG_END) return null;
        if (type != Tag.TAG_COMPOUND) throw new IOException("The data does not start with a compound");
        input.readUTF();
        return (CompoundTag) readPayload(type, input, 0);
    }

    private static Tag readPayload(byte type, DataInput input, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tags nested more than 512 deep");
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING: return StringTag.m_129297_(input.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] values = new byte[length(input)];
                input.readFully(values);
                return new ByteArrayTag(values);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[length(input)];
                for (int i = 0; i < values.length; i++) values[i] = input.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] values = new long[length(input)];
                for (int i = 0; i < values.length; i++) values[i] = input.readLong();
                return new LongArrayTag(values);
            }
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = length(input);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, input, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    compound.m_128365_(key, readPayload(entryType, input, depth + 1));
                }
                return compound;
            }
            default:
                throw new IOException("No tag has type " + type);
        }
    }

    private static int length(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("A length of " + length + " is below zero");
        return length;
    }
}
