/*
 * A scrollable list widget of rows, each with a title, a detail line and optional right-hand
 * buttons for move up, move down, configure and delete. Callers push rows with rows(list, scroll).
 * Each render re-lays out the ScrollPanel from the current bounds and copies its value back into
 * the scroll field. Clicks, wheel, keys and hoverText all turn the pointer into a row index and a
 * control slot using the same rowHeight and controlsX arithmetic. Keeping that shared geometry
 * consistent is what makes painted buttons and hit areas line up.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.EditorSounds;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.PointerCapture;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import org.lwjgl.glfw.GLFW;

class WandList extends AbstractWidget implements PointerCapture {

    record Row(Component title, Component detail, boolean selected, Runnable click, Component tooltip,
               Runnable remove, Runnable up, Runnable down,
               Runnable configure) {
        Row(Component title, Component detail, boolean selected, Runnable click, Component tooltip, Runnable remove,
            Runnable up, Runnable down) {
            // With no explicit configure action, configure falls back to click, so a row with
            // remove set also gets a settings button that behaves like clicking the row body.
            this(title, detail, selected, click, tooltip, remove, up, down, click);
        }

        Row(Component title, Component detail, boolean selected, Runnable click, Component tooltip, Runnable remove) {
            this(title, detail, selected, click, tooltip, remove, null, null);
        }

        Row(Component title, Component detail, boolean selected, Runnable click) {
            // This shortest form has an empty tooltip and no remove, so the row shows no buttons.
            this(title, detail, selected, click, Component.m_237119_(), null);
        }

        boolean ordered() {
            // Both arrow slots are reserved when either arrow exists; the missing one is drawn
            // disabled and its click runs nothing.
            return up != null || down != null;
        }

        boolean configurable() {
            // Configure only counts when remove is also present, so the configure fallback never
            // adds a button to a row that cannot be deleted.
            return remove != null && configure != null;
        }

        int controls() {
            // Gives the number of 22-pixel button slots, for example up, down, configure and
            // delete give 2 + 1 + 1 = 4 slots, or 88 pixels.
            return (remove == null ? 0 : 1) + (configurable() ? 1 : 0) + (ordered() ? 2 : 0);
        }
    }

    private static final int ROW_HEIGHT = 29;
    private List<Row> rows = List.of();
    private double scroll;
    private final ScrollPanel panel = new ScrollPanel(false);
    private boolean framed;
    private Component emptyText = WandScreen.label("no_results");
    /**
     * Can point past the end after rows are replaced; the key handler clamps it before use.
     */
    private int focusedRow;
    private final int rowHeight;
    private final boolean compact;
    private final float textScale;

    WandList(int x, int y, int width, int height, Component title) {
        this(x, y, width, height, title, false);
    }

    WandList(int x, int y, int width, int height, Component title, boolean compact) {
        this(x, y, width, height, title, compact, 1F);
    }

    WandList(int x, int y, int width, int height, Component title, boolean compact, float textScale) {
        super(x, y, width, height, title);
        this.compact = compact;
        this.textScale = textScale;
        // For example, compact at scale 1.5 gives ceil(23 × 1.5) = 35, and normal rows at scale 1
        // stay 29.
        rowHeight = (int) Math.ceil((compact ? 23 : ROW_HEIGHT) * textScale);
    }

    double scroll() {
        return scroll;
    }

    WandList framed() {
        framed = true;
        return this;
    }

    void emptyText(Component text) {
        emptyText = text;
    }

    void rows(List<Row> rows, double scroll) {
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list do not
        // change what is drawn.
        this.rows = List.copyOf(rows);
        layoutPanel();
        // The layout runs first so the panel has the new content height (rows × rowHeight) before
        // the requested scroll is applied. The value the panel returns becomes the stored scroll.
        this.scroll = panel.reset(scroll);
    }

    private void layoutPanel() {
        panel.layout(new UiRect(m_252754_(), m_252907_(), f_93618_, f_93619_), (double) rows.size() * rowHeight);
        // The scrollbar takes the rightmost 7 pixels, which row fills and every hit test leave
        // out.
        panel.scrollbar().layout(new UiRect(m_252754_() + f_93618_ - 7, m_252907_(), 7, f_93619_), new UiRect(m_252754_() + f_93618_ - 7, m_252907_(), 7, f_93619_), 18);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        var font = Minecraft.m_91087_().f_91062_;
        if (framed) {
            WandScreen.box(graphics, m_252754_() - 1, m_252907_() - 1, f_93618_ + 2, f_93619_ + 2);
        } else {
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, WandScreen.AREA_BODY);
        }
        // The layout is redone every frame so a moved or resized widget still scrolls correctly.
        layoutPanel();
        scroll = panel.value();
        try (var content = panel.content(graphics, 0)) {
            for (int i = 0; i < rows.size(); i++) {
                int y = m_252907_() + i * rowHeight - (int) scroll;
                // Rows wholly outside the viewport are skipped. With rowHeight 29 and scroll 40,
                // row 0 ends 11 pixels above the top and is skipped, while row 1 starts at top −
                // 11 and is drawn partly.
                if (y + rowHeight < m_252907_() || y >= m_252907_() + f_93619_) continue;
                var row = rows.get(i);
                boolean hover = m_5953_(mouseX, mouseY) && mouseX < m_252754_() + f_93618_ - 7 && mouseY >= y && mouseY < y + rowHeight;
                // A selected row, or the focused row while the widget has focus, outranks hover;
                // other rows alternate stripes by index parity.
                int fill = !row.selected() && (!m_93696_() || i != focusedRow)
                        ? hover ? WandScreen.ROW_HOVER : i % 2 == 0 ? WandScreen.ROW_BODY : WandScreen.ROW_ALTERNATE
                        : WandScreen.ROW_SELECTED;
                graphics.m_280509_(m_252754_(), y, m_252754_() + f_93618_ - 7, y + rowHeight, fill);
                graphics.m_280509_(m_252754_(), y + rowHeight - 1, m_252754_() + f_93618_ - 7, y + rowHeight, WandScreen.ROW_BORDER);
                if (row.selected()) {
                    graphics.m_280509_(m_252754_(), y, m_252754_() + 2, y + rowHeight - 1, 0xFFE7C98B);
                }
                // This reserves 18 pixels of margin plus 22 per button, for example width 200 with
                // 4 buttons leaves 94 pixels for text.
                int textWidth = Math.max(0, f_93618_ - 18 - row.controls() * 22);
                if (compact) {
                    // In compact mode title and detail share one line. The title takes its scaled
                    // width but at most half the text area, and the detail starts 10 pixels after
                    // it.
                    int titleWidth = row.detail().getString().isEmpty() ? textWidth
                            : Math.min(textWidth / 2, (int) Math.ceil(font.m_92852_(row.title()) * textScale));
                    drawText(graphics, row.title(), m_252754_() + 7, y + 7, titleWidth, 0xDFE4EC);
                    drawText(graphics, row.detail(), m_252754_() + titleWidth + 17, y + 7, Math.max(0, textWidth - titleWidth - 12), 0x9AA7BA);
                } else {
                    drawText(graphics, row.title(), m_252754_() + 7, y + 4, textWidth, 0xDFE4EC);
                    drawText(graphics, row.detail(), m_252754_() + 7, y + 4 + (int) Math.ceil(12 * textScale), textWidth, 0x9AA7BA);
                }
                // Buttons go left to right from controlsX: arrows, then settings, then delete,
                // each 20 wide with a 2-pixel gap, matching the slot order used by clicks.
                int controlX = controlsX(row);
                if (row.ordered()) {
                    control(graphics, GuiIcons.ARROW_UP, controlX, y, hover && mouseX >= controlX && mouseX < controlX + 20, row.up() != null);
                    control(graphics, GuiIcons.ARROW_DOWN, controlX + 22, y, hover && mouseX >= controlX + 22 && mouseX < controlX + 42, row.down() != null);
                    controlX += 44;
                }
                if (row.configurable()) {
                    control(graphics, GuiIcons.SETTINGS, controlX, y, hover && mouseX >= controlX && mouseX < controlX + 20, true);
                    controlX += 22;
                }
                if (row.remove() != null) {
                    control(graphics, GuiIcons.DELETE, controlX, y, hover && mouseX >= controlX && mouseX < controlX + 20, true);
                }
            }
            if (rows.isEmpty()) {
                drawText(graphics, emptyText, m_252754_() + 8, m_252907_() + 8, Math.max(0, f_93618_ - 20), 0x9AA7BA);
            }
        }
        panel.scrollbar().render(graphics, ScrollbarSkins.EDITOR, mouseX, mouseY, true);
    }

    private void drawText(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        var font = Minecraft.m_91087_().f_91062_;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(textScale, textScale, 1);
        // The pose is scaled, so the pixel width is divided by textScale before trimming the
        // string, for example 90 pixels at scale 1.5 allows 60 unscaled font units.
        graphics.m_280056_(font, font.m_92834_(text.getString(), Math.max(0, (int) (width / textScale))), 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private int controlsX(Row row) {
        // Right edge minus the 7-pixel scrollbar and a 2-pixel gap, then 22 pixels back per
        // button.
        return m_252754_() + f_93618_ - 9 - row.controls() * 22;
    }

    private void control(GuiGraphics graphics, GuiIcons icon, int x, int y, boolean hover, boolean enabled) {
        graphics.m_280509_(x, y + 2, x + 20, y + rowHeight - 2, !enabled ? 0xFF29313D : hover ? 0xFF9BAEC5 : 0xFF65758D);
        graphics.m_280509_(x + 1, y + 3, x + 19, y + rowHeight - 3,
                !enabled ? 0xFF202734 : icon == GuiIcons.DELETE ? (hover ? 0xFF795057 : 0xFF44333C) : (hover ? 0xFF566D89 : 0xFF344256));
        icon.draw(graphics, x + (20 - icon.width()) / 2, y + (rowHeight - icon.height()) / 2,
                !enabled ? 0xFF596474 : icon == GuiIcons.DELETE ? 0xFFF0B3AA : 0xFFDFE4EC);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks inside an active widget are handled.
        if (!f_93623_ || button != 0 || !m_5953_(mouseX, mouseY)) return false;
        if (panel.scrollbar().press(mouseX, mouseY, button)) {
            scroll = panel.value();
            return true;
        }
        // A click in the scrollbar strip that missed the thumb is consumed with no effect.
        if (mouseX >= m_252754_() + f_93618_ - 7) return true;
        // The row comes from the content-space y. For example, 50 pixels below the top with scroll
        // 40 and rowHeight 29 gives (50 + 40) / 29 = 3.
        int index = (int) ((mouseY - m_252907_() + scroll) / rowHeight);
        if (index < 0 || index >= rows.size()) return true;
        focusedRow = index;
        var row = rows.get(index);
        // Control slots run left to right: up, down, configure, delete.
        int slot = (int) ((mouseX - controlsX(row)) / 22);
        // The x check is needed because the cast truncates toward zero, so points up to 21 pixels
        // left of the buttons would also give slot 0. With up, down, configure and delete, slots
        // are 0 up, 1 down, 2 configure and 3 delete. With only configure and delete, slot 0 is
        // configure and slot 1 is delete.
        if (mouseX >= controlsX(row) && slot < row.controls()) {
            if (row.ordered() && slot < 2) run(slot == 0 ? row.up() : row.down());
            else if (slot == row.controls() - 1) run(row.remove());
            else run(row.configure());
        } else {
            run(row.click());
        }
        return true;
    }

    /**
     * A null action plays no sound, which is how disabled arrows stay silent.
     */
    private static void run(Runnable action) {
        if (action != null) {
            EditorSounds.click();
            action.run();
        }
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags only move the list while the thumb is held with the left button.
        if (panel.scrollbar().dragging() && button == 0) {
            panel.scrollbar().dragTo(mouseY);
            scroll = panel.value();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return button == 0 && panel.scrollbar().release();
    }

    @Override
    public boolean capturingPointer() {
        return panel.scrollbar().dragging();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!m_5953_(mouseX, mouseY)) return false;
        // One wheel notch moves one row height; it is negated so a positive delta scrolls toward
        // the top.
        panel.wheel(-delta * rowHeight);
        scroll = panel.value();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || rows.isEmpty()) return false;
        // Clamps a focus index left over from a longer row list.
        focusedRow = Math.max(0, Math.min(focusedRow, rows.size() - 1));
        if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
            focusedRow = Math.max(0, Math.min(rows.size() - 1, focusedRow + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
            // Scrolls just enough to show the focused row. With rowHeight 29, height 100, scroll 0
            // and focus 5, min(0, 145) = 0, then max(145 + 29 − 100, 0) = 74, so the row's bottom
            // meets the view's bottom.
            scroll = panel.reset(Math.max(focusedRow * rowHeight + rowHeight - f_93619_,
                    Math.min(scroll, focusedRow * rowHeight)));
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
            run(rows.get(focusedRow).click());
            return true;
        }
        // Delete is only consumed when the focused row has a remove action, so other handlers can
        // still see it.
        if (keyCode == GLFW.GLFW_KEY_DELETE && rows.get(focusedRow).remove() != null) {
            run(rows.get(focusedRow).remove());
            return true;
        }
        return false;
    }

    /**
     * Uses the same row and slot hit test as clicks, so tooltips name the button under the
     * pointer. It returns null off rows, in the scrollbar strip, or when the row tooltip is empty.
     */
    Component hoverText(int mouseX, int mouseY) {
        if (!m_5953_(mouseX, mouseY) || mouseX >= m_252754_() + f_93618_ - 7) return null;
        int index = (int) ((mouseY - m_252907_() + scroll) / rowHeight);
        if (index < 0 || index >= rows.size()) return null;
        var row = rows.get(index);
        int slot = (mouseX - controlsX(row)) / 22;
        if (mouseX >= controlsX(row) && slot < row.controls()) {
            if (row.ordered() && slot < 2) return WandScreen.label(slot == 0 ? "move_up" : "move_down");
            return WandScreen.label(slot == row.controls() - 1 ? "delete" : "configure");
        }
        return row.tooltip().getString().isEmpty() ? null : row.tooltip();
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // Only the widget title is narrated, not the row contents.
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
