// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** Reads SNBT, the text that Tag.toString writes. */
public final class TagParser {
    private static final DynamicCommandExceptionType INVALID =
            new DynamicCommandExceptionType(message -> Component.m_237113_(String.valueOf(message)));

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
        if (parser.cursor < text.length()) throw parser.error("Text follows the closing brace");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return INVALID.create(message + " (character " + (cursor + 1) + " of " + text + ")");
    }

    private void skipSpace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++;
    }

    private boolean peek(char c) {
        skipSpace();
        return cursor < text.length() && text.charAt(cursor) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("'" + c + "' is missing");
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
            if (key.isEmpty()) throw error("A key is missing");
            expect(':');
            tag.m_128365_(key, readValue());
            // A comma must be followed by another entry here, so a trailing comma such as {a:1,}
            // fails; the game's parser accepts it.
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
        if (cursor >= text.length()) throw error("A value is missing");
        char c = text.charAt(cursor);
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.m_129297_(readQuoted());
        String word = readUnquoted();
        if (word.isEmpty()) throw error("A value is missing");
        return typed(word);
    }

    /**
     * An unquoted value: true/false as bytes; a whole number as an int, or with a last letter b, s or
     * l (either case) as a byte, short or long; a decimal number (with a point or an exponent) as a double, or with
     * f or d as a float or double. Anything else, or a number out of its type's range, is a string.
     */
    private static Tag typed(String word) {
        if (word.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (word.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        String number = word.substring(0, word.length() - 1);
        try {
            switch (Character.toLowerCase(word.charAt(word.length() - 1))) {
                case 'b':
                    if (isNumber(number, false)) return ByteTag.valueOf(Byte.parseByte(number));
                    break;
                case 's':
                    if (isNumber(number, false)) return ShortTag.valueOf(Short.parseShort(number));
                    break;
                case 'l':
                    if (isNumber(number, false)) return LongTag.valueOf(Long.parseLong(number));
                    break;
                case 'f':
                    if (isNumber(number, true)) return FloatTag.valueOf(Float.parseFloat(number));
                    break;
                case 'd':
                    if (isNumber(number, true)) return DoubleTag.valueOf(Double.parseDouble(number));
                    break;
                default:
                    // Leading zeros still read as an int here, so 007 gives 7; the game takes an
                    // unsuffixed whole number with leading zeros as a string.
                    if (isNumber(word, false)) return IntTag.valueOf(Integer.parseInt(word));
                    // An exponent without a point, such as 1e5, reads as a double here; the game's
                    // unsuffixed double needs a point and reads 1e5 as a string.
                    if (isNumber(word, true)) return DoubleTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException outOfRange) {
            // A number too large for its type is read as a string.
        }
        return StringTag.m_129297_(word);
    }

    /**
     * True for an optional sign and digits; with decimal, the digits may hold one point and be
     * followed by an exponent (e, an optional sign, digits).
     */
    private static boolean isNumber(String word, boolean decimal) {
        int at = word.startsWith("+") || word.startsWith("-") ? 1 : 0;
        int digits = 0;
        boolean point = false;
        for (; at < word.length(); at++) {
            char c = word.charAt(at);
            if (c >= '0' && c <= '9') digits++;
            else if (c == '.' && decimal && !point) point = true;
            else break;
        }
        if (digits == 0) return false;
        if (decimal && at < word.length() && (word.charAt(at) == 'e' || word.charAt(at) == 'E')) {
            at++;
            if (at < word.length() && (word.charAt(at) == '+' || word.charAt(at) == '-')) at++;
            int exponent = at;
            while (at < word.length() && word.charAt(at) >= '0' && word.charAt(at) <= '9') at++;
            if (at == exponent) return false;
        }
        return at == word.length();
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
                throw error("A list holds one type; tag type " + value.getId() + " follows type " + list.getElementType());
            }
            list.add(value);
            // A comma must be followed by another element here, so [1,2,] fails; the game's parser
            // accepts a trailing comma in lists and arrays.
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
                if (!(value instanceof NumericTag number) || value.getId() != wanted) throw error("The array holds a value of another type");
                values.add(number.getAsNumber());
                // As with lists, [I;1,] fails here because a value must follow the comma; the
                // game's parser accepts it.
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
                    throw error("Only the quote and the backslash may follow a backslash, not '" + escaped + "'");
                }
                value.append(escaped);
            } else if (c == quote) {
                return value.toString();
            } else {
                value.append(c);
            }
        }
        throw error("The quoted text has no closing quote");
    }
}
