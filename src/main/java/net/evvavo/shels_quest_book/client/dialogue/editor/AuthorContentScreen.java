/*
 * Serves as the top-level menu for one content pack. The list buttons for quests, dialogues,
 * shops, categories and encyclopedia do not open screens directly. Each one sends a named request
 * carrying the pack id through the dialogue author screen. Pack tools and export open local
 * screens. Updates are forwarded to the book, and closing is refused while the book reports it is
 * busy.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

class AuthorContentScreen extends QuestEditorScreen {
    private final DialogueAuthorScreen book;

    AuthorContentScreen(DialogueAuthorScreen book) {
        super(book, QuestAuthorScreen.q("content_type"));
        this.book = book;
    }

    @Override protected int panelWidth() { return 384; }
    @Override protected int panelHeight() { return 248; }

    @Override protected void build() {
        // Two equal columns with a 12-pixel margin on each side and a 12-pixel gap between them: a
        // 384-pixel panel gives (384 - 36) / 2 = 174 per button.
        int width = (right - left - 36) / 2;
        button(QuestAuthorScreen.q("open_quests"), left + 12, top + 76, width, () -> open("quest_list"));
        button(QuestAuthorScreen.q("open_dialogues"), left + 24 + width, top + 76, width, () -> open("list"));
        button(ShopAuthorScreen.s("title"), left + 12, top + 112, width, () -> open("shop_list"));
        button(CategoryAuthorScreen.c("title"), left + 24 + width, top + 112, width, () -> open("category_list"));
        button(EncyclopediaAuthorScreen.e("title"), left + 12, top + 148, width, () -> open("encyclopedia_list"));
        button(AuthorPackToolsScreen.t("title"), left + 24 + width, top + 148, width, () -> f_96541_.m_91152_(new AuthorPackToolsScreen(this, book)));
        describe(button(QuestAuthorScreen.q("export_pack"), left + 12, footerButtonY(), 120, () -> f_96541_.m_91152_(new AuthorPackExportScreen(this, book))),
                QuestAuthorScreen.q("help.export_pack"));
        footerBackButton();
    }

    /**
     * Sends the action name with a payload holding only the pack id, for example {"pack":
     * book.pack}, through book.send.
     */
    private void open(String action) {
        JsonObject data = new JsonObject(); data.addProperty("pack", book.pack);
        book.send(action, data);
    }

    @Override protected void content(GuiGraphics g) {
        drawText(g, Component.m_237113_(book.pack), left + 12, top + 50, GOLD, right - left - 24);
    }

    /**
     * The book receives the same call, so its pending requests keep being processed while this
     * screen is shown.
     */
    @Override public void m_86600_() { super.m_86600_(); book.m_86600_(); }
    /**
     * Closing is ignored while the book is busy, which keeps the menu open until an outstanding
     * request finishes.
     */
    @Override public void m_7379_() { if (!book.busy()) super.m_7379_(); }
}
