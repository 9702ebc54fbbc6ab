// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A text area. While focused it takes typed characters and keys (enter for a new line,
 * backspace, delete, left, right, up, down, home, end), up to the character limit, and tells the
 * value listener of every change. The value is drawn a line at a time (split at line breaks and to
 * the inner width) inside a scissor region over the box, scrolled by the wheel; the placeholder is
 * shown while empty and unfocused.
 */
public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;
    private static final int KEY_ENTER = 257;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_DOWN = 264;
    private static final int KEY_UP = 265;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;
    private static final int KEY_KP_ENTER = 335;

    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = value -> {
    };
    private int cursor;
    private double scrollAmount;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void m_239313_(int limit) {
        characterLimit = limit;
        if (value.length() > limit) setText(value.substring(0, limit));
    }

    public void m_240159_(String text) {
        setText(text.length() > characterLimit ? text.substring(0, characterLimit) : text);
        cursor = value.length();
    }

    public void m_239273_(Consumer<String> listener) {
        valueListener = listener;
    }

    /** Advances the cursor's blink: nothing is drawn, so nothing changes. */
    public void m_239213_() {
    }

    private void setText(String text) {
        value = text;
        cursor = Math.min(cursor, value.length());
        valueListener.accept(value);
    }

    private void insert(String text) {
        int room = characterLimit - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
        setText(next);
    }

    /** A line as shown: where it starts in the value and its text. */
    private record Line(int start, String text) {
    }

    private List<Line> lines() {
        List<Line> lines = new ArrayList<>();
        int width = Math.max(1, f_93618_ - PADDING * 2);
        int start = 0;
        for (String part : value.split("\n", -1)) {
            int offset = 0;
            do {
                String shown = font.m_92834_(part.substring(offset), width);
                if (shown.isEmpty() && offset < part.length()) shown = part.substring(offset, offset + 1);
                lines.add(new Line(start + offset, shown));
                offset += shown.length();
            } while (offset < part.length());
            start += part.length() + 1;
        }
        return lines;
    }

    private int lineOfCursor(List<Line> lines) {
        int found = 0;
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).start() <= cursor) found = i;
        return found;
    }

    private void moveVertically(int direction) {
        List<Line> lines = lines();
        int line = lineOfCursor(lines);
        int target = line + direction;
        if (target < 0 || target >= lines.size()) return;
        int column = cursor - lines.get(line).start();
        Line next = lines.get(target);
        cursor = next.start() + Math.min(column, next.text().length());
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!f_93624_ || !m_93696_() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        insert(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93624_ || !m_93696_()) return false;
        switch (keyCode) {
            case KEY_ENTER, KEY_KP_ENTER -> insert("\n");
            case KEY_BACKSPACE -> {
                if (cursor > 0) {
                    cursor--;
                    setText(value.substring(0, cursor) + value.substring(cursor + 1));
                }
            }
            case KEY_DELETE -> {
                if (cursor < value.length()) setText(value.substring(0, cursor) + value.substring(cursor + 1));
            }
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case KEY_UP -> moveVertically(-1);
            case KEY_DOWN -> moveVertically(1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            // There is no selection, select-all, copy, cut or paste here, unlike the real box, so
            // such keys fall here and report unhandled.
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!f_93624_ || !m_5953_(mouseX, mouseY)) return false;
        int contentHeight = lines().size() * font.f_92710_ + PADDING * 2;
        double maxScroll = Math.max(0, contentHeight - f_93619_);
        scrollAmount = Math.max(0, Math.min(maxScroll, scrollAmount - delta * font.f_92710_));
        return true;
    }

    /** Puts the cursor at the character under the pointer. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        List<Line> lines = lines();
        int row = (int) Math.floor((mouseY - m_252907_() - PADDING + scrollAmount) / font.f_92710_);
        Line line = lines.get(Math.max(0, Math.min(lines.size() - 1, row)));
        int offset = (int) Math.floor(mouseX) - m_252754_() - PADDING;
        cursor = line.start() + font.m_92834_(line.text(), Math.max(0, offset)).length();
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        int left = m_252754_();
        int top = m_252907_();
        // No border, background, scrollbar or cursor is drawn here, only the clipped text or
        // placeholder, unlike the real box.
        graphics.m_280588_(left + 1, top + 1, left + f_93618_ - 1, top + f_93619_ - 1);
        if (value.isEmpty() && !m_93696_()) {
            graphics.m_280554_(font, placeholder, left + PADDING, top + PADDING, f_93618_ - PADDING * 2, 0xCCE0E0E0);
        } else {
            int y = top + PADDING - (int) scrollAmount;
            for (Line line : lines()) {
                graphics.m_280488_(font, line.text(), left + PADDING, y, 0xFFE0E0E0);
                y += font.f_92710_;
            }
        }
        graphics.m_280618_();
    }
}
