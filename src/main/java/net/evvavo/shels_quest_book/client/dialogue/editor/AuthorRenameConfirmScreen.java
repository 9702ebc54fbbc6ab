/*
 * Fixed-size panel that shows the rename boundary text and runs the supplied action only from its
 * confirm button, after first going back to the parent screen.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

/** Confirmation step shown before a rename is applied. */
class AuthorRenameConfirmScreen extends QuestEditorScreen {
    private final Runnable confirm;

    AuthorRenameConfirmScreen(WandScreen parent, Runnable confirm) {
        super(parent, AuthorPackToolsScreen.t("rename_confirm"));
        this.confirm = confirm;
    }

    @Override protected int panelWidth() {
        return 440;
    }

    @Override protected int panelHeight() {
        return 290;
    }

    @Override protected void build() {
        // The text area keeps 14-pixel side margins and leaves 104 pixels for the header and
        // footer.
        WandTextPanel text = m_142416_(new WandTextPanel(left + 14, top + 45, right - left - 28, bottom - top - 104));
        text.text(AuthorPackToolsScreen.t("rename_boundary"));
        footerBackButton();
        button(AuthorPackToolsScreen.t("rename_confirm"), footerActionEnd() - 128, footerButtonY(), 128, () -> {
            // The parent is shown before the action runs, so any screen the action opens is not
            // replaced by the parent afterwards.
            f_96541_.m_91152_(parent);
            confirm.run();
        });
    }
}
