// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound by id; the stand-in plays nothing, so it keeps no more than the object. */
public final class SoundEvent {
    private SoundEvent() {
    }

    public static SoundEvent m_262824_(ResourceLocation location) {
        // The id is dropped here; Minecraft's SoundEvent keeps its location.
        return new SoundEvent();
    }
}
