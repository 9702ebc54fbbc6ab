/*
 * Edits the caller's JsonArray of quest ids directly, without a copy. The add icon appends a quest
 * chosen in the picker, clicking a row replaces that entry, and deleting removes it. Each change
 * notifies the quest author when one is present, otherwise the dialogue author.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;

/** 编辑任务 ID 列表；条目通过任务选择器取值。 */
class AuthorIdListScreen extends AuthorEditorScreen {
    private final JsonArray values;
    private WandList entries;

    AuthorIdListScreen(WandScreen parent, String title, JsonArray values) {
        super(parent, Component.m_237113_(title));
        this.values = values;
    }

    @Override protected int panelWidth() { return 400; }
    @Override protected int panelHeight() { return 330; }

    @Override protected void build() {
        // build creates a new list each time, so the previous scroll offset is read first and
        // restored on the new list.
        double scroll = entries == null ? 0 : entries.scroll();
        icon("add_quest", GuiIcons.ADD, right - 36, top + 42, () -> f_96541_.m_91152_(
                WandPickerScreen.quests(this, next -> { values.add(next); changed(); })));
        this.entries = list(left + 13, top + 64, right - left - 26, bottom - top - 118, f_96539_, true);
        List<WandList.Row> rows = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            int index = i; String id = values.get(i).getAsString();
            rows.add(new WandList.Row(Component.m_237113_(id), Component.m_237119_(), false,
                    () -> f_96541_.m_91152_(WandPickerScreen.quests(this, next -> {
                        values.set(index, new JsonPrimitive(next)); changed(); })),
                    Component.m_237119_(), () -> { values.remove(index); changed(); m_232761_(); }));
        }
        entries.rows(rows, scroll); footerBackButton();
    }

    /**
     * Edits belong to the quest author when one exists, otherwise to the dialogue author.
     */
    private void changed() {
        if (questAuthor() == null) author().changed();
        else questAuthor().changed();
    }

    @Override protected void content(GuiGraphics g) {
        area(g, "任务列表", left + 12, top + 40, right - left - 24, bottom - top - 93);
    }
}
