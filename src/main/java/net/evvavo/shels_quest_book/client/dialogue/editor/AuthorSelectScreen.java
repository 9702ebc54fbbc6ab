/*
 * Screen listing a fixed set of entries with a search box that refilters the list on every change.
 * Choosing a row hands its id to the callback and closes the screen if it is still the current
 * one.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Searchable selection list; picking a row passes its id on and closes the screen. */
class AuthorSelectScreen extends AuthorEditorScreen {
    /**
     * Title, detail and id are all searched by the filter, but only the id is passed to the
     * callback.
     */
    record Entry(String id, Component name, Component detail) {
    }

    private final List<Entry> entries;
    private final Consumer<String> select;
    private WandList list;
    private String query = "";

    AuthorSelectScreen(WandScreen parent, String title, List<Entry> entries, Consumer<String> select) {
        super(parent, Component.m_237113_(title));
        // The list is copied once, and every refilter reads from this copy.
        this.entries = List.copyOf(entries);
        this.select = select;
    }

    @Override protected int panelWidth() {
        return 360;
    }

    @Override protected int panelHeight() {
        return 360;
    }

    @Override protected void build() {
        // The search box is created before the list, which is why rows guards against a missing
        // list.
        input(left + 12, top + 40, right - left - 24, query, "search", value -> {
            query = value;
            rows();
        });
        // Keeps 121 pixels below for the search row and footer.
        list = list(left + 12, top + 68, right - left - 24, bottom - top - 121, f_96539_, false).framed();
        rows();
        footerBackButton();
    }

    private void rows() {
        if (list == null) {
            return;
        }
        // Matching is a case-insensitive substring test on id, name and detail joined together, so
        // an empty query shows every entry. For example, "JUMP" matches id "minecraft:jump".
        list.rows(entries.stream()
                        .filter(e -> (e.id + e.name.getString() + e.detail.getString())
                                .toLowerCase(java.util.Locale.ROOT)
                                .contains(query.toLowerCase(java.util.Locale.ROOT)))
                        .map(e -> new WandList.Row(e.name, e.detail, false, () -> {
                            select.accept(e.id);
                            // The callback may already have opened another screen, so the screen
                            // closes itself only while it is still current.
                            if (f_96541_.f_91080_ == this) m_7379_();
                        }))
                        .toList(),
                0);
    }
}
