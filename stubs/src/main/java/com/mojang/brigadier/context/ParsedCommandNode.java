// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node matched by the parser, with the end of the part of the input it read. */
public record ParsedCommandNode<S>(CommandNode<S> node, int end) {
}
