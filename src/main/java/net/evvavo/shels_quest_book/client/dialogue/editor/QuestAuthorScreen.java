/*
 * Drives the client side of quest authoring in two modes, chosen by whether project is null: a
 * directory of quest entries sent by the server, and an editor over one QuestProject with five
 * tabs. Every server round trip goes through send, which numbers the request, records the pending
 * action and disables all widgets. receive accepts only the matching reply and dispatches on that
 * action, and m_86600_ abandons a request after 30 seconds. Editor controls open child screens
 * that change the project's definition JSON in place and call changed; write then sends a deep
 * copy with the known revision. The WandEditorContext lookups are forwarded to the owning
 * DialogueAuthorScreen, except that quests() also includes the quest being edited.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.network.client.C2SDialogueAuthorPacket;
import net.evvavo.shels_quest_book.network.server.S2CDialogueAuthorPacket;
import net.evvavo.shels_quest_book.quest.authoring.QuestProject;
import net.evvavo.shels_quest_book.quest.definition.QuestObjectiveRule;
import net.evvavo.shels_quest_book.quest.definition.QuestRepeat;

/**
 * Directory mode and editor mode share one instance. Loading a project or returning to the list
 * only swaps state and rebuilds, so the widgets come from build each time.
 */
class QuestAuthorScreen extends WandScreen implements WandEditorContext {

    /**
     * Parent screen. It supplies the session token that stamps outgoing packets and filters
     * incoming ones, and it answers every context lookup this class forwards.
     */
    final DialogueAuthorScreen book;
    final String pack;
    /**
     * Null while the directory is shown. Most sizing and layout overrides branch on it, for
     * example a panel 600 wide for the list and 844 wide for the editor.
     */
    QuestProject project;
    /**
     * revision is the server's revision string echoed back on save, validate, apply and the
     * language writes. Any reply that carries a revision replaces it, including error replies.
     * locale chooses which language table the text cards read.
     */
    String id = "", revision = "", locale = "zh_cn";
    /**
     * pending holds the action name of the request in flight, or an empty string when nothing is
     * awaited. receive ignores any reply while it is empty.
     */
    private String page = "basic", query = "", pending = "";
    private List<JsonObject> entries = List.of();
    /**
     * Incremented before each send, so the first request carries 1000001. A reply whose number
     * differs from the latest one is dropped.
     */
    private int request = 1_000_000;
    /**
     * waiting blocks further sends and the escape key until a reply or the timeout clears it.
     * expired stays set once the server reports expiry, and from then on every send fails at once.
     */
    private boolean dirty, waiting, expired;
    private long sentAt;
    private WandList directory;

    QuestAuthorScreen(DialogueAuthorScreen book, JsonObject data) {
        super(book, q("title"));
        this.book = book;
        this.pack = s(data, "pack");
        entries(data);
    }

    /**
     * Builds a translatable component under the quest.shels_quest_book.author prefix, so q("save")
     * resolves the key quest.shels_quest_book.author.save.
     */
    static net.minecraft.network.chat.Component q(String path, Object... arguments) {
        return net.minecraft.network.chat.Component.m_237110_("quest.shels_quest_book.author." + path, arguments);
    }

    static String s(JsonObject object, String key) { return DialogueAuthorScreen.string(object, key); }
    static JsonArray array(JsonObject object, String key) { return DialogueAuthorScreen.array(object, key); }
    @Override protected QuestAuthorScreen questAuthor() { return this; }
    @Override protected DialogueAuthorScreen author() { return null; }
    @Override protected WandEditorContext context() { return this; }
    @Override protected boolean isPopup() { return false; }
    @Override protected boolean showsTitle() { return project == null; }
    @Override protected int panelWidth() { return project == null ? 600 : 844; }
    @Override protected int panelHeight() { return 429; }
    @Override protected boolean sizesBackgroundToWindow() { return true; }
    @Override protected int windowMargin() { return 32; }
    @Override protected int layoutWindowMargin() { return 32; }
    @Override protected int controlHeight() { return 28; }
    /**
     * In the editor the quick exit button moves to the tab row at top + 12. The list keeps the
     * parent's position.
     */
    @Override protected int quickExitY() { return project == null ? super.quickExitY() : top + 12; }
    @Override protected boolean showsQuickExit() { return project != null; }
    @Override protected boolean centeredButtonText() { return true; }
    @Override protected float bodyTextScale() { return 1.2F; }
    @Override protected float buttonTextScale(int height) { return 1.25F; }
    @Override protected int footerTop() { return bottom - 54; }
    /**
     * x, end and y give the content area with 12 pixels of side padding, and the body starts 76
     * pixels below the top, under the tabs and the id line.
     */
    int x() { return left + 12; }
    int end() { return right - 12; }
    int y() { return top + 76; }
    int span() { return end() - x(); }
    boolean busy() { return waiting; }
    boolean hasUnsavedChanges() { return dirty; }
    void changed() { dirty = true; }

