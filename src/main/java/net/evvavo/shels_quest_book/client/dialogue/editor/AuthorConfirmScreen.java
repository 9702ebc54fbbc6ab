/*
 * Shows a yes/no confirmation: wrapped description text, a back button and one confirm button that
 * returns to the parent screen and then runs the supplied action. The confirm button uses the
 * standard apply label unless a custom label is given.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

class AuthorConfirmScreen extends AuthorEditorScreen {
    private final String description;
    private final Runnable apply;
    private final Component actionLabel;

    /**
     * Passing a null label selects the standard 84-wide apply button in build.
     */
    AuthorConfirmScreen(WandScreen parent, String title, String description, Runnable apply) {
        this(parent, title, description, null, apply);
    }

    AuthorConfirmScreen(WandScreen parent, String title, String description,
                        Component actionLabel, Runnable apply) {
        super(parent, Component.m_237113_(title));
        this.description = description;
        this.apply = apply;
        this.actionLabel = actionLabel;
    }

    @Override protected int panelWidth() { return 360; }
    @Override protected int panelHeight() { return 200; }

    @Override protected void build() {
        footerBackButton();
        Runnable confirm = () -> {
            // The parent is restored before apply runs, so a screen that apply opens is not
            // replaced by the return to the parent afterwards.
            f_96541_.m_91152_(parent);
            apply.run();
        };
        if (actionLabel == null) {
            primaryButton("apply", footerActionEnd() - 84, footerButtonY(), 84, confirm);
        } else {
            // A custom label gets a wider 112-pixel button, since it may be longer than the
            // standard apply text.
            actionButton(actionLabel, footerActionEnd() - 112, footerButtonY(),
                    112, controlHeight(), true, confirm);
        }
    }

    @Override protected void content(GuiGraphics g) {
        int y = top + 45;
        // The description is wrapped to the panel width minus 28, with lines placed 14 pixels
        // apart and no limit on the line count.
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(description), right - left - 28)) {
            g.m_280649_(f_96547_, line, left + 14, y, TEXT, false);
            y += 14;
        }
    }
}
