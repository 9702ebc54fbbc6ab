// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier;

/** Text of a command message; Component is one. */
public interface Message {
    String getString();
}
