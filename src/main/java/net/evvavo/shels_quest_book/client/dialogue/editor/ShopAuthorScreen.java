/*
 * Edits shop projects on the client. With no project open it shows a searchable directory of
 * shops; with one open it shows a tabbed editor for products, settings, translations and export.
 * Requests go out through the owning DialogueAuthorScreen with book.send, using a "shop_*" kind
 * and a payload that starts from selection(). Replies come back into receive, which updates the
 * entries, schemas, project and revision, then shows notices, writes exports or opens previews.
 * Edits change the project's JsonObjects in place and call changed() to set the dirty flag, which
 * makes leaving ask for confirmation.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.content.pack.GlobalPacks;
import net.evvavo.shels_quest_book.shop.authoring.ShopProject;
import net.evvavo.shels_quest_book.shop.definition.ShopJson;
import net.evvavo.shels_quest_book.shop.definition.ShopProduct;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;

class ShopAuthorScreen extends QuestEditorScreen {
    /**
     * Owner screen: used for busy(), send() and registryTargets, and it is also ticked from
     * m_86600_.
     */
    final DialogueAuthorScreen book;
    final String pack;
    /**
     * A null project means directory mode, which changes the panel width, quick-exit visibility
     * and the path build takes.
     */
    ShopProject project;
    /**
     * Both are filled from server replies. The revision is echoed back with every write and delete
     * request.
     */
    String id = "", revision = "";
    /**
     * Picks the language table read by translated(); it is also sent with every write. The
     * translations tab changes it.
     */
    String locale = "zh_cn";
    /**
     * Passed into every ShopProject built here. In receive it is set before the project is built,
     * so a reply carrying both uses the new schemas.
     */
    JsonObject valueSchemas = new JsonObject();
    List<String> valueTypes = List.of();
    /**
     * Directory rows, replaced as a whole with an immutable copy whenever a reply carries
     * "entries".
     */
    private List<JsonObject> entries = List.of();
    /**
     * The page is compared against the four tab names; build treats any value other than the first
     * three as the export page. The query is shared between directory search and product search.
     */
    private String page = "products", query = "";
    private boolean dirty, exportData = true, exportResources = true;
    /**
     * Index into project.products(), with -1 for none; selected() checks the bounds, so a stale
     * index gives null instead of failing.
     */
    private int selected = -1;
    /**
     * Saved by remember() before rebuilds and passed back into the lists so their position
     * survives a rebuild.
     */
    private double scroll;
    /**
     * Holds whichever list was built last: the shop list in directory mode or the product list on
     * the products page. directoryRows and productRows both fill it.
     */
    private WandList directory;

    /**
     * Only sets the page; it does not rebuild, so the caller must trigger a rebuild for the change
     * to show.
     */
    void issuePage(String next) {
        page = next;
    }

    /**
     * Feeds the initial data through receive as "shop_list", so the first payload is parsed
     * exactly like later replies.
     */
    ShopAuthorScreen(DialogueAuthorScreen book, JsonObject data) {
        super(book, s("title"));
        this.book = book;
        pack = DialogueAuthorScreen.string(data, "pack");
        receive("shop_list", data);
    }

    /**
     * Prefixes every key, so s("title") resolves "shop.shels_quest_book.editor.title" with the
     * given arguments.
     */
    static Component s(String key, Object... args) {
        return Component.m_237110_("shop.shels_quest_book.editor." + key, args);
    }

    static String text(JsonObject data, String key) {
        return DialogueAuthorScreen.string(data, key);
    }

    @Override protected ShopAuthorScreen shopAuthor() { return this; }
    @Override protected boolean isPopup() { return false; }
    @Override protected boolean showsTitle() { return false; }
    @Override protected boolean showsQuickExit() { return project != null; }
    @Override protected int quickExitY() { return top + 5; }
    /**
     * The directory uses a 600-wide panel and the open editor an 800-wide one, to fit the product
     * list beside its details.
     */
    @Override protected int panelWidth() { return project == null ? 600 : 800; }
    @Override protected int panelHeight() { return 429; }
    @Override protected int footerTop() { return bottom - 43; }
    boolean hasUnsavedChanges() { return dirty; }
    void changed() { dirty = true; }

    /**
     * Builds a fresh object on each call, so callers can add fields without affecting other
     * requests.
     */
    private JsonObject selection() {
        JsonObject data = new JsonObject();
        data.addProperty("pack", pack);
        data.addProperty("id", id);
        return data;
    }

    /**
     * A null message is shown as an empty string.
     */
    private void notice(Component title, String message) {
        f_96541_.m_91152_(new AuthorNoticeScreen(this, title.getString(), message == null ? "" : message));
    }

    private void confirm(Component title, Component message, Runnable run) {
        f_96541_.m_91152_(new AuthorConfirmScreen(this, title.getString(), message.getString(), run));
    }

    @Override
    public void m_7379_() {
        // Closing is ignored while the book reports busy.
        if (book.busy()) return;
        // Leaving an open shop returns to the shop directory; leaving the directory returns to the parent screen
        Runnable dispose = () -> {
            if (project == null) f_96541_.m_91152_(parent);
            else {
                // Clears the editor state so the directory starts fresh; the screen switches back
                // to itself rather than to the parent.
                project = null;
                dirty = false;
                query = "";
                scroll = 0;
                f_96541_.m_91152_(this);
            }
        };
        // When dirty, dispose runs only if the user confirms; otherwise it runs at once.
        if (dirty) confirm(s("unsaved_title"), s("unsaved"), dispose);
        else dispose.run();
    }

    /**
     * Overrides the id from selection() with the chosen entry. The loaded project arrives later
     * through receive.
     */
    private void load(String value) {
        JsonObject data = selection();
        data.addProperty("id", value);
        book.send("shop_load", data);
    }

    /**
     * A copy asks only for the new id and sends a deep copy of the current source. A new shop asks
     * for the id and a title, read as values.get(0) and values.get(1).
     */
    private void create(boolean copy) {
        f_96541_.m_91152_(new AuthorFormScreen(this, s(copy ? "copy_shop" : "new_shop").getString(),
                copy ? List.of(new AuthorFormScreen.Field(s("shop_id").getString(), ""))
                        : List.of(new AuthorFormScreen.Field(s("shop_id").getString(), ""), new AuthorFormScreen.Field(s("title_text").getString(), "")),
                s("id_hint").getString(), values -> {
            JsonObject data = selection();
            data.addProperty("name", values.get(0));
            if (copy) data.add("project", project.source().deepCopy());
            else data.addProperty("title", values.get(1));
            book.send(copy ? "shop_copy" : "shop_new", data);
        }));
    }

    /**
     * Validates languages first; a RuntimeException there or while building the payload becomes a
     * notice and nothing is sent. The action is appended to "shop_", so "save" sends "shop_save".
     * Export flags and locale go with every action.
     */
    void write(String action) {
        try {
            project.validateLanguages();
            JsonObject data = selection();
            data.addProperty("revision", revision);
            data.add("project", project.source().deepCopy());
            data.addProperty("data", exportData);
            data.addProperty("resources", exportResources);
            data.addProperty("locale", locale);
            book.send("shop_" + action, data);
        } catch (RuntimeException invalid) {
            notice(s("invalid"), invalid.getMessage());
        }
    }

    void receive(String kind, JsonObject data) {
        // Each part is replaced only when its key is present, so a partial reply keeps the rest of
        // the state.
        if (data.has("entries")) {
            java.util.ArrayList<JsonObject> list = new java.util.ArrayList<>();
            data.getAsJsonArray("entries").forEach(value -> list.add(value.getAsJsonObject()));
            entries = List.copyOf(list);
        }
        if (data.has("value_schemas")) valueSchemas = data.getAsJsonObject("value_schemas");
        if (data.has("value_types")) valueTypes = DialogueAuthorScreen.strings(data, "value_types");
        // Copies the shop and product registries into the book's registryTargets.
        if (data.has("shops")) book.registryTargets.add("shops", data.get("shops").deepCopy());
        if (data.has("shop_products")) book.registryTargets.add("shop_products", data.get("shop_products").deepCopy());
        // A new project selects its first product (or -1 if it has none), returns to the products
        // tab, and clears the query, scroll and dirty flag.
        if (data.has("project")) {
            project = new ShopProject(data.getAsJsonObject("project"), valueSchemas);
            id = text(data, "id");
            dirty = false;
            selected = project.products().isEmpty() ? -1 : 0;
            page = "products";
            query = "";
            scroll = 0;
        }
        if (data.has("revision")) revision = text(data, "revision");
        // A delete reply drops the project, which puts the screen back in directory mode.
        if (kind.equals("shop_delete")) {
            project = null;
            dirty = false;
            id = "";
            scroll = 0;
        }
        // Without f_96541_ the screen switch and notices are skipped; only the state updates above
        // apply.
        if (f_96541_ == null) return;
        f_96541_.m_91152_(this);
        // Save and apply clear the dirty flag, while validate leaves it. The notice keys follow
        // the kind, so "shop_apply" shows "applied" with "applied_detail".
        if (kind.equals("shop_save") || kind.equals("shop_apply") || kind.equals("shop_validate")) {
            if (!kind.equals("shop_validate")) dirty = false;
            notice(s(kind.equals("shop_validate") ? "validated" : kind.equals("shop_apply") ? "applied" : "saved"),
                    s(kind.equals("shop_validate") ? "validated_detail" : kind.equals("shop_apply") ? "applied_detail" : "saved_detail").getString());
        } else if (kind.equals("shop_export") || kind.equals("shop_languages")) export(data);
        else if (kind.equals("shop_preview")) ShopPreview.open(this, data);
    }

    // Writes the archive received from the server into the global packs export folder
    private void export(JsonObject data) {
        // Any failure, including bad Base64 or an I/O error, is shown as an invalid notice instead
        // of escaping.
        try {
            String name = text(data, "filename");
            // Only letters, digits, underscore and hyphen followed by ".zip" pass, so a name such
            // as "a/b.zip" is rejected.
            if (!name.matches("[a-zA-Z0-9_-]+\\.zip")) throw new IllegalArgumentException("Invalid export filename");
            byte[] bytes = Base64.getDecoder().decode(text(data, "archive"));
            // The size limit is checked on the decoded bytes, not on the Base64 text.
            if (bytes.length > 700_000) throw new IllegalArgumentException("Export too large");
            Path directory = GlobalPacks.root().resolve(".exports").toAbsolutePath().normalize();
            Files.createDirectories(directory);
            // A millisecond timestamp prefix keeps repeated exports of "shop.zip" from overwriting
            // each other, giving names like "<millis>-shop.zip".
            Path output = directory.resolve(System.currentTimeMillis() + "-" + name);
            Files.write(output, bytes);
            AuthorExportFiles.openDirectory(output);
            notice(QuestAuthorScreen.q("export_complete"), output.toString());
        } catch (Exception invalid) {
            notice(s("invalid"), invalid.getMessage());
        }
    }

    @Override
    protected void build() {
        // Directory mode builds only the search box, list and back button.
        if (project == null) { buildDirectory(); return; }
        int x = left + 12;
        // Tabs are 122 wide and placed 130 apart. Switching saves the scroll, then resets it to
        // zero for the new tab.
        for (String tab : java.util.List.of("products", "settings", "translations", "export")) {
            tabButton(s(tab), x, top + 4, 122, 26, page.equals(tab), () -> { remember(); page = tab; scroll = 0; m_232761_(); });
            x += 130;
        }
        if (page.equals("products")) products();
        else if (page.equals("settings")) settings();
        else if (page.equals("translations")) AuthorTranslations.build(this, left + 12, top + 46, right - left - 24, footerTop() - top - 58, locale, value -> locale = value, () -> write("languages"));
        else exports();
        // Footer buttons are placed leftward from the right edge; apply runs only after a
        // confirmation.
        int end = right - 12;
        int y = footerButtonY();
        button(Component.m_237115_("gui.back"), end - 448, y, 92, this::m_7379_);
        button(s("preview"), end - 348, y, 100, () -> write("preview"));
        button(DialogueAuthorScreen.authorText("save"), end - 240, y, 100, () -> write("save"));
        describe(actionButton(label("author_apply"), end - 132, y, 132, controlHeight(), true,
                () -> confirm(s("apply_title"), s("apply_hint"), () -> write("apply"))), s("apply_hint"));
    }

    private void buildDirectory() {
        // Typing resets the scroll and refills the rows directly, instead of rebuilding the whole
        // screen.
        input(left + 12, top + 52, right - left - 64, query, "search", next -> { query = next; scroll = 0; directoryRows(); });
        describe(icon("add_parameter", GuiIcons.ADD, right - 36, top + 53, () -> create(false)), s("new_shop"));
        directory = list(left + 12, top + 88, right - left - 24, footerTop() - top - 100, s("shops"), false).framed();
        directoryRows();
        footerBackButton();
    }

    private void directoryRows() {
        if (directory == null) return;
        String needle = query.toLowerCase(Locale.ROOT);
        // Matching runs against each entry's full JSON text in lowercase, so the query can hit any
        // key or value; an empty query keeps every entry.
        directory.rows(entries.stream().filter(entry -> entry.toString().toLowerCase(Locale.ROOT).contains(needle)).map(entry -> {
            String value = text(entry, "id");
            String display = text(entry, "display_name");
            // A blank display name falls back to the entry's "name" passed to Component.m_237115_.
            return new WandList.Row(display.isBlank() ? Component.m_237115_(text(entry, "name")) : Component.m_237113_(display),
                    Component.m_237113_(value), false, () -> load(value));
        }).toList(), scroll);
    }

    /**
     * Does nothing when no list has been built yet.
     */
    private void remember() { if (directory != null) scroll = directory.scroll(); }

    private JsonObject selected() {
        return selected >= 0 && selected < project.products().size() ? project.products().get(selected).getAsJsonObject() : null;
    }

    /**
     * Uses the current locale's table; a key missing from it is passed to Component.m_237115_
     * instead.
     */
    Component translated(String key) {
        JsonObject lang = project.language(locale);
        return lang.has(key) ? Component.m_237113_(lang.get(key).getAsString()) : Component.m_237115_(key);
    }

    /**
     * An explicit title key wins. Otherwise the title is built from the names of the output value
     * types. If any output fails to parse, or there are no outputs, the product id is used.
     */
    Component productTitle(JsonObject product) {
        String key = text(product, "title");
        if (!key.isBlank()) return translated(key);
        java.util.ArrayList<Component> names = new java.util.ArrayList<>();
        for (JsonElement entry : DialogueAuthorScreen.array(product, "outputs")) {
            try {
                ShopValue value = ShopValue.fromJson(entry.getAsJsonObject());
                names.add(ShopValueTypes.get(value.type()).name(value));
            } catch (RuntimeException invalid) {
                return Component.m_237113_(text(product, "id"));
            }
        }
        return names.isEmpty() ? Component.m_237113_(text(product, "id")) : ShopProduct.defaultTitle(names);
    }

    private void products() {
        int w = 292;
        int x = left + 12;
        // Product search shares the query with the directory and refills only the product rows.
        input(x, top + 46, w - 32, controlHeight(), query, "search", next -> { query = next; scroll = 0; productRows(); });
        // The add icon is disabled at 256 products, matching the guard in addProduct.
        describe(icon("add_parameter", GuiIcons.ADD, x + w - 20, top + 48, this::addProduct),
                s("new_product")).f_93623_ = project.products().size() < 256;
        directory = list(x, top + 80, w, footerTop() - top - 92, s("products"), false).framed();
        productRows();

        int px = x + w + 12;
        int pw = right - 12 - px;
        JsonObject product = selected();
        if (product == null) return;
        // Splits the detail area into two columns with a 12-pixel gap; costs go on the left and
        // outputs on the right.
        int col = (pw - 12) / 2;
        productHeader(product, px, pw, col);
        // For each side, the count button and every preview row open the same values editor.
        for (int i = 0; i < 2; i++) {
            String key = i == 0 ? "costs" : "outputs";
            int at = px + i * (col + 12);
            button(s(key + "_count", DialogueAuthorScreen.array(product, key).size()), at, top + 150, col, () -> values(product, key));
            WandList preview = list(at, top + 182, col, footerTop() - top - 194, s(key), true).framed();
            preview.rows(DialogueAuthorScreen.array(product, key).asList().stream().map(value -> new WandList.Row(ShopValuesScreen.summary(value.getAsJsonObject()),
                    Component.m_237119_(), false, () -> values(product, key))).toList(), 0);
        }
    }

    private void productHeader(JsonObject product, int x, int width, int previewWidth) {
        String key = text(product, "title");
        QuestTextCard card = QuestTextCard.preview(this, s("product_title"), key,
                productTitle(product).getString(), x, top + 46, previewWidth, 84);
        card.headerIcon(QuestAuthorScreen.q("edit_translation"), GuiIcons.SETTINGS,
                QuestAuthorScreen.q("help.edit_translation"), () -> {
                    remember();
                    f_96541_.m_91152_(new AuthorTextScreen(this, s("product_title").getString(), key, next -> {
                        product.addProperty("title", next);
                        changed();
                    }).allowEmptyReference(true));
                });
        card.headerIcon(s("use_product_name"), GuiIcons.RESET, s("use_product_name_hint"), () -> {
            // Does nothing when there is no title. Otherwise it clears the title, passes the old
            // key to project.removeUnusedKey and marks the project dirty.
            if (key.isBlank()) return;
            remember();
            product.addProperty("title", "");
            project.removeUnusedKey(key);
            changed();
            m_232761_();
        }).f_93623_ = !key.isBlank();

        // The controls sit right of the preview card and are split into two columns 8 pixels
        // apart.
        int controlsX = x + previewWidth + 12;
        int controlsWidth = width - previewWidth - 12;
        int column = (controlsWidth - 8) / 2;
        describe(button(Component.m_237113_(text(product, "id")), controlsX, top + 64, column, () -> {
            remember();
            editProductId(product);
        }), s("stable_id_hint"));
        describe(button(categoryName(product), controlsX + column + 8, top + 64, controlsWidth - column - 8,
                () -> { remember(); chooseCategory(product); }), s("category"));
        describe(button(s("stock"), controlsX, top + 92, column, () -> {
            remember();
            // A missing stock object opens as empty. The false flag separates this from the shop
            // refresh editor in settings, which passes true.
            f_96541_.m_91152_(new ShopStockScreen(this, product.has("stock") ? product.getAsJsonObject("stock") : new JsonObject(), false, next -> {
                product.add("stock", next);
                changed();
            }));
        }), s("stock"));
        // Visible and purchasable buttons are stacked 25 pixels apart. An absent condition opens
        // as a true primitive.
        for (int i = 0; i < 2; i++) {
            String condition = i == 0 ? "visible" : "purchasable";
            describe(button(s(condition), controlsX + column + 8, top + 92 + i * 25, controlsWidth - column - 8, () -> {
                remember();
                f_96541_.m_91152_(new WandConditionScreen(this, product.has(condition) ? product.get(condition) : new JsonPrimitive(true), next -> {
                    product.add(condition, next);
                    changed();
                }, 0));
            }), s(condition + "_hint"));
        }
        button(s("discounts_count", DialogueAuthorScreen.array(product, "discounts").size()), controlsX, top + 117, column,
                () -> { remember(); f_96541_.m_91152_(new ShopRulesScreen(this, product, false)); });
    }

    private void productRows() {
        if (directory == null) return;
        java.util.ArrayList<WandList.Row> rows = new java.util.ArrayList<>();
        String needle = query.toLowerCase(Locale.ROOT);
        // The search covers the id joined to the title, so id "product_2" with title "Bread" is
        // matched as "product_2bread".
        for (int i = 0; i < project.products().size(); i++) {
            // A copy of the loop index so the row lambdas each capture their own index.
            int index = i;
            JsonObject product = project.products().get(i).getAsJsonObject();
            String value = text(product, "id");
            Component title = productTitle(product);
            if ((value + title.getString()).toLowerCase(Locale.ROOT).contains(needle)) rows.add(new WandList.Row(
                    title, Component.m_237113_(value), selected == i, () -> { remember(); selected = index; m_232761_(); },
                    Component.m_237113_(value), () -> confirm(s("delete_product"), s("delete_product_hint"), () -> {
                        remember();
                        // After removal the selection clamps to the last row. Deleting index 3 of
                        // 4 selects 2, and deleting the only product gives -1.
                        project.products().remove(index);
                        selected = Math.min(index, project.products().size() - 1);
                        changed();
                        m_232761_();
                    }), i == 0 ? null : () -> move(index, -1),
                    i == project.products().size() - 1 ? null : () -> move(index, 1), null));
        }
        directory.rows(rows, scroll);
    }

    /**
     * Swaps two neighbouring products, and the selection follows the moved product.
     */
    private void move(int index, int delta) {
        remember();
        JsonArray array = project.products();
        JsonElement before = array.get(index);
        array.set(index, array.get(index + delta));
        array.set(index + delta, before);
        selected = index + delta;
        changed();
        m_232761_();
    }

    /**
     * Returns the smallest unused "product_N" starting at 1, so existing ids product_1 and
     * product_3 give product_2.
     */
    private String nextProductId() {
        int i = 1;
        List<String> ids = project.products().asList().stream().map(value -> text(value.getAsJsonObject(), "id")).toList();
        while (ids.contains("product_" + i)) i++;
        return "product_" + i;
    }

    /**
     * A new product gets one emerald as its cost, one bread as its output and an empty stock
     * object, and becomes the selected product.
     */
    private void addProduct() {
        if (project.products().size() >= 256) return;
        remember();
        JsonObject product = new JsonObject();
        product.addProperty("id", nextProductId());
        product.addProperty("title", "");
        for (String key : List.of("costs", "outputs")) {
            JsonArray values = new JsonArray();
            JsonObject value = new JsonObject();
            JsonObject data = new JsonObject();
            value.addProperty("type", "shels_quest_book:item");
            value.addProperty("amount", 1);
            data.addProperty("item", key.equals("costs") ? "minecraft:emerald" : "minecraft:bread");
            value.add("data", data);
            values.add(value);
            product.add(key, values);
        }
        product.add("stock", new JsonObject());
        project.products().add(product);
        selected = project.products().size() - 1;
        changed();
        m_232761_();
    }

    private void editProductId(JsonObject product) {
        f_96541_.m_91152_(new AuthorFormScreen(this, s("product_id").getString(),
                List.of(new AuthorFormScreen.Field(s("product_id").getString(), text(product, "id"))),
                s("stable_id_hint").getString(), values -> {
                    // The input is stripped and passed through ShopJson.localId before the
                    // duplicate check.
                    String next = ShopJson.localId(values.get(0).strip());
                    // The product itself is excluded by identity, so saving an unchanged id is not
                    // treated as a duplicate.
                    if (project.products().asList().stream().map(JsonElement::getAsJsonObject)
                            .anyMatch(value -> value != product && text(value, "id").equals(next))) {
                        throw new IllegalArgumentException(s("duplicate_id").getString());
                    }
                    product.addProperty("id", next);
                    changed();
                }));
    }

    /**
     * Uses the first category whose id matches the product's category; a missing or unmatched id
     * shows "uncategorized".
     */
    private Component categoryName(JsonObject product) {
        String category = text(product, "category");
        return project.categories().asList().stream().map(JsonElement::getAsJsonObject)
                .filter(value -> text(value, "id").equals(category)).findFirst()
                .map(value -> translated(text(value, "title"))).orElse(s("uncategorized"));
    }

    private void chooseCategory(JsonObject product) {
        java.util.ArrayList<AuthorSelectScreen.Entry> choices = new java.util.ArrayList<>();
        // The empty id stands for no category; choosing it removes the field instead of storing an
        // empty string.
        choices.add(new AuthorSelectScreen.Entry("", s("uncategorized"), Component.m_237119_()));
        project.categories().forEach(value -> {
            JsonObject group = value.getAsJsonObject();
            choices.add(new AuthorSelectScreen.Entry(text(group, "id"), translated(text(group, "title")), Component.m_237113_(text(group, "id"))));
        });
        f_96541_.m_91152_(new AuthorSelectScreen(this, s("category").getString(), choices, next -> {
            if (next.isBlank()) product.remove("category");
            else product.addProperty("category", next);
            changed();
        }));
    }

    private void values(JsonObject product, String key) {
        remember();
        // The editor's result replaces the whole array under this key.
        f_96541_.m_91152_(new ShopValuesScreen(this, key, DialogueAuthorScreen.array(product, key), next -> {
            product.add(key, next);
            changed();
        }));
    }

    /**
     * A blank key shows an empty preview instead of a translated blank key.
     */
    void textCard(JsonObject owner, String field, Component title, int x, int y, int width, int height) {
        String key = text(owner, field);
        QuestTextCard.add(this, title, key, key.isBlank() ? "" : translated(key).getString(), x, y,
                width, height, () -> f_96541_.m_91152_(new AuthorTextScreen(this, title.getString(), key, next -> {
                    owner.addProperty(field, next);
                    changed();
                })));
    }

    private void settings() {
        int x = left + 12;
        int y = top + 46;
        // Settings split into two halves; the right half holds the refresh, categories and skins
        // buttons.
        int w = (right - left - 36) / 2;
        int col = (w - 12) / 2;
        int rx = x + w + 12;
        textCard(project.definition(), "title", s("shop_title"), x, y, w, 84);
        // The shop refresh editor opens with the true flag and writes its result back into the
        // definition's "refresh".
        button(s("refresh"), rx, y + 34, col, () -> f_96541_.m_91152_(new ShopStockScreen(this,
                project.definition().has("refresh") ? project.definition().getAsJsonObject("refresh") : new JsonObject(),
                true, next -> { project.definition().add("refresh", next); changed(); })));
        button(s("categories"), rx + col + 12, y + 34, col, () -> f_96541_.m_91152_(new ShopCategoriesScreen(this)));
        button(s("skins"), rx, y + 65, w, () -> f_96541_.m_91152_(new ShopRulesScreen(this, project.definition(), true)));
        int actionWidth = Math.min(180, (right - left - 48) / 3);
        describe(button(s("validate"), x, top + 186, actionWidth, () -> write("validate")), s("validate_hint"));
        button(s("copy_shop"), x + actionWidth + 12, top + 186, actionWidth, () -> create(true));
        actionButton(s("delete_shop"), x + 2 * (actionWidth + 12), top + 186, actionWidth, controlHeight(), false,
                () -> confirm(s("delete_shop"), s("delete_shop_hint"), () -> {
                    JsonObject data = selection();
                    data.addProperty("revision", revision);
                    book.send("shop_delete", data);
                }));
    }

    private void exports() {
        int x = left + 12;
        int y = top + 46;
        // Three columns: data export, resources and languages, and the raw source.
        int w = (right - left - 48) / 3;
        int h = Math.min(250, footerTop() - y - 12);
        AuthorProjectTools.group(this, s("export_data"), s("export_data_hint"), null, x, y, w, h);
        button(s(exportData ? "included" : "excluded"), x + 12, y + 88, w - 24, () -> { exportData = !exportData; m_232761_(); });
        // Export stays inactive while both data and resources are excluded.
        actionButton(s("export_current"), x + 12, y + 130, w - 24, controlHeight(), true, () -> write("export")).f_93623_ = exportData || exportResources;
        x += w + 12;
        AuthorProjectTools.group(this, s("export_resources"), s("export_resources_hint"), null, x, y, w, h);
        button(s(exportResources ? "included" : "excluded"), x + 12, y + 88, w - 24, () -> { exportResources = !exportResources; m_232761_(); });
        button(QuestAuthorScreen.q("export_languages"), x + 12, y + 130, w - 24, () -> write("languages"));
        x += w + 12;
        AuthorProjectTools.group(this, s("source"), s("source_hint"), null, x, y, right - x - 12, h);
        button(QuestAuthorScreen.q("copy_project"), x + 12, y + 88, right - x - 36, () -> {
            // Passes the source JSON text to f_91068_.m_90911_, then shows the copied notice.
            f_96541_.f_91068_.m_90911_(project.source().toString());
            notice(QuestAuthorScreen.q("copied"), QuestAuthorScreen.q("copied_detail").getString());
        });
        button(QuestAuthorScreen.q("advanced"), x + 12, y + 130, right - x - 36,
                () -> f_96541_.m_91152_(new QuestJsonScreen(this, project.source(), next -> { project = new ShopProject(next.getAsJsonObject(), valueSchemas); changed(); })));
    }

    @Override
    protected void content(GuiGraphics g) {
        // In directory mode only the heading is drawn. The open shop's id gets " *" appended while
        // it is dirty.
        if (project == null) { drawText(g, s("shops"), left + 12, top + 16, 0xece9df, right - left - 24); return; }
        g.m_280509_(left + 12, top + 36, right - 12, top + 37, 0xff465563);
        drawText(g, Component.m_237113_(id + (dirty ? " *" : "")), left + 540, top + 11, 0xa5adb7, right - left - 600);
        if (page.equals("products")) {
            // 316 equals the product list's 12-pixel margin, 292-pixel width and 12-pixel gap, so
            // the divider lines up with the layout from build.
            int px = left + 316;
            int pw = right - px - 12;
            g.m_280509_(px - 7, top + 46, px - 6, footerTop() - 12, 0xff465563);
            // With nothing selected, only a prompt is drawn.
            if (selected() == null) { drawText(g, s("select_product"), px, top + 58, 0xa5adb7, pw); return; }
            // Repeats productHeader's layout arithmetic so these labels sit above the id and
            // category buttons.
            int col = (pw - 12) / 2;
            int controlsX = px + col + 12;
            int controlsWidth = pw - col - 12;
            int column = (controlsWidth - 8) / 2;
            drawText(g, s("product_id"), controlsX, top + 46, 0xa5adb7, column);
            drawText(g, s("category"), controlsX + column + 8, top + 46, 0xa5adb7, controlsWidth - column - 8);
            g.m_280509_(px, top + 145, right - 12, top + 146, 0xff465563);
        } else if (page.equals("settings")) {
            int x = left + 12;
            int w = (right - left - 36) / 2;
            headingBar(g, s("shop_rules"), x + w + 12, top + 46, w);
            headingBar(g, s("shop_management"), x, top + 152, right - left - 24);
        } else if (page.equals("translations")) headingBar(g, QuestAuthorScreen.q("dictionary_header", locale), left + 12, top + 88, right - left - 24);
    }


    @Override
    public void m_86600_() {
        // Also calls book.m_86600_, so the owner receives the same call while this screen is
        // shown.
        super.m_86600_();
        book.m_86600_();
    }
}
