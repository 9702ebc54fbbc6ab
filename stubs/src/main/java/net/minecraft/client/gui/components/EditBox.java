// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. While focused, visible and editable it takes typed characters and keys
 * (backspace, delete, left, right, home, end, with shift to select and ctrl+A to select all).
 * The value is limited to a maximum length and to what the filter accepts; the responder is told
 * of every change. A click places the cursor.
 */
public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;
    private static final int KEY_A = 65;
    private static final int MOD_SHIFT = 1;
    private static final int MOD_CONTROL = 2;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Advances the cursor's blink: nothing is drawn, so nothing changes. */
    public void m_94120_() {
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        changed();
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    public int m_94207_() {
        return cursorPos;
    }

    /** Moves the cursor, extending the selection while shift is held. */
    public void m_94196_(int position) {
        moveCursorTo(position, Screen.m_96638_());
    }

    /** Sets the other end of the selection. */
    public void m_94208_(int position) {
        highlightPos = Math.max(0, Math.min(value.length(), position));
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void m_94205_(int color) {
        this.textColorUneditable = color;
    }

    /** Width available to text: the widget's width less the border's padding. */
    public int m_94210_() {
        return bordered ? f_93618_ - 8 : f_93618_;
    }

    /** Screen x of the character at the index, in the shown part of the value. */
    public int m_94211_(int index) {
        if (index > value.length()) return m_252754_();
        int start = Math.min(displayPos, index);
        return textX() + font.m_92895_(value.substring(start, index));
    }

    private int textX() {
        return bordered ? m_252754_() + 4 : m_252754_();
    }

    private int textY() {
        return bordered ? m_252907_() + (f_93619_ - 8) / 2 : m_252907_();
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && editable;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private void moveCursorTo(int position, boolean select) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
        if (!select) highlightPos = cursorPos;
        scrollToCursor();
    }

    private void scrollToCursor() {
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (displayPos < cursorPos && font.m_92895_(value.substring(displayPos, cursorPos)) > m_94210_()) {
            displayPos++;
        }
    }

    /** Puts the text in place of the selection, as far as the length limit and the filter allow. */
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String inserted = allowedText(text);
        if (inserted.length() > room) inserted = inserted.substring(0, Math.max(0, room));
        String next = value.substring(0, start) + inserted + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start + inserted.length(), false);
        changed();
    }

    private static boolean allowedChar(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private static String allowedText(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) if (allowedChar(c)) builder.append(c);
        return builder.toString();
    }

    private void deleteChars(int count) {
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(cursorPos, target);
        int end = Math.max(cursorPos, target);
        if (start == end) return;
        String next = value.substring(0, start) + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        changed();
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || !allowedChar(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & MOD_SHIFT) != 0;
        switch (keyCode) {
            case KEY_BACKSPACE -> deleteChars(-1);
            case KEY_DELETE -> deleteChars(1);
            case KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case KEY_HOME -> moveCursorTo(0, shift);
            case KEY_END -> moveCursorTo(value.length(), shift);
            case KEY_A -> {
                if ((modifiers & MOD_CONTROL) == 0) return false;
                moveCursorTo(value.length(), false);
                highlightPos = 0;
            }
            // Ctrl with C, X or V falls here and reports unhandled, unlike the real field's copy,
            // cut and paste. Ctrl with the arrows or backspace works one character at a time,
            // unlike the real field's steps by word.
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Puts the cursor at the character under the pointer. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - textX();
        String shown = font.m_92834_(value.substring(Math.min(displayPos, value.length())), m_94210_());
        moveCursorTo(font.m_92834_(shown, Math.max(0, offset)).length() + displayPos, false);
    }

    /**
     * Draws the shown part of the value (or the hint while empty and unfocused) through the
     * five-argument string calls, which draw with a shadow.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        int color = editable ? textColor : textColorUneditable;
        String shown = font.m_92834_(value.substring(Math.min(displayPos, value.length())), m_94210_());
        // No border, background, cursor or selection highlight is drawn here, only the text and
        // hint, unlike the real field.
        if (!shown.isEmpty()) graphics.m_280488_(font, shown, textX(), textY(), color);
        if (hint != null && value.isEmpty() && !m_93696_()) graphics.m_280430_(font, hint, textX(), textY(), color);
    }
}
