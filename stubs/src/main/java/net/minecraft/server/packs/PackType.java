// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs;

/** Client resources (assets/) or server data (data/). */
public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** The top folder of this type inside a pack. */
    public String getDirectory() {
        return directory;
    }
}
