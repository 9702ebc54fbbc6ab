/*
 * Holds an entity's dialogue bindings as JSON text under the key "dialogues" in one tag compound,
 * which save and load pass to and from the caller's storage.
 */
package net.evvavo.shels_quest_book.content.entity.data;

import net.minecraft.nbt.CompoundTag;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueBindings;

public class EntityContentData {

    private CompoundTag data = new CompoundTag();

    public String dialogues() {
        // Returns the text "[]" when the check on the "dialogues" key fails, so callers always get
        // JSON text back.
        return this.data.m_128425_("dialogues", 8)
                ? this.data.m_128461_("dialogues") : "[]";
    }

    public void dialogues(EntityDialogueBindings bindings) {
        // When the bindings hold no rules, the key is handed to the first call instead of storing
        // JSON text for an empty rule list.
        if (bindings.rules().isEmpty()) this.data.m_128473_("dialogues");
        else this.data.m_128359_("dialogues", bindings.json());
    }

    public CompoundTag save() { return this.data.m_6426_(); }

    public void load(CompoundTag tag) { this.data = tag.m_6426_(); }

}
