/*
 * Lays out a tools page as three framed panes side by side: export, copy and advanced. build
 * splits the given width into thirds with 12-pixel gaps, draws each pane through group, and then
 * places buttons at fixed offsets inside each pane. The last pane takes whatever width is left, so
 * any pixels lost to rounding end up there. The panes only draw. They show an outline, a heading
 * bar, a wrapped description and an optional note, and they neither narrate nor claim clicks.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Groups independent project utilities: export, copy and advanced settings. */
class AuthorProjectTools {
    private AuthorProjectTools() {
    }

    /**
     * Callers supply the four actions. Only the copy-project button's behaviour is defined here,
     * and it reads the passed project JSON at click time.
     */
    static void build(WandScreen host, JsonObject project, int x, int y, int width, int height,
                      Runnable export, Runnable exportLanguages, Runnable duplicate, Runnable advancedSettings) {
        int gap = 12;
        // For example, width 600 gives (600 - 24) / 3 = 192, and width 601 also gives 192 because
        // of integer division.
        int paneWidth = (width - gap * 2) / 3;
        // Panes never grow taller than 236 pixels, even when more height is available.
        int paneHeight = Math.min(height, 236);
        int buttonHeight = host.controlHeight();
        int column = x;
        group(host, "export", column, y, paneWidth, paneHeight);
        // The label switches to the quest wording whenever the host has a quest author open.
        host.describe(host.actionButton(QuestAuthorScreen.q(host.questAuthor() != null
                        ? "export_current_quest" : "export_current_dialogue"),
                column + 12, y + 88, paneWidth - 24, buttonHeight, true, export), QuestAuthorScreen.q("help.export"));
        host.describe(host.button(QuestAuthorScreen.q("export_languages"), column + 12, y + 130, paneWidth - 24, exportLanguages), DialogueAuthorScreen.authorText("help.export_languages"));

        column += paneWidth + gap;
        group(host, "copy", column, y, paneWidth, paneHeight);
        host.button(QuestAuthorScreen.q("duplicate"), column + 12, y + 88, paneWidth - 24, duplicate);
        host.button(QuestAuthorScreen.q("copy_project"), column + 12, y + 130, paneWidth - 24, () -> {
            // Copies the project's JSON text, as it stands at the moment of the click, to the
            // clipboard.
            Minecraft.m_91087_().f_91068_.m_90911_(project.toString());
            // The notice screen is given the host as its parent.
            Minecraft.m_91087_().m_91152_(new AuthorNoticeScreen(host, QuestAuthorScreen.q("copied").getString(),
                    QuestAuthorScreen.q("copied_detail").getString()));
        });

        column += paneWidth + gap;
        // The remaining width is width minus the two earlier panes and gaps, for example 601 - 408
        // = 193, so the right edge always meets x + width.
        group(host, "advanced", column, y, width - (column - x), paneHeight);
        host.describe(host.button(QuestAuthorScreen.q("advanced"), column + 12, y + 88, width - (column - x) - 24, advancedSettings),
                QuestAuthorScreen.q("help.advanced"));
    }

    /** Adds a framed group whose texts come from the tools_* translation keys of the given kind. */
    private static void group(WandScreen host, String key, int x, int y, int width, int height) {
        // Keys are built from the kind, for example "export" reads tools_group.export,
        // tools_description.export and tools_note.export.
        group(host, QuestAuthorScreen.q("tools_group." + key), QuestAuthorScreen.q("tools_description." + key),
                QuestAuthorScreen.q("tools_note." + key), x, y, width, height);
    }

    /**
     * Title, description and note are passed in directly, and note may be null to leave out the
     * divider and note text.
     */
    static void group(WandScreen host, Component title, Component description, Component note, int x, int y, int width, int height) {
        host.widget(new AbstractWidget(x, y, width, height, title) {
            @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                int outline = 0xFF63798A;
                // Draws the four edges as 1-pixel fills, in the order top, bottom, left, right.
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + 1, outline);
                graphics.m_280509_(m_252754_(), m_252907_() + m_93694_() - 1, m_252754_() + m_5711_(), m_252907_() + m_93694_(), outline);
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + m_93694_(), outline);
                graphics.m_280509_(m_252754_() + m_5711_() - 1, m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), outline);
                // The heading bar sits 1 pixel inside the outline so it does not cover the border.
                host.headingBar(graphics, m_6035_(), m_252754_() + 1, m_252907_() + 1, m_5711_() - 2);
                // The description starts 36 pixels below the top with 12-pixel side margins and is
                // cut to 3 lines.
                wrapped(graphics, description, m_252754_() + 12, m_252907_() + 36, m_5711_() - 24, 3);
                if (note != null) {
                    // Draws a divider 58 pixels above the bottom edge, and the note starts 12
                    // pixels below it.
                    graphics.m_280509_(m_252754_() + 12, m_252907_() + m_93694_() - 58,
                            m_252754_() + m_5711_() - 12, m_252907_() + m_93694_() - 57, 0xFF465563);
                    wrapped(graphics, note, m_252754_() + 12, m_252907_() + m_93694_() - 46, m_5711_() - 24, 3);
                }
            }

            private void wrapped(GuiGraphics graphics, Component text, int x, int y, int wrapWidth, int maxLines) {
                Font font = Minecraft.m_91087_().f_91062_;
                float scale = host.bodyTextScale();
                // Text is drawn under a scale, so the wrap width is divided by it. For example,
                // 168 pixels at scale 0.8 wraps at 210 font units, which render back to 168
                // pixels.
                java.util.List<FormattedCharSequence> lines = font.m_92923_(text, (int) (wrapWidth / scale));
                // Pushes the pose so the translate and scale apply only to this text, and the
                // matching pop restores it.
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(x, y, 0);
                graphics.m_280168_().m_85841_(scale, scale, 1);
                for (int index = 0; index < Math.min(maxLines, lines.size()); index++) {
                    // Lines are spaced 12 font units apart before scaling and are drawn without a
                    // shadow.
                    graphics.m_280649_(font, lines.get(index), 0, index * 12, 0xA5ADB7, false);
                }
                graphics.m_280168_().m_85849_();
            }

            // Left empty so the pane adds nothing to narration.
            @Override protected void m_168797_(NarrationElementOutput output) {
            }

            @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Returning false never claims a click, so clicks reach the buttons placed over
                // the pane.
                return false;
            }
        });
    }
}
