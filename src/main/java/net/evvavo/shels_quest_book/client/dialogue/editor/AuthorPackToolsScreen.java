/*
 * Runs pack-wide checks, reference searches and renames for the pack named by book.pack, each sent
 * as a "pack_"-prefixed request through book.send. Responses arrive through receive, which stores
 * the JSON in result and rebuilds; build and rows then turn its "rows", "blockers", paging numbers
 * and "mode" into list rows, page buttons and rename buttons. A search term filters rows locally
 * at once, and after 300 ms without typing m_86600_ asks the server for page 0. A rename takes two
 * steps: "rename_preview" returns a ticket and possible blockers, and the confirm screen sends
 * "rename" with that ticket.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Pack-wide checks, reference search with a debounced filter, and renaming. */
class AuthorPackToolsScreen extends QuestEditorScreen {
    final DialogueAuthorScreen book;
    private JsonObject result = new JsonObject();
    private WandList results;
    private String query = "", filter = "all";
    /**
     * Debounce deadline in System.nanoTime units; 0 means no search is pending.
     */
    private long queryAfter;

    AuthorPackToolsScreen(WandScreen parent, DialogueAuthorScreen book) {
        super(parent, t("title"));
        this.book = book;
    }

    static Component t(String key, Object... args) {
        return Component.m_237110_("authoring.shels_quest_book.tools." + key, args);
    }

    @Override
    protected int panelWidth() {
        return 700;
    }

    @Override
    protected int panelHeight() {
        return 429;
    }

    @Override
    protected void build() {
        int colW = (right - left - 48) / 3;
        button(t("check"), left + 12, top + 43, colW, () -> send("check", selection()));
        button(t("references"), left + 24 + colW, top + 43, colW, () -> send("inventory", selection()));
        button(t("query"), left + 36 + colW * 2, top + 43, colW, this::queryForm);
        input(left + 12, top + 77, right - left - 150, query, "search", v -> {
            query = v;
            // 300_000_000 ns is 300 ms; each keystroke pushes the deadline back and refilters the
            // current rows locally.
            queryAfter = System.nanoTime() + 300_000_000L;
            rows();
        });
        button(t("filter." + filter), right - 126, top + 77, 114, () -> {
            var filters = List.of("all", "error", "warning", "info", "published", "draft");
            // Cycles to the next filter, wrapping "draft" back to "all"; an unknown filter gives
            // index -1 and lands on "all". The new filter reaches the server only through page(0),
            // which does nothing until result has rows.
            filter = filters.get((filters.indexOf(filter) + 1) % filters.size());
            page(0);
        });
        results = list(left + 12, top + 134, right - left - 24, bottom - top - 188, f_96539_, false).framed();
        rows();
        footerBackButton();
        // Pages are 0-based. On page 0 of 3 the back button is inactive and the forward button
        // active, and both are inactive while book.busy().
        int page = number("page"), pages = Math.max(1, number("pages"));
        button(Component.m_237113_("‹"), left + 12, footerButtonY(), 30, () -> page(page - 1)).f_93623_ = page > 0 && !book.busy();
        button(Component.m_237113_("›"), left + 48, footerButtonY(), 30, () -> page(page + 1)).f_93623_ = page + 1 < pages && !book.busy();
        if (s(result, "mode").equals("rename_preview")) {
            // Confirmation is enabled only when the preview's "blockers" array is missing or
            // empty.
            boolean safe = !result.has("blockers") || result.getAsJsonArray("blockers").isEmpty();
            button(t("rename_confirm"), footerActionEnd() - 128, footerButtonY(), 128, () -> f_96541_.m_91152_(
                    new AuthorRenameConfirmScreen(this, () -> {
                        JsonObject payload = selection();
                        payload.addProperty("ticket", s(result, "ticket"));
                        payload.addProperty("acknowledge", true);
                        send("rename", payload);
                    }))).f_93623_ = safe && !book.busy();
        }
        // The references view offers to rename the queried target itself, copying kind, target and
        // scope from the result.
        if (s(result, "mode").equals("references")) button(t("rename"), footerActionEnd() - 128, footerButtonY(), 128, () -> {
            JsonObject target = selection();
            for (String field : List.of("kind", "target", "scope")) target.addProperty(field, s(result, field));
            renameForm(target);
        });
    }

