/*
 * Modal panel drawn over the parent quest screen for toggling its category and status filters.
 * m_7856_ sizes the parent, places rows according to which filter groups the parent enables, and
 * adds one button per option plus a done button. Each press records its focus index, toggles the
 * shared QuestFilters, calls parent.filtersChanged and then m_232761_. Rendering draws the parent
 * first, then a dimmer and the scaled panel in front of it. Mouse input is mapped from screen
 * pixels into panel units with the same offset and scale.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.quest.layout.QuestBookLayout;
import net.evvavo.shels_quest_book.client.quest.layout.QuestFilters;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.ui.layout.UiViewport;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

class QuestFilterScreen extends Screen {
    private static final int WIDTH = 248;
    private final QuestScreen parent;
    private final QuestFilters filters;
    private double scale;
    private double x;
    private double y;
    /**
     * Index of the button to focus when m_7856_ runs, set by each press; m_7856_ clamps it to the
     * last child.
     */
    private int focus;
    private int panelHeight;
    private int stateY;
    private int doneY;

    QuestFilterScreen(QuestScreen parent, QuestFilters filters) {
        super(label("filter_title"));
        this.parent = parent;
        this.filters = filters;
    }

    private static Component label(String key) {
        return Component.m_237115_("quest.shels_quest_book.admin." + key);
    }

    /**
     * Progress updates go straight to the parent so its data stays current while the panel is
     * open.
     */
    void update(List<S2CQuestProgressPacket.Entry> entries) {
        parent.update(entries);
    }

    @Override
    protected void m_7856_() {
        // The parent receives the same size values so it is laid out for the current window before
        // the panel draws over it.
        parent.m_6574_(f_96541_, f_96543_, f_96544_);
        // Rows collapse when a group is hidden: with both groups the state heading sits at 54 and
        // done at 103, giving a panel height of 131; otherwise done sits at 58, giving 86.
        stateY = parent.filterCategories() ? 54 : 9;
        doneY = parent.filterCategories() && parent.filterStates() ? 103 : 58;
        panelHeight = doneY + 28;
        scale = QuestBookLayout.of(f_96543_, f_96544_, f_96541_.m_91268_().m_85449_()).scale();
        // Centred in screen pixels: width 248 at scale 2 on a 640-wide screen gives x = (640 -
        // 496) / 2 = 72.
        x = (f_96543_ - WIDTH * scale) / 2.0;
        y = (f_96544_ - panelHeight * scale) / 2.0;
        if (parent.filterCategories()) for (var category : QuestPrimaryCategory.values()) {
            // Each category takes a 78-unit column by ordinal with a 74-wide button, so ordinal 2
            // starts at 164.
            option(Component.m_237115_(category.textKey()), 8 + category.ordinal() * 78, 25,
                    filters.category(category), category.ordinal(), () -> filters.toggle(category), 74);
        }
        var states = new QuestProgress.Status[] {QuestProgress.Status.ACTIVE, QuestProgress.Status.READY};
        if (parent.filterStates()) for (int i = 0; i < states.length; i++) {
            var status = states[i];
            int index = i;
            option(Component.m_237115_("quest.shels_quest_book.status." + status.name().toLowerCase(Locale.ROOT)),
                    8 + i * 116, stateY + 16, filters.state(status), (parent.filterCategories() ? 3 : 0) + index,
                    () -> filters.toggle(status));
        }
        // Done comes last; its index follows the other buttons, and because selected is false it
        // never draws the selected frame.
        option(label("done"), 128, doneY, false, (parent.filterCategories() ? 3 : 0) + (parent.filterStates() ? 2 : 0), this::m_7379_);
        // Clamping keeps a stale index in range when fewer buttons are built than before.
        m_7522_(m_6702_().get(Math.min(focus, m_6702_().size() - 1)));
    }

    private void option(Component text, int bx, int by, boolean selected, int index, Runnable change) {
        option(text, bx, by, selected, index, change, 112);
    }

    private void option(Component text, int bx, int by, boolean selected, int index, Runnable change, int optionWidth) {
        m_142416_(new StyledButton(bx, by, optionWidth, 20, text, ignored -> {
            focus = index;
            change.run();
            // When the change switched away from this screen, as done does through m_7379_, the
            // parent is not notified and m_232761_ is skipped.
            if (f_96541_.f_91080_ != this) return;
            parent.filtersChanged();
            m_232761_();
        }, (graphics, button) -> {
            (selected ? PlayerUiMaterials.QUEST_FILTER_OPTION_SELECTED
                    : button.m_198029_() ? PlayerUiMaterials.QUEST_FILTER_OPTION_HOVER
                    : PlayerUiMaterials.QUEST_FILTER_OPTION_NORMAL)
                    .frame(graphics, button.m_252754_(), button.m_252907_(),
                            button.m_5711_(), button.m_93694_());
            // Every state uses the same text colour; only the frame changes with selection and
            // hover.
            return QuestBookColors.current().text();
        }).centeredWhen(button -> false).fitText());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mx, int my, float dt) {
        // The parent is given a far-off pointer so nothing in it tests as hovered and its book
        // tooltip resets.
        parent.m_88315_(graphics, -1_000_000, -1_000_000, dt);
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        // The z lift of 400 keeps the dimmer and panel in front of everything the parent drew.
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        PlayerUiMaterials.COMMON_SCREEN_DIMMER.draw(graphics, 0, 0, f_96543_, f_96544_);
        graphics.m_280168_().m_85837_(x, y, 0.0);
        graphics.m_280168_().m_85841_((float) scale, (float) scale, 1.0F);
        // The frame is one unit larger on each side so it encloses the 248 by panelHeight area.
        PlayerUiMaterials.QUEST_FILTER_SURFACE.frame(graphics, -1, -1, WIDTH + 2, panelHeight + 2);
        if (parent.filterCategories())
            graphics.m_280614_(f_96547_, label("filter_type"), 8, 9, QuestBookColors.current().text(), false);
        if (parent.filterStates()) graphics.m_280614_(f_96547_, label("filter_state"), 8, stateY,
                QuestBookColors.current().text(), false);
        PlayerUiMaterials.REWARDS_POOL_BOTTOM_LINE.draw(graphics, 8, doneY - 5, 232, 1);
        // Children get the pointer in panel units, matching the translate and scale just applied
        // to the pose.
        super.m_88315_(graphics, (int) ((mx - x) / scale), (int) ((my - y) / scale), dt);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // A click outside the scaled panel calls m_7379_. Every click is reported handled, so none
        // reaches the parent.
        if (mx < x || my < y || mx >= x + WIDTH * scale || my >= y + panelHeight * scale) {
            m_7379_();
            return true;
        }
        var coordinates = new UiViewport(scale, x, y);
        super.m_6375_(coordinates.localX(mx), coordinates.localY(my), button);
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        return super.m_6348_((mx - x) / scale, (my - y) / scale, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Scrolling is always consumed, so the parent underneath never scrolls while the panel is
        // open.
        return true;
    }

    @Override
    public void m_86600_() {
        // Without a player, or when m_6084_ is false, m_91152_ is given null instead of the
        // parent.
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()) f_96541_.m_91152_(null);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
