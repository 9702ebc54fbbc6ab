/*
 * Shows a generic form of labelled text inputs, one row per field, with a hint underneath. The
 * values list starts from each field's initial value and is updated as the user types. Apply
 * passes an immutable copy to the callback. An exception thrown by the callback keeps the screen
 * open and replaces the hint with its message.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

class AuthorFormScreen extends AuthorEditorScreen {
    record Field(String label, String value) {}
    private final List<Field> fields;
    private final List<String> values = new ArrayList<>();
    private final Consumer<List<String>> apply;
    private final String hint;
    private String error = "";

    AuthorFormScreen(WandScreen parent, String title, List<Field> fields, String hint,
                     Consumer<List<String>> apply) {
        super(parent, Component.m_237113_(title));
        // Copying fixes the row count, so later changes to the caller's list do not misalign
        // fields and values.
        this.fields = List.copyOf(fields);
        this.hint = hint;
        this.apply = apply;
        fields.forEach(field -> values.add(field.value()));
    }

    @Override protected int panelWidth() { return 360; }
    /**
     * Each field adds 38 pixels to a base of 116: three fields give 116 + 114 = 230.
     */
    @Override protected int panelHeight() { return 116 + fields.size() * 38; }
    @Override protected void build() {
        for (int i = 0; i < fields.size(); i++) {
            // A copy of the loop counter is kept for each row, so each input's callback writes to
            // its own slot.
            int index = i;
            this.input(left + 104, top + 41 + i * 38, right - left - 116, values.get(i), "",
                    value -> values.set(index, value));
        }
        footerBackButton();
        primaryButton("apply", footerActionEnd() - 84, footerButtonY(), 84, () -> {
            try {
                // The callback receives an immutable snapshot, so it cannot change the values that
                // back the inputs.
                apply.accept(List.copyOf(values));
                // Closes only if this screen is still current, because apply may open another screen.
                if (f_96541_.f_91080_ == this) m_7379_();
            } catch (RuntimeException e) {
                error = e.getMessage() == null ? "参数无效" : e.getMessage();
            }
        });
    }

    @Override protected void content(GuiGraphics g) {
        for (int i = 0; i < fields.size(); i++)
            g.m_280056_(f_96547_, fields.get(i).label(), left + 12, top + 47 + i * 38, MUTED, false);
        int y = bottom - 68;
        // At most two wrapped lines are shown: the error in gold when one is set, otherwise the
        // hint in muted colour.
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(error.isEmpty() ? hint : error), right - left - 24).stream().limit(2).toList()) {
            g.m_280649_(f_96547_, line, left + 12, y, error.isEmpty() ? MUTED : GOLD, false);
            y += 12;
        }
    }
}
