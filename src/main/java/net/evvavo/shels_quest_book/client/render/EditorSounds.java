/*
 * Builds a SimpleSoundInstance from SoundEvents.f_12490_ with 1.0F and passes it to the client's
 * m_91106_().m_120367_ on every click() call; nothing is kept between calls.
 */
package net.evvavo.shels_quest_book.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/** Editor click sound. */
public class EditorSounds {
    private EditorSounds() {}
    public static void click() {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }
}
