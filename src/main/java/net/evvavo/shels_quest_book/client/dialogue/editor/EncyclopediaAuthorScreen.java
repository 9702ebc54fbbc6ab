/*
 * Edits encyclopedia entries and categories by exchanging messages: outgoing actions go through
 * book.send with a payload built by selection(), and replies come back through receive. receive
 * replaces the cached directory lists, the loaded project and the revision, then shows this screen
 * again. While project is null the screen shows a searchable directory of the current kind. Once a
 * project arrives it shows tabs for pages and blocks (entries only), settings, translations and
 * export. Edits change the project's JSON in place and set dirty, which save and apply replies
 * clear and which leaving checks.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.content.authoring.TranslationKeys;
import net.evvavo.shels_quest_book.content.pack.GlobalPacks;
import net.evvavo.shels_quest_book.encyclopedia.authoring.EncyclopediaProject;

class EncyclopediaAuthorScreen extends QuestEditorScreen {

    final DialogueAuthorScreen book;
    private final String pack;
    /**
     * Null while the directory is shown. showsQuickExit, panelWidth, build and content all branch
     * on it, and leaving a project sets it back to null.
     */
    EncyclopediaProject project;
    String id = "";
    /**
     * Last revision reported by a reply. write sends it with every action, and delete sends it
     * too; replies that lack a revision leave it unchanged.
     */
    String revision = "";
    /**
     * Locale whose language object feeds translated() and the translations tab; that tab can
     * switch it through its callback.
     */
    String locale = "zh_cn";

    private EncyclopediaProject.Kind kind = EncyclopediaProject.Kind.ENTRY;
    /**
     * Cached directory rows. A reply without an "entries" or "categories" array keeps the previous
     * list. categories also feeds the category picker and categoryName.
     */
    private List<JsonObject> entries = List.of();
    private List<JsonObject> categories = List.of();
    private String tab = "content";
    private String query = "";
    /**
     * Sort order kept as the raw text typed into the settings field. It becomes an integer in the
     * definition only when write parses it, so a non-number shows up there as an invalid notice.
     */
    private String order = "0";
    private int selectedPage;
    /**
     * Scroll offsets saved by remember() and passed back to rows() when lists are rebuilt. Loading
     * a project resets the page and block offsets, and returning to the directory clears
     * directoryScroll.
     */
    private double directoryScroll, pageScroll, blockScroll;
    private WandList directory, pageList, blockList;
    /**
     * Both export flags start true. When both are false, the export-current button in exports() is
     * disabled.
     */
    private boolean dirty, exportData = true, exportResources = true;

    /**
     * Only pack is read here. receive then applies whatever kind, lists, project and revision the
     * opening payload carries, handling it as an encyclopedia_list reply, which triggers no notice
     * and no export.
     */
    EncyclopediaAuthorScreen(DialogueAuthorScreen book, JsonObject payload) {
        super(book, e("title"));
        this.book = book;
        pack = text(payload, "pack");
        receive("encyclopedia_list", payload);
    }

    /**
     * Builds editor text from key under the encyclopedia.shels_quest_book.editor. prefix; for
     * example, e("save_done") uses encyclopedia.shels_quest_book.editor.save_done.
     */
    static Component e(String key, Object... args) {
        return Component.m_237110_("encyclopedia.shels_quest_book.editor." + key, args);
    }

    static String text(JsonObject object, String key) {
        return DialogueAuthorScreen.string(object, key);
    }

    @Override
    protected EncyclopediaAuthorScreen encyclopediaAuthor() {
        return this;
    }

    @Override
    protected boolean isPopup() {
        return false;
    }

    @Override
    protected boolean showsTitle() {
        return false;
    }

    @Override
    protected boolean showsQuickExit() {
        return project != null;
    }

    @Override
    protected int quickExitY() {
        return top + 5;
    }

    @Override
    protected int panelWidth() {
        return project == null ? 600 : 760;
    }

    @Override
    protected int panelHeight() {
        return 429;
    }

    @Override
    protected int footerTop() {
        return bottom - 43;
    }

    boolean hasUnsavedChanges() {
        return dirty;
    }

    void changed() {
        dirty = true;
    }

    /**
     * Prefers the draft's own text for key in the current locale, so unsaved translations appear.
     * When that language lacks the key, the key itself goes to m_237115_. Needs a loaded project.
     */
    Component translated(String key) {
        JsonObject language = project.language(locale);
        return language.has(key) ? Component.m_237113_(language.get(key).getAsString()) : Component.m_237115_(key);
    }

    private JsonObject definition() {
        return project.definition();
    }

    /**
     * Base payload for every outgoing request. Callers add or override fields; load, for example,
     * replaces id with the clicked row's id.
     */
    private JsonObject selection() {
        JsonObject payload = new JsonObject();
        payload.addProperty("pack", pack);
        payload.addProperty("id", id);
        payload.addProperty("content_kind", kind.id());
        return payload;
    }

    private void notice(Component title, String text) {
        f_96541_.m_91152_(new AuthorNoticeScreen(this, title.getString(), text == null ? "" : text));
    }

    private void confirm(Component title, Component text, Runnable action) {
        f_96541_.m_91152_(new AuthorConfirmScreen(this, title.getString(), text.getString(), action));
    }

    /**
     * Reads each live list's scroll offset so a following rebuild keeps positions. Lists that
     * build() did not create for the current layout are null and skipped.
     */
    private void remember() {
        if (directory != null) {
            directoryScroll = directory.scroll();
        }
        if (pageList != null) {
            pageScroll = pageList.scroll();
        }
        if (blockList != null) {
            blockScroll = blockList.scroll();
        }
    }

    /**
     * Does nothing while book reports busy. Inside a project it asks for confirmation when dirty,
     * then drops the project and returns to the directory of the same pack and kind. From the
     * directory it returns to parent. The footer back button uses this too.
     */
    @Override
    public void m_7379_() {
        if (book.busy()) {
            return;
        }
        Runnable exit = () -> {
            if (project == null) {
                f_96541_.m_91152_(parent);
            } else {
                project = null;
                dirty = false;
                query = "";
                directoryScroll = 0;
                f_96541_.m_91152_(this);
            }
        };
        if (dirty) {
            confirm(e("unsaved_title"), e("unsaved"), exit);
        } else {
            exit.run();
        }
    }

    /**
     * Requests the project with the given id; receive takes up the project in the reply.
     */
    private void load(String value) {
        JsonObject payload = selection();
        payload.addProperty("id", value);
        book.send("encyclopedia_load", payload);
    }

    /**
     * Opens a two-field form. Values arrive in field order, so the local id is sent as "name" and
     * the display name as "title". The kind in selection() decides whether an entry or a category
     * is created.
     */
    private void create() {
        f_96541_.m_91152_(new AuthorFormScreen(this, e(kind == EncyclopediaProject.Kind.ENTRY
                ? "new_entry" : "new_category").getString(), List.of(
                new AuthorFormScreen.Field(e("local_id").getString(), ""),
                new AuthorFormScreen.Field(e("name").getString(), "")),
                e("id_hint").getString(), values -> {
            JsonObject payload = selection();
            payload.addProperty("name", values.get(0));
            payload.addProperty("title", values.get(1));
            book.send("encyclopedia_new", payload);
        }));
    }

    /**
     * Shared sender for save, apply, validate, export and languages, sent as "encyclopedia_" plus
     * the action. The order text is parsed first, so " 7 " stores 7. Something like "1a" throws
     * NumberFormatException, which, like a validateDraft failure, ends in an invalid notice with
     * nothing sent. A parsed order stays in the draft even if validation then fails.
     */
    private void write(String action) {
        try {
            definition().addProperty("order", Integer.parseInt(order.strip()));
            project.validateDraft();
            JsonObject payload = selection();
            payload.addProperty("revision", revision);
            // A deep copy is sent so the payload shares no JSON with the draft, which keeps being
            // edited.
            payload.add("project", project.source().deepCopy());
            payload.addProperty("data", exportData);
            payload.addProperty("resources", exportResources);
            book.send("encyclopedia_" + action, payload);
        } catch (RuntimeException exception) {
            notice(e("invalid"), exception.getMessage());
        }
    }

    /**
     * Applies a reply. kind is parsed before the project is built because the project is created
     * with it. A project in the payload resets selection, scrolls, search and dirty, and opens the
     * first tab each kind has: content for entries, settings for categories.
     */
    void receive(String action, JsonObject payload) {
        if (payload.has("content_kind")) {
            kind = EncyclopediaProject.Kind.parse(text(payload, "content_kind"));
        }
        if (payload.has("entries")) {
            entries = objects(payload.getAsJsonArray("entries"));
        }
        if (payload.has("categories")) {
            categories = objects(payload.getAsJsonArray("categories"));
        }
        if (payload.has("project")) {
            project = new EncyclopediaProject(kind, payload.getAsJsonObject("project"));
            id = text(payload, "id");
            // Fills the order field from the definition as text, or "0" when the definition has no
            // order.
            order = definition().has("order") ? text(definition(), "order") : "0";
            dirty = false;
            selectedPage = 0;
            blockScroll = 0;
            pageScroll = 0;
            query = "";
            tab = kind == EncyclopediaProject.Kind.ENTRY ? "content" : "settings";
        }
        if (payload.has("revision")) {
            revision = text(payload, "revision");
        }
        // A delete reply always returns to the directory, even if the same payload carried a
        // project.
        if (action.equals("encyclopedia_delete")) {
            project = null;
            dirty = false;
            id = "";
            directoryScroll = 0;
        }
        // When f_96541_ is null the state above is still updated, but no screen is shown and no
        // notice or export runs.
        if (f_96541_ == null) {
            return;
        }
        f_96541_.m_91152_(this);
        if (List.of("encyclopedia_save", "encyclopedia_apply", "encyclopedia_validate").contains(action)) {
            // Strip the "encyclopedia_" prefix to get the action name.
            String actionName = action.substring(13);
            // Save and apply clear dirty; validate only reports, so unsaved edits stay marked. For
            // "encyclopedia_apply" the keys used are apply_done and apply_detail.
            if (!actionName.equals("validate")) {
                dirty = false;
            }
            notice(e(actionName + "_done"), e(actionName + "_detail").getString());
        } else if (action.equals("encyclopedia_export") || action.equals("encyclopedia_languages")) {
            // Export and language replies both carry a filename and a base64 archive, so both go
            // through export.
            export(payload);
        }
    }

    /**
     * Converts each element in order. A non-object element makes Gson's getAsJsonObject throw,
     * which aborts the whole reply.
     */
    private static List<JsonObject> objects(JsonArray source) {
        return source.asList().stream().map(JsonElement::getAsJsonObject).toList();
    }

    /**
     * Saves the archive from a reply into the .exports directory under GlobalPacks.root(), opens
     * that directory and shows the file path. Any failure, whether a bad name, bad base64,
     * oversized data or an I/O error, becomes an invalid notice.
     */
    private void export(JsonObject payload) {
        try {
            String name = text(payload, "filename");
            // Only letters, digits, underscores and hyphens may come before .zip. Names such as
            // "../a.zip" or "a.b.zip" are refused, so the file lands directly inside the exports
            // directory.
            if (!name.matches("[a-zA-Z0-9_-]+\\.zip")) {
                throw new IllegalArgumentException("Invalid export filename");
            }
            byte[] bytes = Base64.getDecoder().decode(text(payload, "archive"));
            // The limit applies to the decoded bytes: 700000 bytes pass and 700001 fail.
            if (bytes.length > 700000) {
                throw new IllegalArgumentException("Export too large");
            }
            Path directory = GlobalPacks.root().resolve(".exports").toAbsolutePath().normalize();
            Files.createDirectories(directory);
            // The current epoch milliseconds and a hyphen prefix the name, so repeated exports of
            // guide.zip get separate files.
            Path output = directory.resolve(System.currentTimeMillis() + "-" + name);
            Files.write(output, bytes);
            AuthorExportFiles.openDirectory(output);
            notice(QuestAuthorScreen.q("export_complete"), output.toString());
        } catch (Exception exception) {
            notice(e("invalid"), exception.getMessage());
        }
    }

    /**
     * Lays out either the directory or the tabbed project editor with its footer buttons.
     */
    @Override
    protected void build() {
        // List references are cleared first so remember() and directoryRows() never act on widgets
        // from an earlier layout. Each branch recreates only the lists it shows.
        blockList = null;
        pageList = null;
        directory = null;
        if (project == null) {
            directory();
            return;
        }
        // Categories have no pages, so their editor never offers the content tab.
        List<String> tabs = kind == EncyclopediaProject.Kind.ENTRY
                ? List.of("content", "settings", "translations", "export")
                : List.of("settings", "translations", "export");
        int x = left + 12;
        for (String page : tabs) {
            // Tabs are 112 px wide on a 120 px step, leaving 8 px gaps. A click saves scroll
            // offsets before switching, so coming back to a tab restores its lists' positions.
            tabButton(e(page), x, top + 4, 112, 26, tab.equals(page), () -> {
                remember();
                tab = page;
                m_232761_();
            });
            x += 120;
        }
        if (tab.equals("content")) {
            pages();
        } else if (tab.equals("settings")) {
            settings();
        } else if (tab.equals("translations")) {
            // AuthorTranslations draws this tab. Its callbacks replace locale and run
            // write("languages") for a language export.
            AuthorTranslations.build(this, left + 12, top + 46, right - left - 24, footerTop() - top - 58,
                    locale, next -> locale = next, () -> write("languages"));
        } else {
            exports();
        }
        // end lies 12 px inside the panel's right edge.
        int end = this.right - 12;
        int y = footerButtonY();
        // The back button sits left of preview for entries and left of save for categories. For
        // entries, 448 puts it at end-448..end-356, 8 px before preview at end-348. For
        // categories, 340 ends it at end-248, 8 px before save at end-240.
        int back = end - (kind == EncyclopediaProject.Kind.ENTRY ? 448 : 340);
        button(Component.m_237115_("gui.back"), back, y, 92, this::m_7379_);
        if (kind == EncyclopediaProject.Kind.ENTRY) {
            button(e("preview"), end - 348, y, 100, () -> preview());
        }
        button(DialogueAuthorScreen.authorText("save"), end - 240, y, 100, () -> write("save"));
        // Apply is 132 px wide and ends exactly at end, 8 px after save. It runs only after a
        // confirmation.
        describe(actionButton(label("author_apply"), end - 132, y, 132, controlHeight(), true,
                () -> confirm(e("apply_title"), e("apply_hint"), () -> write("apply"))), e("apply_hint"));
    }

    /**
     * Directory layout: one kind tab per Kind value at 148 px steps, a search field, an add icon
     * and the framed result list.
     */
    private void directory() {
        for (EncyclopediaProject.Kind contentKind : EncyclopediaProject.Kind.values()) {
            tabButton(e(contentKind == EncyclopediaProject.Kind.ENTRY ? "entries" : "categories"),
                    left + 12 + contentKind.ordinal() * 148, top + 8, 140, 26, kind == contentKind, () -> {
                // Switching kind requests a fresh list of that kind rather than filtering locally.
                // kind itself changes only when the reply carries content_kind.
                JsonObject payload = selection();
                payload.addProperty("content_kind", contentKind.id());
                query = "";
                directoryScroll = 0;
                book.send("encyclopedia_list", payload);
            });
        }
        // Typing refilters the rows in place through directoryRows and scrolls to the top, without
        // a full rebuild.
        input(left + 12, top + 52, right - left - 64, query, "search", value -> {
            query = value;
            directoryScroll = 0;
            directoryRows();
        });
        describe(icon(e(kind == EncyclopediaProject.Kind.ENTRY ? "new_entry" : "new_category"), GuiIcons.ADD,
                right - 36, top + 54, this::create), e("id_hint"));
        directory = list(left + 12, top + 90, right - left - 24, footerTop() - top - 102,
                e("entries"), false).framed();
        directoryRows();
        footerBackButton();
    }

    /**
     * Keeps entries whose id, name and display_name, joined and lower-cased, contain the query; an
     * empty query keeps every entry. A row shows display_name unless it is blank, otherwise name
     * through m_237115_. Clicking a row loads it by id.
     */
    private void directoryRows() {
        if (directory == null) {
            return;
        }
        String filter = query.toLowerCase(Locale.ROOT);
        directory.rows(entries.stream().filter(entry -> (text(entry, "id") + text(entry, "name") + text(entry, "display_name"))
                .toLowerCase(Locale.ROOT).contains(filter)).map(entry -> {
            String value = text(entry, "id");
            String display = text(entry, "display_name");
            return new WandList.Row(display.isBlank() ? Component.m_237115_(text(entry, "name"))
                    : Component.m_237113_(display), Component.m_237113_(value), false, () -> load(value));
        }).toList(), directoryScroll);
    }

    /**
     * Block array of the selected page. It depends on selectedPage being in range, which pages()
     * clamps and the page edits maintain.
     */
    private JsonArray blocks() {
        return project.pages().get(selectedPage).getAsJsonObject().getAsJsonArray("blocks");
    }

    /**
     * Two framed columns start at top + 78: a 176 px page list and a block list filling the rest.
     */
    private void pages() {
        int x = left + 12, y = top + 78, width = 176, columnX = x + width + 12;
        int rightWidth = this.right - columnX - 12;
        // Clamps the index after reloads or deletions; for example, five pages with selectedPage 7
        // gives 4.
        selectedPage = Math.max(0, Math.min(selectedPage, project.pages().size() - 1));
        // f_93623_ on each add icon is set from the 64-item limit, which addPage and addBlock also
        // check themselves.
        icon(e("add_page"), GuiIcons.ADD, x + width - 24, top + 49, this::addPage)
                .f_93623_ = project.pages().size() < 64;
        icon(e("add_block"), GuiIcons.ADD, this.right - 36, top + 49, this::addBlock)
                .f_93623_ = blocks().size() < 64;
        pageList = list(x, y, width, footerTop() - y - 12, e("pages"), false).framed();
        ArrayList<WandList.Row> rows = new ArrayList<>();
        for (int i = 0; i < project.pages().size(); i++) {
            int index = i;
            // Selecting a page resets the block scroll. Delete is null while only one page
            // remains, so this screen always leaves at least one page. Move up and move down are
            // null on the first and last rows, so move never steps out of range.
            rows.add(new WandList.Row(e("page_number", i + 1),
                    e("blocks_count", project.pages().get(i).getAsJsonObject().getAsJsonArray("blocks").size()),
                    selectedPage == i, () -> {
                remember();
                selectedPage = index;
                blockScroll = 0;
                m_232761_();
            }, Component.m_237119_(), project.pages().size() == 1 ? null : () -> confirm(e("delete_page"),
                            e("delete_page_hint"), () -> {
                remember();
                project.pages().remove(index);
                // The index is only clamped, not shifted. With three pages and selectedPage 1,
                // deleting page 0 keeps 1, which is now the former third page.
                selectedPage = Math.min(selectedPage, project.pages().size() - 1);
                blockScroll = 0;
                changed();
                m_232761_();
            }), index == 0 ? null : () -> move(project.pages(), index, -1, true),
                    index + 1 == project.pages().size() ? null : () -> move(project.pages(), index, 1, true), null));
        }
        pageList.rows(rows, pageScroll);
        blockList = list(columnX, y, rightWidth, footerTop() - y - 12, e("blocks"), false).framed();
        rows = new ArrayList<>();
        for (int i = 0; i < blocks().size(); i++) {
            int index = i;
            // Each row closes over its own block object, so edits write straight into the draft
            // JSON.
            JsonObject block = blocks().get(i).getAsJsonObject();
            String type = text(block, "type");
            // Text blocks show a translation key resolved through translated(); image and gif
            // blocks show their resource string as is.
            String value = text(block, type.equals("text") ? "text" : "resource");
            Component title = Component.m_237113_((i + 1) + ". ").m_7220_(e("block_" + type));
            Component detail = type.equals("text") ? translated(value) : Component.m_237113_(value);
            // Both the row click and the last callback open the block editor. Deleting a block,
            // like deleting a page, is withheld while the page has a single block.
            rows.add(new WandList.Row(title, detail, false, () -> editBlock(block),
                    Component.m_237113_(value), blocks().size() == 1 ? null : () -> confirm(
                            e("delete_block"), e("delete_block_hint"), () -> {
                        remember();
                        blocks().remove(index);
                        changed();
                        m_232761_();
                    }), index == 0 ? null : () -> move(blocks(), index, -1, false),
                    index + 1 == blocks().size() ? null : () -> move(blocks(), index, 1, false),
                    () -> editBlock(block)));
        }
        blockList.rows(rows, blockScroll);
    }

    /**
     * Swaps values[index] with values[index + step], where step is -1 or 1. For pages the
     * selection follows its page: with selectedPage 1, moving page 1 down selects 2; with
     * selectedPage 2, moving page 1 down selects 1.
     */
    private void move(JsonArray values, int index, int step, boolean wholePages) {
        remember();
        JsonElement value = values.get(index);
        values.set(index, values.get(index + step));
        values.set(index + step, value);
        if (wholePages) {
            if (selectedPage == index) {
                selectedPage += step;
            } else if (selectedPage == index + step) {
                selectedPage = index;
            }
        }
        changed();
        m_232761_();
    }

    /**
     * Appends a page holding one text block, so it meets the one-block minimum the delete buttons
     * keep. The block's key comes from TranslationKeys.generate, given a prefix built from
     * "encyclopedia" and id plus the current language object. The new page becomes selected.
     */
    private void addPage() {
        if (project.pages().size() >= 64) {
            return;
        }
        remember();
        JsonObject page = new JsonObject();
        JsonArray blocks = new JsonArray();
        JsonObject block = new JsonObject();
        String translation = TranslationKeys.generate(
                TranslationKeys.prefix("encyclopedia", id), "", project.language(locale));
        block.addProperty("type", "text");
        block.addProperty("text", translation);
        blocks.add(block);
        page.add("blocks", blocks);
        project.pages().add(page);
        selectedPage = project.pages().size() - 1;
        blockScroll = 0;
        changed();
        m_232761_();
    }

    /**
     * Adds a block in two steps: pick a type, then enter text or a media resource. The block is
     * appended inside the final callback, so it joins a page only when that callback runs.
     * blocks() is read at that moment, so the block goes to the page selected then.
     */
    private void addBlock() {
        if (blocks().size() >= 64) {
            return;
        }
        remember();
        f_96541_.m_91152_(new AuthorSelectScreen(this, e("add_block").getString(), List.of("text", "image", "gif")
                .stream().map(type -> new AuthorSelectScreen.Entry(type, e("block_" + type), Component.m_237119_())).toList(), type -> {
            JsonObject block = new JsonObject();
            block.addProperty("type", type);
            if (type.equals("text")) {
                f_96541_.m_91152_(new AuthorTextScreen(this, e("block_text").getString(), "", value -> {
                    block.addProperty("text", value);
                    blocks().add(block);
                    changed();
                }));
            } else {
                f_96541_.m_91152_(new EncyclopediaMediaScreen(this, type, "", value -> {
                    block.addProperty("resource", value);
                    blocks().add(block);
                    changed();
                }));
            }
        }));
    }

    /**
     * Edits the block object in place; the callback writes the new text or resource into it and
     * marks the draft changed.
     */
    private void editBlock(JsonObject block) {
        remember();
        String type = text(block, "type");
        if (type.equals("text")) {
            f_96541_.m_91152_(new AuthorTextScreen(this, e("block_text").getString(), text(block, "text"), value -> {
                block.addProperty("text", value);
                changed();
            }));
        } else {
            f_96541_.m_91152_(new EncyclopediaMediaScreen(this, type, text(block, "resource"), value -> {
                block.addProperty("resource", value);
                changed();
            }));
        }
    }

    /**
     * Settings tab: the title card on the left, the order field on the right, the category button
     * and lock toggle for entries only, and validate and delete at top + 256.
     */
    private void settings() {
        int x = left + 12, width = (right - left - 36) / 2, columnX = x + width + 12;
        String translation = text(definition(), "title");
        // The card shows the stored title key and its resolved text. Its header icon edits the
        // stored title value, and the result replaces "title" in the definition.
        QuestTextCard title = QuestTextCard.preview(this, e("name"), translation,
                translated(translation).getString(), x, top + 46, width, 116);
        title.headerIcon(QuestAuthorScreen.q("edit_translation"), GuiIcons.SETTINGS,
                QuestAuthorScreen.q("help.edit_translation"), () -> f_96541_.m_91152_(new AuthorTextScreen(
                        this, e("name").getString(), translation, value -> {
                    definition().addProperty("title", value);
                    changed();
                })));
        input(columnX, top + 100, width, order, "", value -> {
            order = value;
            changed();
        });
        if (kind == EncyclopediaProject.Kind.ENTRY) {
            button(categoryName(), columnX, top + 158, width, this::chooseCategory);
            // A missing initially_unlocked counts as locked. Pressing flips the state, so the
            // first press on a missing property stores true.
            describe(button(e(definition().has("initially_unlocked")
                    && definition().get("initially_unlocked").getAsBoolean()
                    ? "initially_unlocked" : "initially_locked"), x, top + 180, width, () -> {
                definition().addProperty("initially_unlocked", !definition().has("initially_unlocked")
                        || !definition().get("initially_unlocked").getAsBoolean());
                changed();
                m_232761_();
            }), e("unlock_hint"));
        }
        button(e("validate"), x, top + 256, width, () -> write("validate"));
        // After confirmation, delete is sent with the current revision; receive handles its reply
        // by returning to the directory.
        actionButton(e(kind == EncyclopediaProject.Kind.ENTRY ? "delete_entry" : "delete_category"),
                columnX, top + 256, width, controlHeight(), false,
                () -> confirm(e("delete_title"), e("delete_hint"), () -> {
                    JsonObject payload = selection();
                    payload.addProperty("revision", revision);
                    book.send("encyclopedia_delete", payload);
                }));
    }

    /**
     * Looks up the set category among the cached categories. A non-blank display_name is shown;
     * otherwise title goes through m_237115_. Without a match, the raw category value is shown.
     */
    private Component categoryName() {
        String value = text(definition(), "category");
        return categories.stream().filter(category -> text(category, "id").equals(value)).findFirst()
                .map(category -> text(category, "display_name").isBlank()
                        ? Component.m_237115_(text(category, "title"))
                        : Component.m_237113_(text(category, "display_name")))
                .orElse(Component.m_237113_(value));
    }

    /**
     * Offers every cached category, keyed by id; choosing one stores that id as the entry's
     * category and marks the draft changed.
     */
    private void chooseCategory() {
        f_96541_.m_91152_(new AuthorSelectScreen(this, e("category").getString(), categories.stream()
                .map(category -> new AuthorSelectScreen.Entry(text(category, "id"),
                        text(category, "display_name").isBlank()
                                ? Component.m_237115_(text(category, "title"))
                                : Component.m_237113_(text(category, "display_name")),
                        Component.m_237113_(text(category, "id")))).toList(), value -> {
            definition().addProperty("category", value);
            changed();
        }));
    }

    /**
     * Runs the full validate(id) instead of validateDraft. The preview opens on the selected page
     * only if validation passes; otherwise a notice shows the failure message.
     */
    private void preview() {
        try {
            project.validate(id);
            remember();
            f_96541_.m_91152_(new EncyclopediaPreviewScreen(this, selectedPage));
        } catch (RuntimeException exception) {
            notice(e("invalid"), exception.getMessage());
        }
    }

    /**
     * Three groups, each (width - 48) / 3 wide to leave four 12 px margins. The last group takes
     * right - x - 12 and absorbs the remainder: when right - left is 760, the widths are 237, 237
     * and 238. Group height is capped at 258.
     */
    private void exports() {
        int x = left + 12, y = top + 46, width = (right - left - 48) / 3;
        int height = Math.min(258, footerTop() - y - 12);
        AuthorProjectTools.group(this, e("export_data"), e("export_data_hint"), null,
                x, y, width, height);
        button(e(exportData ? "included" : "excluded"), x + 12, y + 94, width - 24, () -> {
            exportData = !exportData;
            m_232761_();
        });
        // f_93623_ is set false when both data and resources are excluded.
        actionButton(e("export_current"), x + 12, y + 136, width - 24, controlHeight(), true, () -> write("export"))
                .f_93623_ = exportData || exportResources;
        x += width + 12;
        AuthorProjectTools.group(this, e("export_resources"), e("export_resources_hint"), null,
                x, y, width, height);
        button(e(exportResources ? "included" : "excluded"), x + 12, y + 94, width - 24, () -> {
            exportResources = !exportResources;
            m_232761_();
        });
        button(QuestAuthorScreen.q("export_languages"), x + 12, y + 136, width - 24, () -> write("languages"));
        x += width + 12;
        AuthorProjectTools.group(this, e("source"), e("source_hint"), null,
                x, y, right - x - 12, height);
        button(QuestAuthorScreen.q("copy_project"), x + 12, y + 94, right - x - 36, () -> {
            // Passes the project's source JSON text to f_91068_.m_90911_, then shows a copied
            // notice.
            f_96541_.f_91068_.m_90911_(project.source().toString());
            notice(QuestAuthorScreen.q("copied"), QuestAuthorScreen.q("copied_detail").getString());
        });
        describe(button(QuestAuthorScreen.q("export_pack"), x + 12, y + 136, right - x - 36,
                () -> f_96541_.m_91152_(new AuthorPackExportScreen(this, book))), e("export_pack_hint"));
    }

    /**
     * Draws the static parts: a separator under the tab row, the pack name in the directory, the
     * id with " *" while dirty in the editor, and headings aligned with the columns build lays
     * out.
     */
    @Override
    protected void content(GuiGraphics g) {
        g.m_280262_();
        g.m_280509_(left + 12, top + 38, right - 12, top + 39, 0xFF465563);
        if (project == null) {
            drawText(g, Component.m_237113_(pack), left + 316, top + 16, 0xA5ADB7, right - left - 330);
            return;
        }
        drawText(g, Component.m_237113_(id + (dirty ? " *" : "")), left + 504, top + 12, 0xA5ADB7, right - left - 558);
        if (tab.equals("content")) {
            headingBar(g, e("pages"), left + 12, top + 46, 176);
            // left + 200 is the block column from pages(): 12 + 176 + 12.
            headingBar(g, e("blocks"), left + 200, top + 46, right - left - 212);
        } else if (tab.equals("settings")) {
            // Same column math as settings(), so these labels line up with its widgets.
            int x = left + 12, width = (right - left - 36) / 2, columnX = x + width + 12;
            headingBar(g, e("properties"), columnX, top + 46, width);
            drawText(g, e("order"), columnX, top + 80, 0xA5ADB7, width);
            if (kind == EncyclopediaProject.Kind.ENTRY) {
                drawText(g, e("category"), columnX, top + 138, 0xA5ADB7, width);
            }
            headingBar(g, e("management"), x, top + 216, this.right - left - 24);
        } else if (tab.equals("translations")) {
            headingBar(g, QuestAuthorScreen.q("dictionary_header", locale), left + 12, top + 88, right - left - 24);
        }
    }

    /**
     * Forwards each call to book as well, so book's own m_86600_ keeps running while this screen
     * is shown.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        book.m_86600_();
    }
}
