// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/** Plays sounds; the stand-in has no audio, so playing does nothing. */
public class SoundManager {
    public void m_120367_(SimpleSoundInstance sound) {
    }
}
