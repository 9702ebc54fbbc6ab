// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives one character of styled text; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codepoint);
}
