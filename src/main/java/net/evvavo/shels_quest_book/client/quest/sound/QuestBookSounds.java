/*
 * Plays sounds through a SoundManager: a fixed page-turn sound, and a notice sound picked from the
 * translation key of a toast heading.
 */
package net.evvavo.shels_quest_book.client.quest.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.evvavo.shels_quest_book.content.sound.ModSounds;

/** Plays quest-book page turn and notice sounds. */
public class QuestBookSounds {
    /**
     * Static-only holder; it is never instantiated.
     */
    private QuestBookSounds() {
    }

    public static void pageTurn() {
        pageTurn(Minecraft.m_91087_().m_91106_());
    }

    /**
     * Callers that already hold a SoundManager can pass it in; the no-argument form fetches one
     * from Minecraft.m_91087_().
     */
    public static void pageTurn(SoundManager soundManager) {
        soundManager.m_120367_(SimpleSoundInstance.m_119755_(ModSounds.BOOK_PAGE.get(), 1.0F, 1.0F));
    }

    /**
     * Only headings built from TranslatableContents with one of the four toast keys make a sound.
     * Literal text or any other key leaves sound null and nothing plays. Two of the cases go
     * through m_203334_, while the others use the event directly.
     */
    public static void notice(Component heading) {
        SoundEvent sound = heading.m_214077_() instanceof TranslatableContents content
                ? switch (content.m_237508_()) {
            case "quest.shels_quest_book.toast_accepted" ->
                    SoundEvents.f_12498_;
            case "quest.shels_quest_book.toast_ready" ->
                    SoundEvents.f_12210_.m_203334_();
            case "quest.shels_quest_book.toast_completed" ->
                    SoundEvents.f_12275_;
            case "quest.shels_quest_book.toast_updated" ->
                    SoundEvents.f_12211_.m_203334_();
            default -> null;
        } : null;
        if (sound != null) {
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119752_(sound, 0.85F));
        }
    }
}
