/*
 * Shows a read-only preview of one page of the project being edited, with previous and next
 * buttons that move within the page range and reset scrolling. The inner Body widget lays out the
 * current page's blocks into stacked Content slots on every render and before each press. It gives
 * their total height to the shared ScrollPanel, then draws only the visible slots as wrapped text,
 * a fitted media frame, or a loading or missing label. The same ScrollPanel keeps the scroll
 * offset between layouts and handles wheel, scrollbar press, drag and release.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaMedia;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaScreen;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.PointerCapture;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;

class EncyclopediaPreviewScreen extends QuestEditorScreen {
    private final EncyclopediaAuthorScreen editor;
    private int page;
    private final ScrollPanel panel = new ScrollPanel();

    EncyclopediaPreviewScreen(EncyclopediaAuthorScreen editor, int page) {
        super(editor, editor.translated(EncyclopediaAuthorScreen.text(editor.project.definition(), "title")));
        this.editor = editor;
        this.page = page;
    }

    @Override
    protected int panelWidth() {
        return 600;
    }

    @Override
    protected int panelHeight() {
        return 400;
    }

    @Override
    protected void build() {
        widget(new Body(left + 12, top + 46, right - left - 24, footerTop() - top - 58));
        // With a single page, both this flag and the next button's flag are false, so neither
        // button can turn the page.
        button(EncyclopediaScreen.label("previous_page"), left + 12, footerButtonY(), 100, () -> turn(-1)).f_93623_ = page > 0;
        button(EncyclopediaScreen.label("next_page"), left + 120, footerButtonY(), 100, () -> turn(1)).f_93623_ = page + 1 < editor.project.pages().size();
        footerBackButton();
    }

    private void turn(int delta) {
        // Clamps into the range 0 to size minus 1. With 3 pages, page 2 plus 1 stays 2, and with
        // no pages the outer max still gives 0.
        page = Math.max(0, Math.min(editor.project.pages().size() - 1, page + delta));
        // Scrolling resets to the top so a newly shown page starts at its first block.
        panel.reset(0.0);
        m_232761_();
    }

    @Override
    protected void content(GuiGraphics graphics) {
        // Page numbers are shown starting at 1, for example "1" of "3" for index 0.
        drawText(graphics, EncyclopediaScreen.label("page", page + 1, editor.project.pages().size()),
                left + 238, footerButtonY() + 6, 0xA5ADB7, right - left - 360);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        editor.book.m_86600_();
    }

    private class Body extends AbstractWidget implements PointerCapture {
        private record Content(int y, int height, List<FormattedCharSequence> text, EncyclopediaMedia media,
                               int mediaWidth, int mediaHeight) {
        }

        Body(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_());
        }

        /**
         * Slot y values are absolute screen coordinates, starting 8 pixels below the widget top.
         * An 8-pixel gap goes before a block when it or the block before it is media, but never
         * before the first slot, so consecutive text blocks sit flush.
         */
        private List<Content> layout() {
            var contents = new ArrayList<Content>();
            int y = m_252907_() + 8;
            int textWidth = f_93618_ - 32;
            boolean previousMedia = false;
            for (JsonElement element : editor.project.pages().get(page).getAsJsonObject().getAsJsonArray("blocks")) {
                JsonObject block = element.getAsJsonObject();
                // Any block type other than "text" is treated as media and needs a "resource"
                // field.
                boolean media = !EncyclopediaAuthorScreen.text(block, "type").equals("text");
                if (!contents.isEmpty() && (media || previousMedia)) {
                    y += 8;
                }
                if (!media) {
                    List<FormattedCharSequence> lines = f_96547_.m_92923_(editor.translated(EncyclopediaAuthorScreen.text(block, "text")), textWidth);
                    // Each wrapped line takes 13 pixels, and an empty text still reserves one
                    // line.
                    int height = Math.max(1, lines.size()) * 13;
                    contents.add(new Content(y, height, lines, null, 0, 0));
                    y += height;
                } else {
                    EncyclopediaMedia resource = EncyclopediaMedia.get(EncyclopediaAuthorScreen.text(block, "resource"));
                    // The media is scaled to fit the text width. The slot takes the frame height,
                    // while the scaled size is kept for centring inside that frame.
                    EncyclopediaMedia.Size size = new EncyclopediaMedia.Size(resource.width(), resource.height()).fitInFrame(textWidth);
                    contents.add(new Content(y, size.frameHeight(), List.of(), resource, size.width(), size.height()));
                    y += size.frameHeight();
                }
                previousMedia = media;
            }
            // The content height is y minus the top, so it includes the leading 8-pixel offset.
            // The viewport leaves out the 9-pixel scrollbar column on the right.
            panel.layout(new UiRect(m_252754_(), m_252907_(), f_93618_ - 9, f_93619_), y - m_252907_());
            // A 7-pixel track sits inside a 9-pixel area on the right edge.
            panel.scrollbar().layout(
                    new UiRect(m_252754_() + f_93618_ - 7, m_252907_(), 7.0, f_93619_),
                    new UiRect(m_252754_() + f_93618_ - 9, m_252907_(), 9.0, f_93619_),
                    18);
            return contents;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            WandScreen.box(graphics, m_252754_() - 1, m_252907_() - 1, f_93618_ + 2, f_93619_ + 2);
            // Layout is rebuilt every frame, so the panel's content height always matches the
            // project's current blocks.
            List<Content> contents = layout();
            panel.update(System.nanoTime());
            try (ScrollPanel.Content ignored = panel.content(graphics)) {
                for (Content content : contents) {
                    // Slots outside the visible scroll range are skipped entirely.
                    if (!panel.visible(content.y(), content.height())) {
                        continue;
                    }
                    if (content.media() == null) {
                        for (int row = 0; row < content.text().size(); row++) {
                            graphics.m_280649_(f_96547_, content.text().get(row), m_252754_() + 10, content.y() + row * 13, 0xECE9DF, false);
                        }
                    } else if (content.media().ready()) {
                        // The media is centred across the width minus the scrollbar: with a width
                        // of 300 and media 200 wide, it starts 45 pixels in. The current time is
                        // passed in milliseconds.
                        content.media().render(graphics, m_252754_() + (f_93618_ - 9 - content.mediaWidth()) / 2,
                                content.y() + (content.height() - content.mediaHeight()) / 2, content.mediaWidth(), content.mediaHeight(),
                                System.nanoTime() / 1_000_000L);
                    } else {
                        // A media slot that is not ready shows "missing" when loading failed and
                        // "loading" otherwise, centred vertically in its frame.
                        graphics.m_280614_(f_96547_, EncyclopediaScreen.label(content.media().failed()
                                        ? "missing_media" : "loading_media"), m_252754_() + 10,
                                content.y() + (content.height() - f_96547_.f_92710_) / 2, 0xA5ADB7, false);
                    }
                }
            }
            panel.scrollbar().render(graphics, ScrollbarSkins.EDITOR, mouseX, mouseY, true);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double scroll) {
            if (!m_5953_(mouseX, mouseY)) {
                return false;
            }
            // One wheel notch upward (scroll 1) moves the panel by -28 pixels.
            panel.wheel(-scroll * 28);
            return true;
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Layout runs first so the scrollbar geometry is current even before the first render.
            layout();
            return panel.scrollbar().press(mouseX, mouseY, button);
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            // Dragging is handled only for the left button, and only after a press on the
            // scrollbar started a drag.
            if (button != 0 || !panel.scrollbar().dragging()) {
                return false;
            }
            panel.scrollbar().dragTo(mouseY);
            return true;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            return button == 0 && panel.scrollbar().release();
        }

        @Override
        public boolean capturingPointer() {
            // The pointer stays captured for as long as a scrollbar drag lasts.
            return panel.scrollbar().dragging();
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
        }
    }
}
