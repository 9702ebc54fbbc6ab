// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

/** An RGB text colour; a named chat colour keeps its name for JSON. */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int value) {
        // The real TextColor.fromRgb gives a colour with no name, so it always serializes as
        // "#RRGGBB"; this stub names a value that matches a chat colour, so such a value writes
        // the colour's name instead.
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.isColor() && format.getColor() == (value & 0xFFFFFF)) return new TextColor(value, format.getName());
        }
        return new TextColor(value, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    /** Reads "#RRGGBB" or a colour name; null when it is neither. */
    public static TextColor parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException invalid) {
                return null;
            }
        }
        ChatFormatting format = ChatFormatting.getByName(text);
        return format == null ? null : fromLegacyFormat(format);
    }

    public String serialize() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && value == color.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
