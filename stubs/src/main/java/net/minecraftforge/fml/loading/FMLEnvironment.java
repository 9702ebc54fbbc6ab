// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side; the stand-in runs client and server in one JVM, so CLIENT. Settable by the host. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
