/*
 * Presents a form that exports the pack opened in the DialogueAuthorScreen passed to the
 * constructor, with an editable archive name and two toggles for data and resources. Pressing
 * start checks the name with PackArchive.name and, if it is accepted, sends an "export_pack"
 * request through book.send. While book.busy() reports true, build disables every widget, content
 * shows the progress text with AuthorPackDownload.percent(), and m_7379_ does nothing.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.content.authoring.PackArchive;

class AuthorPackExportScreen extends QuestEditorScreen {
    private final DialogueAuthorScreen book;
    private String name;
    private boolean data = true, resources = true;

    AuthorPackExportScreen(WandScreen parent, DialogueAuthorScreen book) {
        super(parent, QuestAuthorScreen.q("export_pack"));
        this.book = book;
        // The default name is the part of book.pack after the first '/', with every character
        // other than letters, digits, '_' and '-' turned into '_'; for "global/My Pack.v2" that
        // gives "My_Pack_v2". With no '/', indexOf returns -1, so the whole pack string is used.
        name = book.pack.substring(book.pack.indexOf('/') + 1)
                .replaceAll("[^a-zA-Z0-9_-]", "_");
        if (name.length() > 64) name = name.substring(0, 64);
    }

    @Override protected int panelWidth() { return 440; }
    @Override protected int panelHeight() { return 278; }

    @Override
    protected void build() {
        // The limit of 64 matches the constructor's truncation, so the prefilled name always fits
        // the field.
        input(left + 12, top + 87, right - left - 24, name, "search", v -> name = v).m_94199_(64);
        int columnWidth = (right - left - 36) / 2;

        describe(button(QuestAuthorScreen.q("export_data", selected(data)), left + 12,
                top + 126, columnWidth, () -> { data = !data; m_232761_(); }),
                QuestAuthorScreen.q("help.export_data"));
        describe(button(QuestAuthorScreen.q("export_resources", selected(resources)),
                left + 24 + columnWidth, top + 126, columnWidth,
                () -> { resources = !resources; m_232761_(); }), QuestAuthorScreen.q("help.export_resources"));

        // A name that PackArchive.name rejects opens a notice with the exception message and sends
        // nothing; otherwise the payload carries the pack, the name and both toggles.
        Button export = button(QuestAuthorScreen.q("export_start"), left + 12, footerButtonY(), 120, () -> {
            try { PackArchive.name(name); }
            catch (IllegalArgumentException e) {
                f_96541_.m_91152_(new AuthorNoticeScreen(this, QuestAuthorScreen.q("failed").getString(), e.getMessage()));
                return;
            }
            JsonObject payload = new JsonObject();
            payload.addProperty("pack", book.pack);
            payload.addProperty("name", name);
            payload.addProperty("data", data);
            payload.addProperty("resources", resources);
            book.send("export_pack", payload);
            m_232761_();
        });
        // The export button is inactive when both toggles are off, so an empty export cannot be
        // started.
        export.f_93623_ = data || resources;
        footerBackButton();

        // While an export is running every widget stays disabled.
        if (book.busy()) for (GuiEventListener widget : m_6702_())
            if (widget instanceof AbstractWidget actionWidget)
                actionWidget.f_93623_ = false;
    }

    private static Component selected(boolean value) {
        return QuestAuthorScreen.q(value ? "export_checked" : "export_unchecked");
    }

    @Override
    protected void content(GuiGraphics g) {
        drawText(g, Component.m_237113_(book.pack), left + 12, top + 45, 0xE7C98B, right - left - 24);
        drawText(g, QuestAuthorScreen.q("export_name"), left + 12, top + 68, 0xECE9DF, right - left - 24);
        Component progress = QuestAuthorScreen.q(book.busy() ? "export_progress" : "export_pack_hint", AuthorPackDownload.percent());
        // The wrap width is divided by bodyTextScale() because the lines are drawn after scaling,
        // so the scaled lines fill the panel's inner width; at most four lines are drawn, 13 units
        // apart.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(progress, (int) ((right - left - 24) / bodyTextScale()));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left + 12, top + 165, 0);
        g.m_280168_().m_85841_(bodyTextScale(), bodyTextScale(), 1);
        for (int i = 0; i < Math.min(4, lines.size()); i++)
            g.m_280649_(f_96547_, lines.get(i), 0, i * 13, 0xA5ADB7, false);
        g.m_280168_().m_85849_();
    }

    @Override public void m_86600_() { super.m_86600_(); book.m_86600_(); }
    /**
     * This screen ignores m_7379_ while book.busy() is true.
     */
    @Override public void m_7379_() { if (!book.busy()) super.m_7379_(); }
}
