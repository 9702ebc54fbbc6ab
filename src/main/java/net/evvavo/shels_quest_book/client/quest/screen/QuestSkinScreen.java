/*
 * Shows a settings screen for choosing the quest skin: a scrollable list with a default row on
 * top, a live preview pane switchable between three pages, and Apply and Back buttons. Every
 * coordinate is laid out on a fixed 536 by 332 canvas, which the viewport scales and centres; all
 * mouse input is mapped into canvas space before it is hit-tested. The list selection is separate
 * from the skin saved in ClientConfig, and the Apply button is enabled only while the two differ.
 * The per-tick handler reloads the skin id list and, when it has changed, re-lays out the list,
 * keeps the selection valid and refreshes the preview.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaScreen;
import net.evvavo.shels_quest_book.client.quest.layout.QuestBookLayout;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.layout.UiViewport;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import net.evvavo.shels_quest_book.config.client.ClientConfig;

class QuestSkinScreen extends QuestBookScreen {
    private static final int WIDTH = 536, HEIGHT = 332, ROW_HEIGHT = 32, PREVIEW_X = 146, PREVIEW_Y = 60;
    private static final float PREVIEW_SCALE = 0.68f;
    private static final UiRect LIST = new UiRect(12, 49, 113, 240);
    private static final UiRect TRACK = new UiRect(128, 49, 4, 240);
    /**
     * Preview panel bounds on the canvas, which the clip region uses when drawing the preview.
     */
    private static final UiRect PREVIEW = new UiRect(141, 46, 383, 246);
    // The visible preview area expressed in the translated and scaled preview coordinates.
    private static final UiRect PREVIEW_CANVAS = new UiRect(
            (PREVIEW.x() - PREVIEW_X) / PREVIEW_SCALE,
            (PREVIEW.y() - PREVIEW_Y) / PREVIEW_SCALE,
            PREVIEW.width() / PREVIEW_SCALE,
            PREVIEW.height() / PREVIEW_SCALE);
    private final QuestSettingsScreen parent;
    private final QuestScreen preview = new QuestScreen(QuestSkinPreview.entries(), true);
    private final EncyclopediaScreen encyclopedia = EncyclopediaScreen.skinPreview();
    private final ScrollPanel skins = new ScrollPanel();
    private List<ResourceLocation> entries = List.of();
    /**
     * Null means the default skin, which sits at row 0; rows 1 to n map to entries index 0 to n-1.
     */
    private ResourceLocation selection;
    private UiViewport viewport;
    private StyledButton apply;
    /**
     * Seeds the selection from the saved skin only the first time m_7856_ runs, so a later re-run
     * keeps what the user picked.
     */
    private boolean initialized;

    QuestSkinScreen(QuestSettingsScreen parent) {
        super(Component.m_237115_("skin.shels_quest_book.quest"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The viewport scale comes from the layout, and the offsets centre the scaled canvas in
        // the window.
        QuestBookLayout layout = QuestBookLayout.of(f_96543_, f_96544_, f_96541_.m_91268_().m_85449_());
        viewport = new UiViewport(layout.scale(), (f_96543_ - WIDTH * layout.scale()) / 2,
                (f_96544_ - HEIGHT * layout.scale()) / 2);
        // Ends any scrollbar drag left over from before the widgets are rebuilt.
        skins.scrollbar().release();
        entries = UiSkins.ids(UiSkins.Kind.QUEST);
        if (!initialized) {
            selection = applied();
            initialized = true;
        }
        apply = option(Component.m_237115_("skin.shels_quest_book.apply"), 437, this::applySkin);
        option(Component.m_237115_("gui.back"), 343, this::m_7379_);
        tab(Page.QUEST, "quest_book", 141);
        tab(Page.ENCYCLOPEDIA, "encyclopedia", 239);
        tab(Page.HUD, "hud", 337);
        // The list must be laid out before revealSelection, which reads the list height and the
        // current scroll value.
        layoutList();
        revealSelection();
        refreshPreview();
    }

    /**
     * Re-initialises both preview screens while the selected skin is active in
     * UiSkins.previewQuest, so they pick up its look.
     */
    private void refreshPreview() {
        UiSkins.previewQuest(selection, () -> {
            preview.initPreview(f_96541_);
            encyclopedia.initPreview(f_96541_);
        });
    }

    private void layoutList() {
        // One extra row for the default skin at index 0.
        skins.layout(LIST, ROW_HEIGHT * (entries.size() + 1));
        skins.scrollbar().layout(TRACK, new UiRect(125, LIST.y(), 11, LIST.height()), 18);
        // When the selected skin has disappeared from the list, the selection falls back to the
        // saved skin or to the default row.
        if (selection != null && !entries.contains(selection)) selection = applied();
        apply.f_93623_ = !Objects.equals(selection, applied());
    }

    private ResourceLocation applied() {
        // Yields null, meaning the default row, when no id comes back from the stored string or
        // the id is not among the listed skins.
        ResourceLocation id = ResourceLocation.m_135820_(ClientConfig.QUEST_SKIN.get());
        return id != null && entries.contains(id) ? id : null;
    }

    private ResourceLocation skinAt(int index) {
        return index == 0 ? null : entries.get(index - 1);
    }

    private void revealSelection() {
        int row = selection == null ? 0 : entries.indexOf(selection) + 1;
        // Worked example: the selection at row 9 gives y = 288; with the scroll at 0, 288 + 32 >
        // 240, so the list scrolls to 80 and the row's bottom lines up with the list bottom.
        double y = row * ROW_HEIGHT, current = skins.value();
        if (y < current) skins.reset(y);
        else if (y + ROW_HEIGHT > current + LIST.height()) skins.reset(y + ROW_HEIGHT - LIST.height());
    }

    private void applySkin() {
        // An empty string is stored for the default row, which applied() later resolves back to
        // null.
        ClientConfig.QUEST_SKIN.set(selection == null ? "" : selection.toString());
        ClientConfig.SPEC.save();
        apply.f_93623_ = false;
    }

    private StyledButton option(Component name, int x, Runnable action) {
        // Both buttons sit in the footer at y 301, and only x differs; the hover frame appears
        // only on an active button, and an inactive one uses the disabled text colour.
        return m_142416_(new StyledButton(x, 301, 86, 20, name, ignored -> action.run(),
                (g, b) -> {
                    (b.m_198029_() && b.f_93623_ ? QuestBookMaterials.BUTTON_HOVER
                            : QuestBookMaterials.BUTTON).frame(g, x, 301, 86, 20);
                    QuestBookColors colors = QuestBookColors.current();
                    return b.f_93623_ ? colors.text() : colors.disabled();
                }).fitText());
    }

    private void tab(Page target, String key, int x) {
        // A tab sets the page that drawPreview reads; the current tab keeps the hover frame and
        // also gets a divider inset 12 px on each side.
        m_142416_(new StyledButton(x, 8, 92, 18,
                Component.m_237115_("skin.shels_quest_book.preview." + key),
                ignored -> page = target,
                (g, button) -> {
                    boolean selected = page == target;
                    (selected || button.m_198029_() ? QuestBookMaterials.BUTTON_HOVER
                            : QuestBookMaterials.BUTTON).frame(g, x, button.m_252907_(), button.m_5711_(),
                            button.m_93694_());
                    if (selected) QuestBookMaterials.DIVIDER.draw(g, x + 12, button.m_252907_() + 17,
                            button.m_5711_() - 24, 1);
                    return QuestBookColors.current().text();
                }).fitText());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        PlayerUiMaterials.COMMON_SCREEN_DIMMER.draw(g, 0, 0, f_96543_, f_96544_);
        // The mouse is converted to canvas space once, so the hovered row, the list and the
        // widgets all test against the same point.
        double mx = viewport.localX(mouseX), my = viewport.localY(mouseY);
        skins.update(System.nanoTime());
        int hovered = rowAt(mx, my);
        QuestBookColors colors = QuestBookColors.current();
        viewport.push(g);
        try {
            QuestBookMaterials.SHADOW.draw(g, 3, 5, WIDTH, HEIGHT);
            PlayerUiMaterials.QUEST_FILTER_SURFACE.frame(g, 0, 0, WIDTH, HEIGHT);
            g.m_280614_(f_96547_, f_96539_, 12, 15, colors.text(), false);
            text(g, UiSkins.name(UiSkins.Kind.QUEST, selection), (int) PREVIEW.x(), 33, (int) PREVIEW.width(),
                    colors.muted());
            QuestBookMaterials.DIVIDER.draw(g, 12, 29, 512, 1);
            QuestBookMaterials.DIVIDER.draw(g, 12, 294, 512, 1);
            drawList(g, mx, my, hovered, colors.text());
            try (ClipRegion clip = ClipRegion.open(g, PREVIEW)) {
                UiSkins.previewQuest(selection, () -> drawPreview(g));
            }
            // The superclass gets canvas coordinates, because the buttons were placed in canvas
            // space.
            super.m_88315_(g, (int) mx, (int) my, partialTick);
        } finally {
            // The pop runs in finally so that an exception thrown while drawing cannot leave the
            // viewport transform on the stack.
            viewport.pop(g);
        }
        // The tooltip is drawn after the pop, with the raw mouse position; the default row (index
        // 0) has no tooltip.
        ResourceLocation id = hovered > 0 ? skinAt(hovered) : null;
        renderBookTooltip(g, mouseX, mouseY, viewport.scale(), id == null ? List.of()
                : List.of(UiSkins.name(UiSkins.Kind.QUEST, id), Component.m_237113_(id.toString())));
    }

    private void drawPreview(GuiGraphics g) {
        g.m_280168_().m_85836_();
        try {
            // The HUD preview is drawn unscaled from the panel corner; the return still passes
            // through finally, which restores the pose.
            if (page == Page.HUD) {
                g.m_280168_().m_85837_(PREVIEW.x(), PREVIEW.y(), 0);
                QuestSkinPreview.renderHud(g, f_96547_);
                return;
            }
            g.m_280168_().m_252880_(PREVIEW_X, PREVIEW_Y, 0);
            g.m_280168_().m_85841_(PREVIEW_SCALE, PREVIEW_SCALE, 1);
            // Device pixels per preview unit: the viewport scale times 0.68 times the window scale
            // factor from m_85449_, so the previews can size their detail to match.
            double pixels = viewport.scale() * PREVIEW_SCALE * f_96541_.m_91268_().m_85449_();
            if (page == Page.ENCYCLOPEDIA) encyclopedia.renderPreview(g, pixels);
            else preview.renderPreview(g, PREVIEW_CANVAS, pixels);
        } finally {
            // Called before the pose stack is popped.
            g.m_280262_();
            g.m_280168_().m_85849_();
        }
    }

    private void selectSkin(ResourceLocation next) {
        // The preview is rebuilt only when the selection really changes, but the Apply button
        // state is always recomputed.
        if (!Objects.equals(selection, next)) {
            selection = next;
            refreshPreview();
        }
        apply.f_93623_ = !Objects.equals(selection, applied());
    }

    private void drawList(GuiGraphics g, double mx, double my, int hovered, int textColor) {
        ResourceLocation active = applied();
        try (ScrollPanel.Content content = skins.content(g)) {
            // The loop runs up to and including entries.size(), because row 0 is the default skin
            // and rows shift by one.
            for (int index = 0; index <= entries.size(); index++) {
                int y = (int) LIST.y() + index * ROW_HEIGHT;
                if (!skins.visible(y, ROW_HEIGHT)) continue;
                ResourceLocation skin = skinAt(index);
                boolean selected = Objects.equals(selection, skin), applied = Objects.equals(active, skin);
                (selected ? QuestBookMaterials.ROW_SELECTED : hovered == index ? QuestBookMaterials.ROW_HOVER : QuestBookMaterials.ROW)
                        .frame(g, 12, y, 113, ROW_HEIGHT - 4);
                // The swatch is drawn while this row's skin is active, so each row shows its own
                // background.
                UiSkins.previewQuest(skin, () -> QuestBookMaterials.BACKGROUND.drawCanvasPanel(g, 17, y + 5, 26, 17));
                Component name = UiSkins.name(UiSkins.Kind.QUEST, skin);
                // Leave room for the check mark on the applied skin.
                int width = applied ? 59 : 73;
                List<FormattedCharSequence> lines = f_96547_.m_92923_(name, width);
                if (lines.size() <= 2) {
                    // Two lines start at y+4 and y+15, and a single line is centred at y+10; names
                    // that wrap to three or more lines fall back to one truncated line.
                    int lineY = y + (lines.size() == 2 ? 4 : 10);
                    for (FormattedCharSequence line : lines) {
                        g.m_280649_(f_96547_, line, 48, lineY, textColor, false);
                        lineY += 11;
                    }
                } else text(g, name, 48, y + 10, width, textColor);
                if (applied) GuiIcons.CHECKBOX_CHECKED.draw(g, 108, y + 7);
            }
        }
        // The scrollbar is drawn only when the content is taller than the list.
        if (skins.motion().maximum() > 0) {
            skins.scrollbar().render(g, ScrollbarSkins.paper(viewport.scale() * f_96541_.m_91268_().m_85449_()),
                    mx, my, false);
        }
    }

    private void text(GuiGraphics g, Component component, int x, int y, int width, int color) {
        String name = component.getString();
        if (f_96547_.m_92895_(name) > width) {
            // The ellipsis width is subtracted first, so the cut text plus the ellipsis still fits
            // within width.
            name = f_96547_.m_92834_(name, width - f_96547_.m_92895_("\u2026")) + "\u2026";
        }
        g.m_280056_(f_96547_, name, x, y, color, false);
    }

    private int rowAt(double x, double y) {
        // No row is reported while the scrollbar is being dragged, which keeps hover highlights
        // and tooltips off during a drag.
        if (!LIST.contains(x, y) || skins.scrollbar().dragging()) return -1;
        double offset = skins.contentY(y) - LIST.y();
        int row = (int) Math.floor(offset / ROW_HEIGHT);
        // The gap between rows does not count as a hit.
        return row < 0 || row > entries.size() || offset - row * ROW_HEIGHT >= ROW_HEIGHT - 4 ? -1 : row;
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        double mx = viewport.localX(x), my = viewport.localY(y);
        // The scrollbar gets the first chance at a press, so its handle overlapping the list edge
        // wins.
        if (button == 0 && skins.scrollbar().press(mx, my, button)) return true;
        if (button == 0 && LIST.contains(mx, my)) {
            int row = rowAt(mx, my);
            if (row >= 0) {
                // Clearing focus lets the arrow-key handler in m_7933_ act, since it runs only
                // when m_7222_() is null.
                m_7522_(null);
                selectSkin(skinAt(row));
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1));
            }
            // A click in the list is consumed even when it lands in a gap between rows.
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (button == 0 && skins.scrollbar().dragging()) {
            skins.scrollbar().dragTo(viewport.localY(y));
            return true;
        }
        return super.m_7979_(viewport.localX(x), viewport.localY(y), button, viewport.localDelta(dx),
                viewport.localDelta(dy));
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // A release of button 0 that ends a scrollbar drag stops there; other releases pass on in
        // canvas coordinates.
        return button == 0 && skins.scrollbar().release()
                || super.m_6348_(viewport.localX(x), viewport.localY(y), button);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (!LIST.contains(viewport.localX(x), viewport.localY(y))
                && !TRACK.contains(viewport.localX(x), viewport.localY(y))) return false;
        // One wheel notch scrolls by exactly one row height; the sign is flipped so a positive
        // delta moves the list up.
        skins.wheel(-delta * ROW_HEIGHT);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Up and down arrows move the selection when nothing is focused.
        if (m_7222_() == null && (key == 265 || key == 264)) {
            int row = selection == null ? 0 : entries.indexOf(selection) + 1;
            // Clamped to 0..entries.size(), so the first key moves up from the default row and the
            // second moves down from the last skin, and both stop at the ends.
            int next = Math.max(0, Math.min(entries.size(), row + (key == 265 ? -1 : 1)));
            selectSkin(skinAt(next));
            revealSelection();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_86600_() {
        // The screen closes when there is no player or when m_6084_ reports false.
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()) {
            f_96541_.m_91152_(null);
            return;
        }
        List<ResourceLocation> available = UiSkins.ids(UiSkins.Kind.QUEST);
        // The list is rebuilt only when the ids differ, so an unchanged list keeps its scroll
        // position and its preview.
        if (!entries.equals(available)) {
            entries = available;
            layoutList();
            revealSelection();
            refreshPreview();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // The Back button also calls this, so both paths return to the settings screen that opened
        // this one.
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7861_() {
        // Releases the scrollbar so a drag cannot carry over past this call.
        skins.scrollbar().release();
    }

    private enum Page {QUEST, ENCYCLOPEDIA, HUD}

    /**
     * Starts on the quest page; only the tab buttons change it.
     */
    private Page page = Page.QUEST;
}
