// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

/** Reads SNBT, the text that Tag.toString writes. */
public final class TagParser {
    private static final DynamicCommandExceptionType INVALID =
            new DynamicCommandExceptionType(message -> Component.m_237113_(String.valueOf(message)));
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    /** Parses one compound; text after it (other than spaces) is an error. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        parser.skipSpace();
        if (parser.cursor < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return INVALID.create(message + " at position " + cursor + ": " + text.substring(0, Math.min(cursor, text.length())) + "<--[HERE]");
    }

    private void skipSpace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++;
    }

    private boolean peek(char c) {
        skipSpace();
        return cursor < text.length() && text.charAt(cursor) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        cursor++;
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) {
            cursor++;
            return tag;
        }
        while (true) {
            skipSpace();
            String key = readString();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, readValue());
            if (peek(',')) {
                cursor++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private Tag readValue() throws CommandSyntaxException {
        skipSpace();
        if (cursor >= text.length()) throw error("Expected value");
        char c = text.charAt(cursor);
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.m_129297_(readQuoted());
        String word = readUnquoted();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private Tag typed(String word) {
        try {
            if (FLOAT.matcher(word).matches()) return FloatTag.valueOf(Float.parseFloat(word.substring(0, word.length() - 1)));
            if (BYTE.matcher(word).matches()) return ByteTag.valueOf(Byte.parseByte(word.substring(0, word.length() - 1)));
            if (LONG.matcher(word).matches()) return LongTag.valueOf(Long.parseLong(word.substring(0, word.length() - 1)));
            if (SHORT.matcher(word).matches()) return ShortTag.valueOf(Short.parseShort(word.substring(0, word.length() - 1)));
            if (INT.matcher(word).matches()) return IntTag.valueOf(Integer.parseInt(word));
            if (DOUBLE.matcher(word).matches()) return DoubleTag.valueOf(Double.parseDouble(word.substring(0, word.length() - 1)));
            if (DOUBLE_PLAIN.matcher(word).matches()) return DoubleTag.valueOf(Double.parseDouble(word));
        } catch (NumberFormatException outOfRange) {
            return StringTag.m_129297_(word);
        }
        if (word.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (word.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        return StringTag.m_129297_(word);
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';' && "BIL".indexOf(text.charAt(cursor)) >= 0) {
            char kind = text.charAt(cursor);
            cursor += 2;
            return readArray(kind);
        }
        ListTag list = new ListTag();
        if (peek(']')) {
            cursor++;
            return list;
        }
        while (true) {
            int start = cursor;
            Tag value = readValue();
            if (!list.isEmpty() && list.getElementType() != value.getId()) {
                cursor = start;
                throw error("Can't insert " + value.getId() + " into list of " + list.getElementType());
            }
            list.add(value);
            if (peek(',')) {
                cursor++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private Tag readArray(char kind) throws CommandSyntaxException {
        List<Number> values = new ArrayList<>();
        if (!peek(']')) {
            while (true) {
                Tag value = readValue();
                byte wanted = kind == 'B' ? Tag.TAG_BYTE : kind == 'L' ? Tag.TAG_LONG : Tag.TAG_INT;
                if (!(value instanceof NumericTag number) || value.getId() != wanted) throw error("Invalid array element type");
                values.add(number.getAsNumber());
                if (peek(',')) {
                    cursor++;
                    continue;
                }
                break;
            }
        }
        expect(']');
        if (kind == 'B') {
            byte[] array = new byte[values.size()];
            for (int i = 0; i < array.length; i++) array[i] = values.get(i).byteValue();
            return new ByteArrayTag(array);
        }
        if (kind == 'L') {
            long[] array = new long[values.size()];
            for (int i = 0; i < array.length; i++) array[i] = values.get(i).longValue();
            return new LongArrayTag(array);
        }
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) array[i] = values.get(i).intValue();
        return new IntArrayTag(array);
    }

    private String readString() throws CommandSyntaxException {
        if (cursor < text.length() && (text.charAt(cursor) == '"' || text.charAt(cursor) == '\'')) return readQuoted();
        return readUnquoted();
    }

    private String readUnquoted() {
        int start = cursor;
        while (cursor < text.length()) {
            char c = text.charAt(cursor);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            cursor++;
        }
        return text.substring(start, cursor);
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(cursor++);
        StringBuilder value = new StringBuilder();
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            if (c == '\\') {
                if (cursor >= text.length()) break;
                char escaped = text.charAt(cursor++);
                if (escaped != quote && escaped != '\\') {
                    cursor--;
                    throw error("Invalid escape sequence '" + escaped + "' in quoted string");
                }
                value.append(escaped);
            } else if (c == quote) {
                return value.toString();
            } else {
                value.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }
}
