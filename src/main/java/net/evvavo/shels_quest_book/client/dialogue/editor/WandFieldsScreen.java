/*
 * Edits a JSON parameter object or list through a WandFieldEditor that works on a private deep
 * copy of the source. Apply validates the fields, passes a further copy to the callback and closes
 * the screen; if anything fails, the message appears below the bordered area instead. Lists also
 * get an add icon wired to the editor's add method.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonElement;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;

/** Editor for a JSON parameter object or list. */
class WandFieldsScreen extends AuthorEditorScreen {
    private final JsonElement data; private final Consumer<JsonElement> apply; private final WandFieldEditor fields; private String error = ""; private final boolean allowCustom;

    /**
     * Passes true for allowCustom.
     */
    WandFieldsScreen(WandScreen parent, String title, JsonElement source, JsonElement defaults, Consumer<JsonElement> apply) {
        this(parent, title, source, defaults, apply, true);
    }
    WandFieldsScreen(WandScreen parent, String title, JsonElement source, JsonElement defaults, Consumer<JsonElement> apply, boolean allowCustom) {
        super(parent, Component.m_237113_(title)); this.data = source.deepCopy(); this.apply = apply; this.allowCustom = allowCustom;
        fields = new WandFieldEditor(this, data, defaults, () -> {});
        // The keys of defaults, plus "type", become declared fields; null or non-object defaults
        // declare none.
        fields.declared(WandFieldRules.required(defaults));
    }

    @Override protected int panelWidth() { return 420; }
    @Override protected int panelHeight() { return 350; }
    @Override protected void build() {
        if (data.isJsonArray()) icon("add_parameter", GuiIcons.ADD,
                right - 36, top + 42, fields::add);
        fields.build(left + 13, top + 64, right - left - 26, bottom - top - 129);
        footerBackButton(); primaryButton("apply", footerActionEnd() - 84, footerButtonY(), 84, () -> {
            // Validation runs before the callback, so an invalid form never reaches the caller and
            // the screen stays open showing the error.
            try { fields.validate(); apply.accept(data.deepCopy()); m_7379_(); }
            catch (RuntimeException exception) { error = exception.getMessage() == null ? "参数无效" : exception.getMessage(); }
        });
    }
    @Override protected void content(GuiGraphics g) {
        borderedArea(g, "参数配置", left + 12, top + 40, right - left - 24, bottom - top - 104);
        if (!error.isBlank()) g.m_280614_(f_96547_, shorten(Component.m_237113_(error), right - left - 24), left + 12,
                bottom - 55, GOLD, false);
    }
}
