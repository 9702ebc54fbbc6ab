/*
 * Edits the "arguments" array of a JSON object as a list of text parameters that can be added,
 * replaced, removed and reordered. When data has no "arguments" of its own, the inherited array is
 * shown. Every change works on a deep copy that is then stored in data, so the inherited array is
 * left untouched and the first edit gives data its own list. After a change the changed callback
 * runs, and selected and scroll are kept so the rebuilt list keeps its position.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;

/** Reorderable text-argument editor. */
class AuthorParameterEditor {
    private int selected; private double scroll; private WandList list;

    void build(WandScreen screen, JsonObject data, JsonArray inherited, int x, int y, int w, int h, Runnable changed) {
        var args = data.has("arguments") ? data.getAsJsonArray("arguments") : inherited;
        if (list != null) scroll = list.scroll();
        screen.icon("add_parameter", GuiIcons.ADD, x + w - 24, y + 2, () -> choose(screen, "", added -> {
            JsonArray updated = args.deepCopy(); updated.add(added); data.add("arguments", updated); changed.run(); screen.refresh();
        })).f_93623_ = args.size() < 32;
        list = screen.list(x + 1, y + 24, w - 2, h - 25, Component.m_237113_("文本参数"), true);
        List<WandList.Row> rows = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            int index = i; String value = args.get(i).getAsString();
            // Row i is labelled with the format specifier "%(i+1)$s", so the first argument reads
            // as %1$s. The first row gets no move-up action and the last row gets no move-down
            // action.
            rows.add(new WandList.Row(Component.m_237113_("%" + (i + 1) + "$s"), Component.m_237113_(value), selected == i,
                    () -> { selected = index; scroll = list.scroll(); choose(screen, value, replacement -> {
                        JsonArray updated = args.deepCopy();
                        updated.set(index, new JsonPrimitive(replacement)); data.add("arguments", updated); changed.run();
                    }); }, Component.m_237113_("%" + (i + 1) + "$s → " + value), () -> {
                        scroll = list.scroll();
                        JsonArray updated = args.deepCopy(); updated.remove(index); data.add("arguments", updated);
                        // After a delete, the selection moves to the previous row, or stays at 0
                        // when the first row is removed.
                        selected = Math.max(0, index - 1); changed.run(); screen.refresh();
                    }, i == 0 ? null : () -> { selected = index; move(screen, data, args, -1, changed); },
                    i == args.size() - 1 ? null : () -> { selected = index; move(screen, data, args, 1, changed); }));
        }
        list.emptyText(Component.m_237113_("暂无参数"));
        list.rows(rows, scroll);
    }

    private void move(WandScreen screen, JsonObject data, JsonArray args, int delta, Runnable changed) {
        int to = selected + delta;
        // A move swaps the selected element with its neighbour; with selected 2 and delta -1,
        // elements 2 and 1 trade places and selected becomes 1. An out-of-range position leaves
        // everything unchanged.
        if (selected < 0 || selected >= args.size() || to < 0 || to >= args.size()) return;
        JsonArray updated = args.deepCopy();
        JsonElement old = updated.get(selected);
        updated.set(selected, updated.get(to)); updated.set(to, old); scroll = list.scroll(); selected = to;
        data.add("arguments", updated); changed.run(); screen.refresh();
    }

    private void choose(WandScreen screen, String current, Consumer<String> select) {
        // The book comes from questAuthor() when it is present, otherwise from author().
        DialogueAuthorScreen book = screen.questAuthor() == null ? screen.author() : screen.questAuthor().book;
        List<AuthorSelectScreen.Entry> values = new ArrayList<>(book.parameters.stream().map(id -> new AuthorSelectScreen.Entry(id,
                Component.m_237113_(id), Component.m_237113_(id.equals(current) ? "当前参数" : ""))).toList());
        // "@custom" is a sentinel id that opens a free-text form instead of selecting a parameter.
        // The form is prefilled with current, or with "player.score.objective" when current is
        // blank.
        values.add(new AuthorSelectScreen.Entry("@custom", Component.m_237113_("自定义参数…"), Component.m_237113_("按注册定义填写参数标识")));
        Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(screen, "选择文本参数", values, id -> {
            if (!id.equals("@custom")) { select.accept(id); return; }
            Minecraft.m_91087_().m_91152_(new AuthorFormScreen(screen, "自定义文本参数", List.of(
                    new AuthorFormScreen.Field("参数标识", current.isBlank() ? "player.score.objective" : current)),
                    "例如 player.score.<计分板名称>。", v -> {
                        String value = v.get(0).strip();
                        // A blank identifier throws IllegalArgumentException with this message,
                        // and select is not called.
                        if (value.isBlank()) throw new IllegalArgumentException("参数标识不能为空");
                        select.accept(value);
                    }));
        }));
    }
}
