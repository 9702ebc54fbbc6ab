// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.exceptions;

/** Marks the kind of a command error. */
public interface CommandExceptionType {
}
