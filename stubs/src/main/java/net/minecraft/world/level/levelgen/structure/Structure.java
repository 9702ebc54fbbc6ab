// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure;

/** A structure type; the stand-in generates none, it only names them in the registry. */
public class Structure {
}
