/*
 * Builds and runs the quest book's settings page: a fixed 500×320 panel that is centered and
 * scaled through a QuestBookLayout viewport, with two columns of option cards. Layout is computed
 * once, when widgets are added, and is stored in the position fields that rendering later reads.
 * Each toggle card writes a client config boolean, saves the config spec at once, and tells the
 * HUD, toast or encyclopedia notice code that affects it. Drawing happens inside a scaled pose, so
 * every mouse handler converts raw coordinates with the same viewport before passing them to the
 * parent.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaNoticeHud;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHud;
import net.evvavo.shels_quest_book.client.quest.input.QuestKeyBindings;
import net.evvavo.shels_quest_book.client.quest.layout.QuestBookLayout;
import net.evvavo.shels_quest_book.client.quest.notification.QuestNoticeToast;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.render.QuestSkinStyle;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import net.evvavo.shels_quest_book.client.ui.widget.ValueSlider;
import net.evvavo.shels_quest_book.config.client.ClientConfig;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;

public class QuestSettingsScreen extends QuestBookScreen {
    /**
     * Quest journal that receives progress updates and draws the bookmark tabs shared with this
     * page.
     */
    private final QuestScreen journal;
    private int left;
    private int top;
    private int titleX;
    private int titleY;
    /**
     * Title as drawn; it may be a shortened copy of the screen title ending in an ellipsis.
     */
    private String headerText;

    private static final int PANEL_WIDTH = 500;
    private static final int PANEL_HEIGHT = 320;
    private static final int COLUMN_WIDTH = 222;
    private static final int CARD_HEIGHT = 30;
    private QuestBookLayout viewport;
    private QuestSkinStyle.Book bookStyle;

    /**
     * Passes the entries to the journal right away, so the journal holds current progress while
     * this page is open.
     */
    QuestSettingsScreen(QuestScreen journal, List<S2CQuestProgressPacket.Entry> entries) {
        super(label("title"));
        this.journal = journal;
        journal.update(entries);
    }

    void update(List<S2CQuestProgressPacket.Entry> entries) {
        journal.update(entries);
    }

    /**
     * Builds a translatable component under the settings key prefix; setting cards add
     * "_description" to the same key for their tooltip text.
     */
    private static Component label(String key) {
        return Component.m_237115_("quest.shels_quest_book.settings." + key);
    }

    /**
     * Places the panel in viewport space, for example a viewport 700 wide gives left = (700 - 500)
     * / 2 = 100. Every widget position below is relative to left/top, so the viewport must be
     * built first.
     */
    protected void m_7856_() {
        super.m_7856_();
        viewport = QuestBookLayout.of(f_96543_, f_96544_, f_96541_.m_91268_().m_85449_());
        left = (viewport.width() - PANEL_WIDTH) / 2;
        top = (viewport.height() - PANEL_HEIGHT) / 2;
        // Kept so rendering can tell when the active skin has switched to another book style.
        bookStyle = UiSkins.questStyle().book();
        // The returned value is the right edge of the bookmark row, which bounds how wide the
        // title can be.
        int bookmarkRight = journal.addBookmarks(button -> m_142416_(describe(button, button.m_6035_())), left, top, true);
        headerText = f_96539_.getString();
        titleX = left + 22;
        titleY = top + 20;
        // A non-negative bookmarkY means the title shares a row with the bookmarks, so it is
        // right-aligned at right and shortened to fit between them and right, with a 12 px gap;
        // otherwise it stays at its default top-left spot.
        if (bookStyle.bookmarkY() >= 0) {
            int right = left + PANEL_WIDTH - 22;
            int available = right - bookmarkRight - 12;
            // Reserves the ellipsis width before cutting, so the shortened text plus "…" still
            // fits in available.
            if (f_96547_.m_92895_(headerText) > available) headerText = f_96547_.m_92834_(headerText, available - f_96547_.m_92895_("…")) + "…";
            titleX = right - f_96547_.m_92895_(headerText);
            // Centers the text vertically within the 20 px bookmark band.
            titleY = top + bookStyle.bookmarkY() + (20 - f_96547_.f_92710_) / 2;
        }
        // Second column starts at left + 256, so two 222-wide columns with a 12 px gap end at left
        // + 478, which is 22 px inside the right edge.
        int second = left + 22 + COLUMN_WIDTH + 12;
        setting(left + 22, top + 68, "auto_start", ClientConfig.AUTO_START_TRACKING);
        setting(second, top + 68, "auto_switch", ClientConfig.AUTO_SWITCH_TRACKING);
        setting(left + 22, top + 136, "show_hud", ClientConfig.SHOW_QUEST_HUD);
        setting(second, top + 136, "show_toasts", ClientConfig.SHOW_QUEST_TOASTS);
        setting(left + 22, top + 172, "show_chat_notices", ClientConfig.SHOW_QUEST_CHAT_NOTICES);
        // Opens the HUD layout editor with this screen as its parent; the card shows a right
        // chevron instead of a checkbox and keeps its label left-aligned.
        StyledButton layout = new StyledButton(second, top + 172, COLUMN_WIDTH, CARD_HEIGHT, label("hud_layout"),
                ignored -> f_96541_.m_91152_(new QuestHudLayoutScreen(this)), (graphics, button) -> {
            drawCard(graphics, button);
            GuiIcons.CHEVRON_RIGHT.draw(graphics, button.m_252754_() + button.m_5711_() - 23, button.m_252907_() + 12,
                    0xff000000 | QuestBookColors.current().muted());
            return QuestBookColors.current().text();
        }).centeredWhen(button -> false).padding(10, 36).textOffsetY(1.0);
        m_142416_(describe(layout, label("hud_layout"), label("hud_layout_description")));
        m_142416_(describe(new ObjectiveLimitSlider(left + 22, top + 208),
                label("hud_objective_limit_title"), label("hud_objective_limit_description")));
        setting(second, top + 208, "show_encyclopedia_notices", ClientConfig.SHOW_ENCYCLOPEDIA_NOTICES);
        // Opens the skin chooser with this screen as its parent, and is drawn the same way as the
        // layout card.
        StyledButton skin = new StyledButton(left + 22, top + 270, COLUMN_WIDTH, CARD_HEIGHT, label("choose_skin"),
                ignored -> f_96541_.m_91152_(new QuestSkinScreen(this)), (graphics, button) -> {
            drawCard(graphics, button);
            GuiIcons.CHEVRON_RIGHT.draw(graphics, button.m_252754_() + button.m_5711_() - 23, button.m_252907_() + 12,
                    0xff000000 | QuestBookColors.current().muted());
            return QuestBookColors.current().text();
        }).centeredWhen(button -> false).padding(10, 36).textOffsetY(1.0);
        m_142416_(describe(skin, label("choose_skin"), label("choose_skin_description")));
    }

    /**
     * Adds one toggle card whose label and tooltip both come from the key, for example "show_hud"
     * and "show_hud_description".
     */
    private void setting(int x, int y, String key, ForgeConfigSpec.BooleanValue value) {
        m_142416_(describe(new SettingButton(x, y, key, value), label(key), label(key + "_description")));
    }

    private class SettingButton extends StyledButton {
        SettingButton(int x, int y, String key, ForgeConfigSpec.BooleanValue value) {
            // Flips and saves the value, then notifies only what it affects: turning toasts or
            // encyclopedia notices off clears their current display, chat notices need no action,
            // and every other toggle reports to the quest HUD. That report is true only when
            // auto_start has just been turned on.
            super(x, y, COLUMN_WIDTH, CARD_HEIGHT, label(key), button -> {
                value.set(!value.get());
                ClientConfig.SPEC.save();
                if (value == ClientConfig.SHOW_QUEST_TOASTS) {
                    if (!value.get()) QuestNoticeToast.reset();
                } else if (value == ClientConfig.SHOW_ENCYCLOPEDIA_NOTICES) {
                    if (!value.get()) EncyclopediaNoticeHud.reset();
                } else if (value != ClientConfig.SHOW_QUEST_CHAT_NOTICES) {
                    QuestHud.settingsChanged(key.equals("auto_start") && value.get());
                }
            }, (graphics, button) -> {
                // The checkbox icon follows the live config value, so the card stays correct even
                // if the value changes somewhere else.
                QuestSettingsScreen.this.drawCard(graphics, button);
                (value.get() ? GuiIcons.CHECKBOX_CHECKED : GuiIcons.CHECKBOX_UNCHECKED)
                        .draw(graphics, button.m_252754_() + button.m_5711_() - 27, button.m_252907_() + 8);
                return QuestBookColors.current().text();
            });
            centeredWhen(button -> false);
            padding(10, 36);
            textOffsetY(1.0);
        }
    }

    /**
     * Chooses the hover or normal frame from the button's hover state; the slider uses the same
     * frames so all cards look alike.
     */
    private void drawCard(GuiGraphics graphics, Button button) {
        int x = button.m_252754_();
        int y = button.m_252907_();
        boolean hover = button.m_198029_();
        (hover ? PlayerUiMaterials.SETTINGS_OPTION_HOVER : PlayerUiMaterials.SETTINGS_OPTION_NORMAL)
                .frame(graphics,x,y,button.m_5711_(),button.m_93694_());
    }

    /**
     * Maps the HUD objective limit, 1 to 8, onto the slider's 0 to 1 range.
     */
    private class ObjectiveLimitSlider extends ValueSlider {
        ObjectiveLimitSlider(int x, int y) {
            super(x, y, COLUMN_WIDTH, CARD_HEIGHT, Component.m_237119_(),
                    (ClientConfig.HUD_OBJECTIVE_LIMIT.get() - 1) / 7.0D);
            trackInsets(14.0, 14.0);
            // Sets the label once here, since nothing has changed the slider yet.
            m_5695_();
        }

        protected void m_5695_() {
            m_93666_(Component.m_237110_("quest.shels_quest_book.settings.hud_objective_limit",
                    ClientConfig.HUD_OBJECTIVE_LIMIT.get()));
        }

        protected void m_5697_() {
            // Slider range 0..1 maps to a limit of 1..8
            int limit = 1 + (int) Math.round(this.f_93577_ * 7.0D);
            // The config is written and saved only when the rounded limit differs, so dragging
            // inside one step causes no writes.
            if (limit != ClientConfig.HUD_OBJECTIVE_LIMIT.get()) {
                ClientConfig.HUD_OBJECTIVE_LIMIT.set(limit);
                ClientConfig.SPEC.save();
            }
        }

        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            (m_198029_() ? PlayerUiMaterials.SETTINGS_OPTION_HOVER : PlayerUiMaterials.SETTINGS_OPTION_NORMAL)
                    .frame(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_);
            graphics.m_280614_(QuestSettingsScreen.this.f_96547_, m_6035_(), m_252754_() + 10, m_252907_() + 4, QuestBookColors.current().text(), false);
            boolean themed = UiSkins.questStyle().themedSlider();
            (themed ? QuestBookMaterials.PROGRESS : PlayerUiMaterials.SHOP_SLIDER_TRACK)
                    .frame(graphics, m_252754_() + 10, m_252907_() + 21, f_93618_ - 20, 3);
            // The thumb travels over width - 28 px; at the full 222 width it starts at x + 10 and
            // at 1.0 sits at x + 204, so its 8 px width ends at x + 212, the end of the track.
            int thumb = m_252754_() + 10 + (int) Math.round(this.f_93577_ * (f_93618_ - 28));
            if (themed) {
                QuestBookMaterials.SCROLL_THUMB_HOVER.frame(graphics, thumb, m_252907_() + 16, 8, 11);
            } else {
                PlayerUiMaterials.SHOP_SLIDER_THUMB_ACTIVE.draw(
                        graphics, thumb, m_252907_() + 16, 8, 11);
            }
        }
    }

    /**
     * Draws a header strip across the panel's inner width, the heading text, and a rule from after
     * the text to just before the ornament 14 px from the right edge.
     */
    private void section(GuiGraphics graphics, int headerTop, int bottom, Component heading) {
        int x = left + 22;
        int end = left + PANEL_WIDTH - 22;
        PlayerUiMaterials.SETTINGS_SECTION_HEADER.slice(graphics, x, headerTop, end - x, bottom - headerTop,
                15, 2, 17, 1, 0xffffffff);
        int middle = (headerTop + bottom) / 2;
        int ornamentX = end - 14;
        int textX = x + 22;
        graphics.m_280614_(f_96547_, heading, textX, headerTop + 5,
                QuestBookColors.current().text(), false);
        int lineStart = textX + f_96547_.m_92852_(heading) + 14;
        // The rule is skipped when a long heading leaves fewer than 6 px of room before the
        // ornament.
        if (lineStart < ornamentX - 6) {
            PlayerUiMaterials.SETTINGS_SECTION_TITLE_LINE.draw(
                    graphics, lineStart, middle, ornamentX - 5 - lineStart, 2);
        }
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Compares against the style captured at layout time; a different instance makes the
        // screen call its own reset path instead of drawing with stale positions.
        if (bookStyle != UiSkins.questStyle().book()) m_232761_();
        PlayerUiMaterials.COMMON_SCREEN_DIMMER.draw(graphics, 0, 0, f_96543_, f_96544_);
        graphics.m_280168_().m_85836_();
        // All panel drawing below uses viewport-local coordinates, so the parent also receives
        // mouse positions converted with toLocal.
        graphics.m_280168_().m_85841_((float) viewport.scale(), (float) viewport.scale(), 1.0F);
        QuestBookMaterials.SHADOW.draw(graphics, left + 4, top + 5);
        PlayerUiMaterials.SETTINGS_BACKGROUND.drawCanvas(graphics, left, top, new UiRect(0.0D, 0.0D,
                f_96543_ / viewport.scale(), f_96544_ / viewport.scale()));
        graphics.m_280056_(f_96547_, headerText, titleX, titleY, QuestBookColors.current().text(), false);
        section(graphics, top + 43, top + 62, label("tracking_heading"));
        section(graphics, top + 111, top + 130, label("display_heading"));
        section(graphics, top + 245, top + 264, label("appearance_heading"));
        super.m_88315_(graphics, (int) Math.floor(viewport.toLocal(mouseX)), (int) Math.floor(viewport.toLocal(mouseY)), partialTick);
        graphics.m_280262_();
        // The tooltip is drawn after the pose is popped and gets the raw mouse position along with
        // the scale.
        graphics.m_280168_().m_85849_();
        renderBookTooltip(graphics, mouseX, mouseY, viewport.scale(), List.of());
    }

    public boolean m_6375_(double x, double y, int button) {
        return super.m_6375_(viewport.toLocal(x), viewport.toLocal(y), button);
    }

    public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_(viewport.toLocal(x), viewport.toLocal(y), button);
    }

    public void m_94757_(double x, double y) {
        super.m_94757_(viewport.toLocal(x), viewport.toLocal(y));
    }

    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drag deltas are converted too, so a slider moves at the same rate as the scaled pointer.
        return super.m_7979_(viewport.toLocal(x), viewport.toLocal(y), button,
                viewport.toLocal(dx), viewport.toLocal(dy));
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The journal key closes this page completely, the same way as the path below, rather than
        // going back to the journal.
        if (QuestKeyBindings.JOURNAL.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }
    /**
     * Always false, so the value the game checks here is never true for this screen.
     */
    public boolean m_7043_() {
        return false;
    }

    public void m_86600_() {
        // Closes the screen when there is no local player or when the player fails the m_6084_
        // check.
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()) f_96541_.m_91152_(null);
    }
}
