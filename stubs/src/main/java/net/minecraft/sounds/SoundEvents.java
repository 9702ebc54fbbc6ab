// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The vanilla sounds the mod names. The stand-in plays nothing, so each is only an object made
 * from an id named after its field. Some are held in the sound registry and reached through m_203334_.
 */
public final class SoundEvents {
    /**
     * Minecraft registers its sound events in the built-in sound event registry, not in a private
     * one.
     */
    private static final Registry<SoundEvent> REGISTRY =
            new Registry<>(ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("minecraft", "sound_event")));

    public static final SoundEvent f_11871_ = sound("f_11871_");
    public static final Holder.Reference<SoundEvent> f_12209_ = holder("f_12209_");
    public static final Holder.Reference<SoundEvent> f_12210_ = holder("f_12210_");
    public static final Holder.Reference<SoundEvent> f_12211_ = holder("f_12211_");
    public static final SoundEvent f_12275_ = sound("f_12275_");
    public static final SoundEvent f_12490_ = sound("f_12490_");
    public static final SoundEvent f_12498_ = sound("f_12498_");

    private SoundEvents() {
    }

    private static SoundEvent sound(String name) {
        return SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    private static Holder.Reference<SoundEvent> holder(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", name);
        return REGISTRY.register(id, SoundEvent.m_262824_(id));
    }
}
