/*
 * Registers one sound event, book_page, whose registry name and sound location both use the
 * namespace shels_quest_book with the path book_page.
 */
package net.evvavo.shels_quest_book.content.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModSounds {

    private ModSounds() {}

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "shels_quest_book");

    public static final RegistryObject<SoundEvent> BOOK_PAGE = SOUNDS.register("book_page",
            () -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath(
                    "shels_quest_book", "book_page")));

}