    /**
     * Opens a project supplied by another screen, not by a reply to this one. Nothing is sent,
     * dirty is reset and the caller picks the starting tab. The caller must rebuild or show this
     * screen afterwards.
     */
    void openIssueProject(JsonObject data, String targetPage) {
        project = new QuestProject(data.getAsJsonObject("project"));
        id = s(data, "id");
        revision = s(data, "revision");
        page = targetPage;
        dirty = false;
    }

    void rebuild() {
        m_232761_();
    }

    /**
     * Copies the "entries" array into an immutable list. When the key is missing the directory
     * becomes empty instead of keeping the old rows.
     */
    private void entries(JsonObject data) {
        ArrayList<JsonObject> rows = new ArrayList<>();
        if (data.has("entries")) data.getAsJsonArray("entries").forEach(element -> rows.add(element.getAsJsonObject()));
        entries = List.copyOf(rows);
    }

    void receive(S2CDialogueAuthorPacket packet, JsonObject data) {
        // Only the reply to the latest request of this session is handled
        if (!packet.token().equals(book.token) || packet.request() != request || pending.isEmpty()) return;
        // The action is captured and cleared before dispatch, so the notice screens opened below
        // can start a new request.
        String action = pending;
        pending = "";
        waiting = false;
        if (data.has("revision")) revision = s(data, "revision");
        // On failure the screen is rebuilt before the notice. With waiting cleared, build
        // re-enables the widgets unless the session has expired, and then they stay disabled.
        if (packet.kind().equals("quest_error") || packet.kind().equals("expired")) {
            expired |= packet.kind().equals("expired");
            rebuild();
            notice(q("failed"), expired ? q("expired") : net.minecraft.network.chat.Component.m_237113_(s(data, "error")));
            return;
        }
        // validate has no case here. A successful validation only falls through to showing this
        // screen again and the notice at the end.
        switch (action) {
            // A list reply, or a delete reply, returns to the directory with the new entries and
            // clears the id, the search text and the unsaved flag.
            case "list", "delete" -> {
                entries(data);
                project = null;
                id = "";
                dirty = false;
                query = "";
            }
            // load, new and copy all answer with a full project and its id, and the editor always
            // opens on the basic tab.
            case "load", "new", "copy" -> {
                project = new QuestProject(data.getAsJsonObject("project"));
                id = s(data, "id");
                dirty = false;
                page = "basic";
            }
            case "save", "apply" -> dirty = false;
            case "export", "languages" -> {
                try {
                    String name = s(data, "filename");
                    // The name must be letters, digits, underscore or hyphen ending in .zip, so it
                    // cannot hold a separator or "..". It is resolved only inside the exports
                    // folder.
                    if (!name.matches("[a-zA-Z0-9_-]+\\.zip")) throw new IllegalArgumentException("导出文件名无效");
                    byte[] bytes = java.util.Base64.getDecoder().decode(s(data, "archive"));
                    // The limit applies to the decoded bytes. Base64 text of about 933,000
                    // characters decodes to about 700,000 bytes.
                    if (bytes.length > 700_000) throw new IllegalArgumentException("导出包过大");
                    Path root = net.evvavo.shels_quest_book.content.pack.GlobalPacks.root()
                            .resolve(".exports").toAbsolutePath().normalize();
                    java.nio.file.Files.createDirectories(root);
                    // The millisecond prefix keeps repeated exports of the same archive name from
                    // colliding, for example a numeric timestamp followed by "-pack.zip".
                    Path output = root.resolve(System.currentTimeMillis() + "-" + name);
                    // Write to a temporary file first so a partial archive never replaces the output
                    Path temp = java.nio.file.Files.createTempFile(root, ".sqb-", ".tmp");
                    try {
                        java.nio.file.Files.write(temp, bytes);
                        java.nio.file.Files.move(temp, output, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        // After a successful move the temp path no longer exists and this does
                        // nothing. If the write or the move throws, it removes the partial temp
                        // file.
                        java.nio.file.Files.deleteIfExists(temp);
                    }
                    AuthorExportFiles.openDirectory(output);
                    // f_91074_ may be null when no world is loaded, so the chat line is skipped
                    // and only the folder is opened.
                    if (net.minecraft.client.Minecraft.m_91087_().f_91074_ != null) {
                        net.minecraft.client.Minecraft.m_91087_().f_91074_.m_213846_(q("exported", output.toString()));
                    }
                } catch (Exception error) {
                    // Any failure in the export path, whether a bad name, bad Base64, oversize
                    // data or IO, becomes a notice. The early return skips reshowing this screen.
                    notice(q("failed"), net.minecraft.network.chat.Component.m_237113_(error.getMessage()));
                    return;
                }
            }
        }
        // This screen is put back first, because notice opens a screen whose parent is this one.
        // The reverse order would hide the notice.
        net.minecraft.client.Minecraft.m_91087_().m_91152_(this);
        if (action.equals("validate")) notice(q("valid"), q("valid_detail"));
        else if (action.equals("apply")) notice(q("applied"), q("applied_detail"));
    }

    /**
     * Base payload for most requests: the pack this screen was opened for and the current quest
     * id, which is empty in the directory.
     */
    private JsonObject selection() {
        JsonObject data = new JsonObject();
        data.addProperty("pack", pack);
        data.addProperty("id", id);
        return data;
    }

    /**
     * Requests are refused while one is in flight, after expiry, or when the serialized JSON
     * exceeds 200,000 characters. In each case nothing is sent and no state changes.
     */
    void send(String action, JsonObject data) {
        if (waiting) return;
        if (expired) {
            notice(q("failed"), q("expired"));
            return;
        }
        if (data.toString().length() > 200_000) {
            notice(q("failed"), q("too_large"));
            return;
        }
        waiting = true;
        pending = action;
        // Start time for the 30-second timeout checked in m_86600_. nanoTime is used because it is
        // unaffected by wall-clock changes.
        sentAt = System.nanoTime();
        net.evvavo.shels_quest_book.network.QuestNetworkHandler.sendToServer(
                new C2SDialogueAuthorPacket(book.token, ++request, "quest_" + action, data.toString()));
        // Clears f_93623_ on every AbstractWidget child so the current layout stays inert until
        // the reply. build repeats this on rebuilds while waiting.
        for (net.minecraft.client.gui.components.events.GuiEventListener child : m_6702_())
            if (child instanceof net.minecraft.client.gui.components.AbstractWidget widget) widget.f_93623_ = false;
    }

    /**
     * prepareTextKeys runs for the current locale before the project source is copied, so the sent
     * copy includes its effects. Later edits do not reach the payload in flight.
     */
    private void write(String action) {
        project.prepareTextKeys(locale);
        JsonObject data = selection();
        data.addProperty("revision", revision);
        data.add("project", project.source().deepCopy());
        send(action, data);
    }

    /**
     * Both helpers open a child screen with this screen as its parent, passing plain strings
     * resolved at call time.
     */
    void notice(net.minecraft.network.chat.Component title, net.minecraft.network.chat.Component text) {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new AuthorNoticeScreen(this, title.getString(), text.getString()));
    }

