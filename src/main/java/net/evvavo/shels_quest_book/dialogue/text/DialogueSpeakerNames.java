/*
 * Chooses the Component shown as a dialogue's speaker, falling back to the DEFAULT translation key
 * when no usable name exists.
 */
package net.evvavo.shels_quest_book.dialogue.text;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class DialogueSpeakerNames {
    public static final String DEFAULT = "dialogue.shels_quest_book.default_speaker";

    private DialogueSpeakerNames() {
    }

    public static Component defaultName(@Nullable Component entityName) {
        // A null or blank name gives the DEFAULT key; otherwise the m_6881_ result of the name is
        // used.
        return entityName == null || entityName.getString().isBlank()
                ? Component.m_237115_(DEFAULT) : entityName.m_6881_();
    }

    public static Component resolve(String name, @Nullable Entity entity, Object... arguments) {
        // A blank name or the DEFAULT key uses the entity's name only when the entity is non-null,
        // m_6084_ is true and m_213877_ is false. Any other name is a translation key formatted
        // with the arguments.
        if (name.isBlank() || DEFAULT.equals(name)) {
            return defaultName(entity != null && entity.m_6084_() && !entity.m_213877_()
                    ? entity.m_5446_() : null);
        }
        return Component.m_237110_(name, arguments);
    }
}