    private void page(int newPage) {
        // Nothing is requested before a result with rows exists or while the book is busy; the
        // request carries the current filter and query so the server pages the same view.
        if (!result.has("rows") || book.busy()) return;
        JsonObject payload = selection();
        payload.addProperty("page", newPage);
        payload.addProperty("filter", filter);
        payload.addProperty("query", query);
        send("results", payload);
    }

    private void rows() {
        if (results == null) return;
        List<WandList.Row> rows = new ArrayList<>();
        String needle = query.strip().toLowerCase(Locale.ROOT);
        // Blocker rows come first and are never filtered by the filter or the query.
        if (result.has("blockers")) for (JsonElement e : result.getAsJsonArray("blockers")) {
            rows.add(new WandList.Row(t("blocked"), Component.m_237113_(e.getAsString()), false,
                    () -> f_96541_.m_91152_(new AuthorNoticeScreen(this, t("blocked").getString(), e.getAsString())),
                    Component.m_237113_(e.getAsString()), null));
        }
        if (result.has("rows")) for (JsonElement e : result.getAsJsonArray("rows")) {
            JsonObject row = e.getAsJsonObject();
            String level = s(row, "severity");
            // The row's view is its "view" value if present, otherwise "draft" when "draft" is
            // true and "published" when it is not; the filter matches either the severity or this
            // view.
            String view = row.has("view") ? s(row, "view")
                    : row.has("draft") && row.get("draft").getAsBoolean() ? "draft" : "published";
            if (!filter.equals("all") && !filter.equals(level) && !filter.equals(view)) continue;
            String message = s(row, "message");
            String meta = s(row, "pack") + " · " + s(row, "id") + " · " + s(row, "path");
            // An empty needle is contained in every string, so a blank query keeps all rows.
            if (!(message + meta).toLowerCase(Locale.ROOT).contains(needle)) continue;
            Component title = level.isBlank() ? Component.m_237113_(message)
                    : t("severity." + level).m_6881_().m_130946_(" · " + message);
            if (row.has("ref_kind")) title = t("kind." + s(row, "ref_kind")).m_6881_()
                    .m_130946_(" · " + s(row, "target"));
            // Titles read view · severity · message, or view · kind · target for reference rows,
            // whose kind prefix replaces the severity one.
            title = t("filter." + view).m_6881_().m_130946_(" · ").m_7220_(title);
            rows.add(new WandList.Row(title, Component.m_237113_(meta), false,
                    () -> select(row), Component.m_237113_(meta + "\n" + s(row, "file") + "\n" + message), null));
        }
        results.emptyText(book.busy() ? t("working") : t(result.has("rows") ? "no_results" : "start"));
        results.rows(rows, 0);
    }

    private void select(JsonObject row) {
        // Rows from another pack only show their pack, file and path, because selection() always
        // targets book.pack.
        if (!s(row, "pack").equals(book.pack)) {
            f_96541_.m_91152_(new AuthorNoticeScreen(this, t("external").getString(),
                    s(row, "pack") + "\n" + s(row, "file") + "\n" + s(row, "path")));
            return;
        }
        // Reference rows offer a choice between listing the target's references and renaming it;
        // other rows ask the server to open the row's file at its path.
        if (row.has("ref_kind")) {
            var actions = List.of(
                    new AuthorSelectScreen.Entry("references", t("find_references"), Component.m_237113_(s(row, "target"))),
                    new AuthorSelectScreen.Entry("rename_preview", t("rename"), Component.m_237113_(s(row, "target"))));
            f_96541_.m_91152_(new AuthorSelectScreen(this, t("references").getString(), actions, action -> {
                var target = target(row);
                if (action.equals("references")) send(action, target); else renameForm(target);
            }));
            return;
        }
        JsonObject payload = selection();
        payload.addProperty("file", s(row, "file"));
        payload.addProperty("path", s(row, "path"));
        send("open", payload);
    }

