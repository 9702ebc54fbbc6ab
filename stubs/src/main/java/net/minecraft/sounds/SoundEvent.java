// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound by id; the stand-in plays nothing. */
public final class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SoundEvent sound && location.equals(sound.location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }
}
