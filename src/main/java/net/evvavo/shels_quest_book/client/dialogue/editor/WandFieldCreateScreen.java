/*
 * Dialog that adds one named parameter. The user types a name and cycles a button through text,
 * number, switch, object and list; apply hands the name and a matching empty value to the
 * callback, then closes the dialog.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

class WandFieldCreateScreen extends WandScreen {
    private final BiConsumer<String, JsonElement> apply; private final List<String> types = List.of("文本", "数字", "开关", "参数对象", "参数列表");
    /**
     * type indexes types, and the button advances it modulo the list size, so from list (4) it
     * wraps to text (0).
     */
    private String name = "", error = ""; private int type;
    WandFieldCreateScreen(WandScreen parent, BiConsumer<String, JsonElement> apply) { super(parent, Component.m_237113_("新增参数")); this.apply = apply; }
    @Override protected int panelWidth() { return 340; }
    @Override protected int panelHeight() { return 194; }
    @Override protected void build() {
        input(left + 94, top + 42, right - left - 106, name, "", value -> name = value);
        button(Component.m_237113_(types.get(type)), left + 94, top + 74, right - left - 106, () -> { type = (type + 1) % types.size(); m_232761_(); });
        footerBackButton();
        primaryButton("apply", footerActionEnd() - 84, bottom - 29, 84, () -> {
            try {
                // Surrounding whitespace is stripped and an empty name is rejected. The value is
                // 0, true, {} or [] for indices 1 to 4, and "" otherwise.
                String key = name.strip(); if (key.isEmpty()) throw new IllegalArgumentException("参数名称不能为空");
                JsonElement value = switch (type) { case 1 -> new JsonPrimitive(0); case 2 -> new JsonPrimitive(true); case 3 -> new JsonObject(); case 4 -> new JsonArray(); default -> new JsonPrimitive(""); };
                apply.accept(key, value); m_7379_();
            } catch (RuntimeException exception) { error = exception.getMessage() == null ? "参数无效" : exception.getMessage(); }
        });
    }
    @Override protected void content(GuiGraphics g) {
        g.m_280056_(f_96547_, "参数名称", left + 12, top + 48, MUTED, false);
        g.m_280056_(f_96547_, "参数类型", left + 12, top + 80, MUTED, false);
        // Shows a hint that field names must match the registered type definition, until an error
        // message replaces it.
        g.m_280614_(f_96547_, shorten(Component.m_237113_(error.isBlank() ? "字段名称须与注册类型定义一致。" : error), right - left - 24), left + 12, bottom - 61, GOLD, false);
    }
}
