// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs;

/** A pack with a name (its id). */
public abstract class AbstractPackResources implements PackResources {
    private final String name;

    protected AbstractPackResources(String name, boolean builtin) {
        // The builtin flag is not kept here, whereas the game's class stores it for isBuiltin.
        this.name = name;
    }

    @Override
    public String m_5542_() {
        return name;
    }
}