    void confirm(net.minecraft.network.chat.Component title, net.minecraft.network.chat.Component text, Runnable run) {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new AuthorConfirmScreen(this, title.getString(), text.getString(), run));
    }

    @Override
    protected void build() {
        if (project == null) {
            directory();
            return;
        }
        // The five tabs share the row left of the quick exit button, minus 12 pixels of padding
        // and four gaps of 6.
        int gap = 6, width = (span() - quickExitWidth() - 12 - gap * 4) / 5, at = x();
        for (String tab : List.of("basic", "objectives", "rewards", "translations", "tools")) {
            // Changing tabs keeps the project and the unsaved flag. Only page changes before the
            // rebuild.
            tabButton(q(tab), at, top + 12, width, 28, page.equals(tab), () -> {
                page = tab;
                rebuild();
            });
            at += width + gap;
        }
        // Any page name other than the first four, "tools" included, shows the tools panel.
        switch (page) {
            case "basic" -> basic();
            case "objectives" -> objectives();
            case "rewards" -> rewards();
            case "translations" -> translations();
            default -> tools();
        }
        // Footer buttons are 108 wide and start 12 apart: back at end-468, save at end-348,
        // validate at end-228 and apply at end-108. Apply alone asks for confirmation first.
        button(net.minecraft.network.chat.Component.m_237115_("gui.back"), end() - 468, bottom - 40, 108, this::returnToDirectory);
        describe(button(q("save"), end() - 348, bottom - 40, 108, () -> write("save")), q("help.save"));
        describe(button(q("validate"), end() - 228, bottom - 40, 108, () -> write("validate")), q("help.validate"));
        describe(primaryButton("author_apply", end() - 108, bottom - 40, 108,
                () -> confirm(q("apply"), q("help.apply"), () -> write("apply"))), q("help.apply"));
        // Covers a rebuild while a request is pending, such as a tab change, and the expired
        // state, where the editor stays visible but inert.
        if (waiting || expired)
            for (net.minecraft.client.gui.components.events.GuiEventListener child : m_6702_())
                if (child instanceof net.minecraft.client.gui.components.AbstractWidget widget) widget.f_93623_ = false;
    }

    private void directory() {
        // Each edit to the search box refilters the existing list without rebuilding the screen.
        input(x(), top + 42, span(), 28, query, "search", value -> {
            query = value;
            directoryRows();
        });
        // The list fills from top + 78 down to 90 pixels above the bottom, leaving room for the
        // footer buttons.
        directory = list(x(), top + 78, span(), bottom - top - 168, q("list"), false).framed();
        directoryRows();
        // Back here runs m_7379_, which hands control back to the book because project is null.
        button(net.minecraft.network.chat.Component.m_237115_("gui.back"), end() - 372, bottom - 40, 108, this::m_7379_);
        button(q("graph"), end() - 252, bottom - 40, 108, () -> net.minecraft.client.Minecraft.m_91087_()
                .m_91152_(new QuestGraphScreen(this)));
        button(q("new"), end() - 132, bottom - 40, 132, () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(
                new AuthorFormScreen(this, q("new").getString(), List.of(
                        new AuthorFormScreen.Field(q("file_name").getString(), "new_quest"),
                        new AuthorFormScreen.Field(q("field.title").getString(), "新任务")), q("new_hint").getString(), values -> {
                    // The file name is stripped of surrounding whitespace and the title is sent as
                    // typed. The id in the payload is whatever was selected last, often empty.
                    JsonObject data = selection();
                    data.addProperty("name", values.get(0).strip());
                    data.addProperty("title", values.get(1));
                    send("new", data);
                })));
    }

    private void directoryRows() {
        // Matching is a lowercase substring test over the id, the raw name and the resolved title
        // joined by newlines. An empty query matches every entry.
        String needle = query.toLowerCase(java.util.Locale.ROOT);
        ArrayList<WandList.Row> rows = new ArrayList<>();
        for (JsonObject entry : entries) {
            String key = s(entry, "id"), name = s(entry, "name");
            // A blank name shows the id itself. Otherwise the name is treated as a translation
            // key.
            net.minecraft.network.chat.Component title = name.isBlank()
                    ? net.minecraft.network.chat.Component.m_237113_(key) : net.minecraft.network.chat.Component.m_237115_(name);
            if (!(key + "\n" + name + "\n" + title.getString()).toLowerCase(java.util.Locale.ROOT).contains(needle)) continue;
            // Setting id before sending makes selection() name this entry, and the load reply
            // later confirms it.
            Runnable open = () -> {
                id = key;
                send("load", selection());
            };
            rows.add(new WandList.Row(title, net.minecraft.network.chat.Component.m_237113_(key), false, open,
                    title.m_6881_().m_130946_("\n").m_130946_(key),
                    () -> confirm(q("delete"), q("help.delete"), () -> {
                        id = key;
                        JsonObject data = selection();
                        // Delete sends the revision from the listed entry, not the revision field,
                        // because no project is open in directory mode.
                        data.addProperty("revision", s(entry, "revision"));
                        send("delete", data);
                    }), null, null, open));
        }
        directory.emptyText(q("empty"));
        directory.rows(rows, 0);
    }

    private void basic() {
        JsonObject data = project.definition();
        // Three text cards of equal width with 12-pixel gaps fill the area above the settings
        // band. The card height runs from y() down to 12 pixels above rulesY().
        int cardWidth = (span() - 24) / 3;
        int cardHeight = rulesY() - 12 - y();
        for (String field : QuestProject.TEXT_PARTS) {
            String key = project.textKey(field);
            String text = "";
            // The card shows the project's own text for the current locale, then any client
            // translation for the key, and otherwise an empty string.
            if (project.language(locale).has(key)) text = s(project.language(locale), key);
            else if (net.minecraft.client.resources.language.I18n.m_118936_(key))
                text = net.minecraft.client.resources.language.I18n.m_118938_(key);
            int index = QuestProject.TEXT_PARTS.indexOf(field);
            String original = text;
            QuestTextCard.add(this, q("field." + field), key, original, x() + index * (cardWidth + 12), y(),
                    cardWidth, cardHeight, () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(
                            AuthorTextScreen.quest(this, q("field." + field), key, original, (nextKey, nextText) -> {
                                // Only the key reference is stored. The edited text is not written
                                // into the project here.
                                project.setTextReference(field, nextKey);
                                changed();
                            })));
        }
        // Four buttons per row fill span-24 with 8-pixel gaps and start 12 pixels in. The first
        // row sits 26 pixels below the settings band heading.
        int width = (span() - 48) / 4, at = x() + 12, rowY = rulesY() + 26;
        // A blank category is shown as "main". The tooltip adds a missing-type note when the id is
        // unknown to the client categories.
        net.minecraft.resources.ResourceLocation categoryId =
                net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory.parseCategoryId(
                        s(data, "category").isBlank() ? "main" : s(data, "category"));
        net.minecraft.network.chat.Component categoryName =
                net.minecraft.network.chat.Component.m_237115_(
                        net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories.get(categoryId).name());
        describe(button(q("category", categoryName), at, rowY, width, this::chooseCategory),
                net.minecraft.network.chat.Component.m_237113_(categoryId.toString()).m_130946_("\n")
                        .m_7220_(net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories.contains(categoryId)
                                ? categoryName : q("missing_type")));
        at += width + 8;
        // A blank confirmation displays as "auto". Other values are lowercased before building the
        // value.* key, so "MANUAL" shows the label for manual.
        button(q("confirmation", q("value." + (s(data, "confirmation").isBlank() ? "auto" : s(data, "confirmation").toLowerCase(java.util.Locale.ROOT)))),
                at, rowY, width, () -> choose("confirmation", List.of("auto", "manual", "dialogue")));
        at += width + 8;
        net.minecraft.network.chat.Component repeat =
                q("value." + (s(data, "repeat").isBlank() ? "once" : s(data, "repeat")));
        // For cooldown repeats the label shows the stored duration, falling back to 3600 seconds
        // when that duration does not parse.
        if (s(data, "repeat").equals("cooldown")) repeat =
                q("cooldown_value", QuestRepeat.duration(cooldownSeconds()));
        describe(button(q("repeat", repeat), at, rowY, width,
                        () -> choose("repeat", List.of("once", "always", "daily", "game_day", "cooldown"))),
                q("help.repeat"));
        at += width + 8;
        describe(button(q("notification_icon", notificationIconName()), at, rowY, width, this::chooseNotificationIcon),
                q("help.notification_icon"));
        width = (span() - 48) / 4;
        at = x() + 12;
        rowY += 34;
        // A missing auto_track counts as off, and a click stores the opposite boolean.
        describe(button(q(data.has("auto_track") && data.get("auto_track").getAsBoolean() ? "track_on" : "track_off"),
                at, rowY, width, () -> {
                    data.addProperty("auto_track", !(data.has("auto_track") && data.get("auto_track").getAsBoolean()));
                    changed();
                    rebuild();
                }), q("help.auto_track"));
        button(q("prerequisites"), at + width + 8, rowY, width,
                () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(
                        new QuestArrayScreen(this, data, "prerequisites", "prerequisite")));
        button(q("order"), at + 2 * (width + 8), rowY, width, () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(
                new AuthorFormScreen(this, q("order").getString(), List.of(new AuthorFormScreen.Field(q("order").getString(),
                        s(data, "order").isBlank() ? "0" : s(data, "order"))), q("order_hint").getString(), values -> {
                    // Text that is not an integer makes parseInt throw before the order is
                    // changed.
                    data.addProperty("order", Integer.parseInt(values.get(0).strip()));
                    changed();
                })));
        Button submission = describe(button(q(data.has("submission_location") ? "submission_location_set" : "submission_location"),
                at + 3 * (width + 8), rowY, width, () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(
                        new QuestLocationScreen(this, data.has("submission_location")
                                ? data.getAsJsonObject("submission_location") : null, next -> {
                            // A null result from the location screen removes the key, and any
                            // other result replaces it.
                            if (next == null) data.remove("submission_location");
                            else data.add("submission_location", next);
                            changed();
                        }, q("submission_location"), q("help.submission_location")))),
                q("help.submission_location"));
        // The submission location button is active only when confirmation is "dialogue", compared
        // without case.
        submission.f_93623_ = s(data, "confirmation").equalsIgnoreCase("dialogue");
        callbackButtons(data, List.of("on_accept", "on_ready", "on_complete"), callbacksY() + 26);
    }

    /**
     * Both bands are placed from the footer: with footerTop at bottom-54, callbacks sit at
     * bottom-115 and the settings band at bottom-215.
     */
    private int callbacksY() { return footerTop() - 61; }
    private int rulesY() { return callbacksY() - 100; }

    /**
     * Returns null both when no icon is set and when the stored JSON is rejected, so an invalid
     * value shows as the default id icon.
     */
    private net.evvavo.shels_quest_book.quest.definition.QuestNotificationIcon notificationIcon() {
        if (!project.definition().has("notification_icon")) return null;
        try {
            return net.evvavo.shels_quest_book.quest.definition.QuestNotificationIcon.fromJson(
                    project.definition().get("notification_icon"));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private net.minecraft.network.chat.Component notificationIconName() {
        net.evvavo.shels_quest_book.quest.definition.QuestNotificationIcon icon = notificationIcon();
        if (icon == null) return q("id_icon");
        if (icon.texture() != null) return q("texture_icon");
        // An item id missing from the registry shows its raw id instead of a name.
        net.minecraft.world.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(icon.item());
        return item == null ? net.minecraft.network.chat.Component.m_237113_(icon.item().toString()) : item.m_41466_();
    }

    private void chooseNotificationIcon() {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(this, q("field.notification_icon").getString(), List.of(
                new AuthorSelectScreen.Entry("default", q("use_id_icon"),
                        net.minecraft.network.chat.Component.m_237113_(QuestApi.notificationIcon(id).toString())),
                new AuthorSelectScreen.Entry("item", q("item_icon"), net.minecraft.network.chat.Component.m_237119_()),
                new AuthorSelectScreen.Entry("texture", q("texture_icon"),
                        q("help.notification_texture"))), next -> {
                    // "default" removes the key. The other two choices open a second picker before
                    // anything changes.
                    if (next.equals("default")) setNotificationIcon(null);
                    else if (next.equals("item")) chooseNotificationItem();
                    else editNotificationTexture();
                }));
    }

    private void setNotificationIcon(
            net.evvavo.shels_quest_book.quest.definition.QuestNotificationIcon icon) {
        if (icon == null) project.definition().remove("notification_icon");
        else project.definition().add("notification_icon", icon.toJson());
        changed();
    }

    private void chooseNotificationItem() {
        ArrayList<AuthorSelectScreen.Entry> choices = new ArrayList<>();
        // Offers every registered item except minecraft:air, sorted by resource location so the
        // order is stable between openings.
        net.minecraftforge.registries.ForgeRegistries.ITEMS.getEntries().stream()
                .filter(entry -> !entry.getKey().m_135782_().toString().equals("minecraft:air"))
                .sorted((first, second) -> first.getKey().m_135782_().compareTo(second.getKey().m_135782_()))
                .map(entry -> new AuthorSelectScreen.Entry(entry.getKey().m_135782_().toString(),
                        entry.getValue().m_41466_(),
                        net.minecraft.network.chat.Component.m_237113_(entry.getKey().m_135782_().toString())))
                .forEach(choices::add);
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(
                this, q("item_icon").getString(), choices,
                next -> setNotificationIcon(net.evvavo.shels_quest_book.quest.definition
                        .QuestNotificationIcon.item(net.minecraft.resources.ResourceLocation.parse(next)))));
    }

    private void editNotificationTexture() {
        net.evvavo.shels_quest_book.quest.definition.QuestNotificationIcon icon = notificationIcon();
        // Without a texture icon the field is prefilled from the quest id's namespace, so
        // "mypack:intro" proposes "mypack:textures/gui/quest.png".
        String value = icon != null && icon.texture() != null ? icon.texture().toString()
                : id.substring(0, id.indexOf(':')) + ":textures/gui/quest.png";
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new AuthorFormScreen(this,
                q("texture_icon").getString(), List.of(new AuthorFormScreen.Field(
                q("texture_path").getString(), value)), q("help.notification_texture").getString(),
                values -> setNotificationIcon(net.evvavo.shels_quest_book.quest.definition
                        .QuestNotificationIcon.texture(net.minecraft.resources.ResourceLocation.parse(values.get(0).strip())))));
    }

    private void chooseCategory() {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(this,
                q("field.category").getString(), net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories.all()
                .stream().map(type -> new AuthorSelectScreen.Entry(type.id().toString(),
                        net.minecraft.network.chat.Component.m_237115_(type.name()),
                        net.minecraft.network.chat.Component.m_237113_(type.id().toString()))).toList(), next -> {
                    // The chosen id is stored as-is, and the next rebuild shows its name.
                    project.definition().addProperty("category", next);
                    changed();
                }));
    }

    private void choose(String key, List<String> values) {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(this,
                q("field." + key).getString(), values.stream()
                .map(value -> new AuthorSelectScreen.Entry(value,
                        q("value." + value), key.equals("repeat")
                        ? q("repeat_detail." + value) : net.minecraft.network.chat.Component.m_237119_())).toList(), next -> {
                    // Choosing cooldown stores nothing yet. The repeat value is written only after
                    // a valid duration is entered in editCooldown.
                    if (key.equals("repeat") && next.equals("cooldown")) editCooldown();
                    else {
                        project.definition().addProperty(key, next);
                        changed();
                    }
                }));
    }

    /**
     * A missing or invalid cooldown falls back to 3600 seconds, one hour.
     */
    private int cooldownSeconds() {
        try {
            return QuestRepeat.cooldownFromJson(project.definition());
        } catch (IllegalArgumentException invalid) {
            return 3600;
        }
    }

    private void editCooldown() {
        // The seconds are split for the three fields, so 3725 becomes 1 hour, 2 minutes and 5
        // seconds.
        int seconds = cooldownSeconds();
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new AuthorFormScreen(this,
                q("value.cooldown").getString(), List.of(
                new AuthorFormScreen.Field(q("cooldown_hours").getString(), Integer.toString(seconds / 3600)),
                new AuthorFormScreen.Field(q("cooldown_minutes").getString(), Integer.toString((seconds / 60) % 60)),
                new AuthorFormScreen.Field(q("cooldown_seconds").getString(), Integer.toString(seconds % 60))),
                q("help.cooldown").getString(), values -> {
            int duration;
            try {
                duration = QuestRepeat.duration(values.get(0), values.get(1), values.get(2));
            } catch (IllegalArgumentException invalid) {
                // Rethrown with a translated message, and nothing in the definition changes.
                throw new IllegalArgumentException(q("cooldown_invalid").getString());
            }
            // repeat and cooldown_seconds are written together, so a cooldown repeat always has a
            // duration stored next to it.
            project.definition().addProperty("repeat", "cooldown");
            project.definition().addProperty("cooldown_seconds", duration);
            changed();
        }));
    }

    private void objectives() {
        JsonObject definition = project.definition();
        boolean staged = definition.has("stages");
        describe(button(q(staged ? "flatten_stages" : "enable_stages"), x(), y(), 160, () -> {
            if (staged) {
                confirm(q("flatten_stages"), q("help.flatten_stages"), () -> {
                    // Flattening joins deep copies of every stage's objectives in stage order, so
                    // goals stay independent of the arrays being removed.
                    JsonArray stages = definition.getAsJsonArray("stages");
                    JsonArray goals = new JsonArray();
                    for (JsonElement stage : stages)
                        stage.getAsJsonObject().getAsJsonArray("objectives")
                                .forEach(goal -> goals.add(goal.deepCopy()));
                    // A single stage keeps its own objective rule. Several stages fall back to
                    // ALL, since their separate rules cannot be merged.
                    QuestObjectiveRule rule = stages.size() == 1
                            ? QuestObjectiveRule.fromJson(stages.get(0).getAsJsonObject())
                            : QuestObjectiveRule.ALL;
                    rule.write(definition);
                    definition.remove("stages");
                    definition.add("objectives", goals);
                    changed();
                    net.minecraft.client.Minecraft.m_91087_().m_91152_(this);
                });
            } else {
                // Enabling stages moves the current objectives and any objective_rule into one new
                // stage, so the existing goals survive the switch.
                JsonObject stage = new JsonObject();
                stage.addProperty("id", "stage_1");
                stage.addProperty("title", "第一阶段");
                stage.addProperty("description", "");
                stage.addProperty("notify_on_advance", true);
                stage.add("objectives", definition.remove("objectives"));
                if (definition.has("objective_rule"))
                    stage.add("objective_rule", definition.remove("objective_rule"));
                JsonArray stages = new JsonArray();
                stages.add(stage);
                definition.add("stages", stages);
                changed();
                rebuild();
            }
        }), q(staged ? "help.flatten_stages" : "help.enable_stages"));
        describe(button(q("task_location"), x() + 172, y(), 164,
                        () -> editLocation(this, project.definition())), q("help.tracking_scope"));
        button(q("graph"), x() + 348, y(), 132, () -> net.minecraft.client.Minecraft.m_91087_()
                .m_91152_(new QuestGraphScreen(this)));
        // The list below edits either the stage array or the flat objectives, matching the mode
        // chosen above.
        objectList(project.definition(), staged ? "stages" : "objectives", staged ? "stage" : "objective", y() + 40);
    }

    private void rewards() {
        // Two equal columns with a 12-pixel gap: the left edits first_rewards and the right edits
        // rewards.
        int width = (span() - 12) / 2;
        for (int column = 0; column < 2; column++) {
            String field = column == 0 ? "first_rewards" : "rewards";
            int x = x() + column * (width + 12);
            describe(icon("add_parameter", GuiIcons.ADD, x + width - 24, y() + 2,
                    () -> QuestArrayScreen.add(this, project.definition(), field, "reward")), q("add_reward"));
            describe(actionButton(q("copy_inventory"), x, y() + 34, Math.min(width, 172), 24, false,
                    () -> QuestArrayScreen.copyInventory(this, project.definition(), field)), q("help.copy_inventory"));
            WandList list = list(x, y() + 68, width, bottom - 72 - y() - 68,
                    q(column == 0 ? "first_rewards" : "regular_rewards"), false).framed();
            // The rows get rebuild as their refresh callback, so an edit inside the list redraws
            // the whole page.
            list.rows(QuestArrayScreen.rows(this, project.definition(), field, "reward", this::rebuild), 0);
        }
    }

    /**
     * Shared list editor for objectives and stages. The objective rule button and the
     * copy-inventory button appear only for their matching kinds.
     */
    private void objectList(JsonObject owner, String field, String kind, int y) {
        Button addButton = describe(icon("add_parameter", GuiIcons.ADD, end() - 24, y + 2,
                () -> QuestArrayScreen.add(this, owner, field, kind)), q("add_" + kind));
        if (kind.equals("objective")) QuestArrayScreen.ruleButton(this, owner, addButton);
        if (kind.equals("reward")) describe(actionButton(q("copy_inventory"), end() - 208, y + 1, 172, 22, false,
                () -> QuestArrayScreen.copyInventory(this, owner, field)), q("help.copy_inventory"));
        WandList list = list(x(), y + 30, span(), bottom - 72 - (y + 30), q(field), false).framed();
        list.rows(QuestArrayScreen.rows(this, owner, field, kind, this::rebuild), 0);
    }

    void callbackButtons(JsonObject owner, List<String> events, int y) {
        // Event buttons share span-24 with 8-pixel gaps, so three events each get (span-40)/3.
        int width = (span() - 24 - (events.size() - 1) * 8) / events.size();
        for (int i = 0; i < events.size(); i++) {
            String event = events.get(i);
            // The label count is the size of the event's callback array, or 0 when callbacks or
            // that event is absent.
            int count = owner.has("callbacks") && owner.getAsJsonObject("callbacks").has(event)
                    ? owner.getAsJsonObject("callbacks").getAsJsonArray(event).size() : 0;
            describe(button(q(event, count), x() + 12 + i * (width + 8), y, width, () -> {
                // The callbacks object is created on first click, so the actions screen always has
                // a parent object to edit.
                if (!owner.has("callbacks")) owner.add("callbacks", new JsonObject());
                net.minecraft.client.Minecraft.m_91087_().m_91152_(new AuthorActionsScreen(this,
                        array(owner.getAsJsonObject("callbacks"), event), false, event));
            }), q("help." + event));
        }
    }

    /**
     * Static so other editor screens can reuse it for any JSON owner. The change is reported
     * through the parent's questAuthor.
     */
    static void editLocation(WandScreen parent, JsonObject owner) {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new QuestLocationScreen(parent,
                owner.has("location") ? owner.getAsJsonObject("location") : null, next -> {
            if (next == null) owner.remove("location");
            else owner.add("location", next);
            parent.questAuthor().changed();
        }));
    }

    private void translations() {
        // Changing the locale only updates the field. The language write sends the whole project
        // like the other writes.
        AuthorTranslations.build(this, x(), y(), span(), bottom - 72 - y(), locale, next -> locale = next,
                () -> write("languages"));
    }

    private void tools() {
        AuthorProjectTools.build(this, project.source(), x(), y(), span(), bottom - 72 - y(),
                () -> write("export"), () -> write("languages"), () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(
                        new AuthorFormScreen(this, q("duplicate").getString(),
                                List.of(new AuthorFormScreen.Field(q("file_name").getString(),
                                        id.substring(id.indexOf(':') + 1) + "_copy")),
                                q("new_hint").getString(), values -> {
                                    JsonObject data = selection();
                                    data.addProperty("name", values.get(0));
                                    data.add("project", project.source().deepCopy());
                                    send("copy", data);
                                })),
                () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(
                        new QuestJsonScreen(this, project.definition(), next -> {
                            // Raw JSON edits replace the whole definition object held by the
                            // project.
                            project.replaceDefinition(next.getAsJsonObject());
                            changed();
                        })));
    }

    private void returnToDirectory() {
        // With unsaved changes the user must confirm before the list request drops them.
        if (dirty) confirm(q("return"), q("help.return"), () -> send("list", selection()));
        else send("list", selection());
    }

    void openGraphNode(String target) {
        // A click on the quest already open only switches to its basic tab.
        if (project != null && id.equals(target)) {
            page = "basic";
            rebuild();
            return;
        }
        Runnable open = () -> {
            // The target id goes only into the payload. The id field stays on the current quest
            // until the load reply replaces it.
            JsonObject data = new JsonObject();
            data.addProperty("pack", pack);
            data.addProperty("id", target);
            send("load", data);
        };
        if (dirty) confirm(q("return"), q("help.return"), open);
        else open.run();
    }

    @Override
    public void m_7379_() {
        // Closing is ignored while waiting. In the editor it returns to the list, and in the list
        // it shows the book's contents.
        if (waiting) return;
        if (project != null) returnToDirectory();
        else book.showContents();
    }

    @Override
    protected void content(net.minecraft.client.gui.GuiGraphics g) {
        if (project == null) {
            drawText(g, q("selected_pack", pack), x(), bottom - 77, 0xA5ADB7, span());
            return;
        }
        // The trailing " *" marks unsaved changes after the quest id.
        drawText(g, net.minecraft.network.chat.Component.m_237113_(id + (dirty ? " *" : "")),
                x(), top + 51, 0xE7C98B, span());
        g.m_280509_(x(), top + 66, end(), top + 67, 0xFF465563);
        if (page.equals("basic")) {
            basicGroup(g, q("settings_group"), rulesY());
            basicGroup(g, q("callbacks"), callbacksY());
        } else if (page.equals("translations"))
            headingBar(g, q("dictionary_header", locale), x(), y() + 42, span());
        else if (page.equals("objectives"))
            headingBar(g, q(project.definition().has("stages") ? "stages" : "objectives"), x(), y() + 40, span());
        else if (page.equals("rewards")) {
            int width = (span() - 12) / 2;
            headingBar(g, q("first_rewards"), x(), y(), width);
            headingBar(g, q("regular_rewards"), x() + width + 12, y(), width);
        }
    }

    /**
     * Draws the band behind a settings group with a 2-pixel accent bar at its left edge.
     */
    private void basicGroup(net.minecraft.client.gui.GuiGraphics g, net.minecraft.network.chat.Component title, int y) {
        g.m_280509_(x(), y, end(), y + 20, 0xFF354757);
        g.m_280509_(x(), y, x() + 2, y + 20, 0xFFE7C98B);
        drawText(g, title, x() + 10, y + 4, 0xECE9DF, span() - 20);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Give up on a request the server has not answered within 30 seconds
        if (waiting && System.nanoTime() - sentAt > 30_000_000_000L) {
            waiting = false;
            pending = "";
            rebuild();
            notice(q("failed"), q("timeout"));
        }
    }

    @Override public java.util.List<String> conditionTypes() { return book.conditionTypes(); }
    @Override public JsonObject conditionSchemas() { return book.conditionSchemas(); }

    @Override
    public java.util.List<String> quests() {
        // The open quest is appended when the book does not list it yet, so pickers can still
        // offer the id of a newly created or copied quest.
        java.util.ArrayList<String> ids = new java.util.ArrayList<>(book.quests());
        if (!id.isBlank() && !ids.contains(id)) ids.add(id);
        return java.util.List.copyOf(ids);
    }

    @Override public java.util.List<String> dialogues() { return book.dialogues(); }
    @Override public java.util.Set<String> knownFlags() { return book.knownFlags(); }
    @Override public net.minecraft.network.chat.Component defaultName() { return book.defaultName(); }
    @Override public net.minecraft.network.chat.Component dialogueName(String id) { return book.dialogueName(id); }
    @Override public JsonObject cachedInspection(net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueEditor.Action action, String id) {
        return book.cachedInspection(action, id);
    }
    @Override public JsonObject inspect(net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueEditor.Action action, String id) {
        return book.inspect(action, id);
    }
    @Override public void invalidateInspection(net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueEditor.Action action, String id) {
        book.invalidateInspection(action, id);
    }
    @Override public int inspectionRevision() { return book.inspectionRevision(); }
    @Override public void expireInspections() { book.expireInspections(); }
}
