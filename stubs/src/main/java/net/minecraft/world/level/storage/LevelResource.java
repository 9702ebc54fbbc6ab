// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.storage;

/** A file or folder inside the world folder. */
public class LevelResource {
    /** DATAPACK_DIR. */
    public static final LevelResource f_78180_ = new LevelResource("datapacks");

    private final String id;

    /** Host side: another file or folder, by its path in the world folder. */
    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