    private JsonObject target(JsonObject row) {
        JsonObject payload = selection();
        payload.addProperty("kind", s(row, "ref_kind"));
        payload.addProperty("target", s(row, "target"));
        payload.addProperty("scope", s(row, "scope"));
        return payload;
    }

    private void queryForm() {
        var kinds = List.of("quest", "dialogue", "category", "shop", "shop_product", "shop_category",
                "node", "stage", "objective", "translation").stream().map(kind -> new AuthorSelectScreen.Entry(
                kind, t("kind." + kind), Component.m_237119_())).toList();
        f_96541_.m_91152_(new AuthorSelectScreen(this, t("query").getString(), kinds, kind -> {
            List<AuthorFormScreen.Field> fields = new ArrayList<>();
            fields.add(new AuthorFormScreen.Field(t("target").getString(), ""));
            // Only these five kinds add a scope field, so v.get(1) is read only when scoped is
            // true.
            boolean scoped = List.of("node", "stage", "objective", "shop_product", "shop_category").contains(kind);
            if (scoped) fields.add(new AuthorFormScreen.Field(t("scope").getString(), ""));
            f_96541_.m_91152_(new AuthorFormScreen(this, t("query").getString(), fields, "", v -> {
                JsonObject payload = selection();
                payload.addProperty("kind", kind);
                payload.addProperty("target", v.get(0).strip());
                payload.addProperty("scope", scoped ? v.get(1).strip() : "");
                send("references", payload);
            }));
        }));
    }

    private void renameForm(JsonObject target) {
        f_96541_.m_91152_(new AuthorFormScreen(this, t("rename").getString(),
                List.of(new AuthorFormScreen.Field(t("new_id").getString(), s(target, "target"))),
                t("rename_hint").getString(), v -> {
            // The field is prefilled with the current id; the stripped new id is sent as a
            // preview, not as a rename.
            target.addProperty("new_id", v.get(0).strip());
            send("rename_preview", target);
        }));
    }

    void receive(JsonObject value) {
        result = value;
        // Filter and query are taken from the response so the controls match what the server used,
        // and any pending debounced search is dropped.
        filter = s(value, "filter");
        query = s(value, "query");
        queryAfter = 0;
        m_232761_();
    }

    void renamed(JsonObject value) {
        result = new JsonObject();
        m_232761_();
        f_96541_.m_91152_(new AuthorNoticeScreen(this, t("renamed").getString(),
                t("backup", s(value, "backup")).getString()));
    }

    private JsonObject selection() {
        JsonObject payload = new JsonObject();
        payload.addProperty("pack", book.pack);
        return payload;
    }

    private void send(String action, JsonObject payload) {
        // Actions are prefixed, so "check" is sent as "pack_check"; rows() then refreshes the
        // empty text, which reads "working" while the book is busy.
        book.send("pack_" + action, payload);
        rows();
    }

    private static String s(JsonObject value, String key) {
        return DialogueAuthorScreen.string(value, key);
    }

    private int number(String key) {
        // Missing keys count as 0, which is why pages is raised to at least 1 before use.
        return result.has(key) ? result.get(key).getAsInt() : 0;
    }

    @Override
    protected void content(GuiGraphics g) {
        String status = book.busy() ? t("working").getString()
                : result.has("total") ? t("summary", number("files"), number("total"),
                number("page") + 1, Math.max(1, number("pages"))).getString() : "";
        drawText(g, Component.m_237113_(status), left + 12, top + 115, 0xE7C98B, right - left - 24);
    }

    @Override public void m_86600_() {
        super.m_86600_();
        book.m_86600_();
        // Runs the search once typing has paused.
        if (queryAfter != 0 && System.nanoTime() >= queryAfter && !book.busy()) {
            // The deadline is cleared before page(0) so the search runs once; while the book is
            // busy the check waits for a later tick.
            queryAfter = 0;
            page(0);
        }
    }

    @Override public void m_7379_() {
        if (!book.busy()) super.m_7379_();
    }
}
