// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

/** When a key mapping may fire. */
public enum KeyConflictContext {
    /** Only while no screen is open. */
    IN_GAME;

    public boolean isActive() {
        return Minecraft.m_91087_().f_91080_ == null;
    }
}
