/*
 * Holds the quest book colour palette, with nested groups for bookmarks and the encyclopedia, and
 * a built-in DEFAULT. with lays a map of named overrides over an existing palette, and current
 * returns the palette supplied by UiSkins.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import java.util.Map;

import net.evvavo.shels_quest_book.client.render.UiSkins;

public record QuestBookColors(int text, int muted, int heading, int complete, int ready,
        int active, int progress, int progressComplete, int disabled, Bookmarks bookmarks, Encyclopedia encyclopedia) {
    /**
     * The top-level text colours have no alpha byte. The progress, bookmark and encyclopedia
     * colours are stored as opaque ARGB, while categoryEdge keeps a partial alpha of 0x40.
     */
    public static final QuestBookColors DEFAULT = new QuestBookColors(0x493321, 0x806446, 0xF7E8C8, 0x48683C,
            0x997126, 0x97562D, 0xFFA77B3C, 0xFF608A50, 0x937A61,
            new Bookmarks(0xFFF7E8C8, 0xFFF7E8C8, 0xFFF7E8C8, 0xFFA4F0AD, 0xFF719780, 0xFFFFF0CE),
            new Encyclopedia(0xFF856C4D, 0xFF38462F, 0x408D6D43, null));

    public record Bookmarks(int icon, int highlighted, int selected, int completedIcon, int completedFill,
            int currency) {
    }

    /**
     * title is boxed so that it can be null, as it is in DEFAULT.
     */
    public record Encyclopedia(int muted, int selected, int categoryEdge, Integer title) {
    }

    /**
     * Each missing key falls back to this palette's value, so overrides can be layered. The
     * progress entries, every bookmark entry, and the encyclopedia muted and selected entries are
     * forced opaque, so "book.progress" set to 0x336699 becomes 0xFF336699. The text colours,
     * category_edge and title keep whatever alpha the map gives them.
     */
    public QuestBookColors with(Map<String, Integer> c) {
        return new QuestBookColors(c.getOrDefault("book.text", text), c.getOrDefault("book.muted", muted),
                c.getOrDefault("book.heading", heading), c.getOrDefault("book.complete", complete),
                c.getOrDefault("book.ready", ready), c.getOrDefault("book.active", active),
                0xFF000000 | c.getOrDefault("book.progress", progress),
                0xFF000000 | c.getOrDefault("book.progress_complete", progressComplete),
                c.getOrDefault("book.disabled", disabled), new Bookmarks(0xFF000000 | c.getOrDefault("bookmark.icon",
                        bookmarks.icon), 0xFF000000 | c.getOrDefault("bookmark.highlighted", bookmarks.highlighted),
                        0xFF000000 | c.getOrDefault("bookmark.selected", bookmarks.selected),
                        0xFF000000 | c.getOrDefault("bookmark.completed_icon", bookmarks.completedIcon),
                        0xFF000000 | c.getOrDefault("bookmark.completed_fill", bookmarks.completedFill),
                        0xFF000000 | c.getOrDefault("bookmark.currency", bookmarks.currency)),
                new Encyclopedia(0xFF000000 | c.getOrDefault("encyclopedia.muted", encyclopedia.muted),
                        0xFF000000 | c.getOrDefault("encyclopedia.selected", encyclopedia.selected),
                        c.getOrDefault("encyclopedia.category_edge", encyclopedia.categoryEdge),
                        c.getOrDefault("encyclopedia.title", encyclopedia.title)));
    }

    public static QuestBookColors current() {
        return UiSkins.questBookColors();
    }
}
