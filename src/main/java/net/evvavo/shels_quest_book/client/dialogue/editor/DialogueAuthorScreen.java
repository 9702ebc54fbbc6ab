/*
 * Runs the client side of a token-scoped authoring session for dialogue definitions, and also
 * lists packs and dialogues and routes replies to the other author screens. Outgoing requests go
 * through send or inspect. Each one gets a fresh request number, and pending remembers its action.
 * The static receive and receiveExport methods match replies by token and request number. The
 * stored action and the reply kind then decide whether the catalog, the dialogue list, the loaded
 * DialogueProject or a sibling author screen is updated. While a non-inspection request is
 * outstanding, waiting blocks further sends and disables header buttons until a reply, an error or
 * the tick timeout clears it. Edit pages change the project JSON in place and call changed, so the
 * exit and return paths ask before discarding work.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.content.pack.GlobalPacks;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueProject;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueEditor;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SDialogueAuthorPacket;
import net.evvavo.shels_quest_book.network.server.S2CDialogueAuthorPacket;
import net.evvavo.shels_quest_book.network.server.S2CPackExportPacket;

public class DialogueAuthorScreen extends WandScreen implements WandEditorContext {
    private static final int PADDING = 12;
    private static final int GAP = 12;
    private static final int NODE_WIDTH = 210;
    private static final int FLOW_WIDTH = 232;
    private static final int NAV_Y = 12;
    private static final int NAV_WIDTH = 112;
    private static final int NAV_HEIGHT = 28;
    private static final int NAV_GAP = 4;
    private static final int CONTENT_Y = 60;
    /**
     * Session token taken from the opening packet. Every outgoing packet carries it, and receive
     * ignores replies whose token differs from it.
     */
    final UUID token;
    /**
     * Info object for each pack key from the latest catalog. It is cleared and refilled on every
     * catalog call and read for the descriptions shown in pack rows.
     */
    private final Map<String, JsonObject> packInfo = new HashMap<>();
    /**
     * Maps request number to action name for replies still expected. receive removes the entry
     * first, so a reply with an unknown or already used number is dropped. Inspection requests are
     * stored as "inspect:" plus their cache key.
     */
    private final Map<Integer, String> pending = new HashMap<>();
    /**
     * Inspection results keyed as action name, a colon, then id. A timed-out request leaves an
     * object whose only property is "error" set to "timeout".
     */
    private final Map<String, JsonObject> inspections = new HashMap<>();
    /**
     * Inspection requests in flight, keyed like inspections, with the System.nanoTime value at
     * sending. expireInspections uses that value to time them out after ten seconds.
     */
    private final Map<String, Long> inspecting = new HashMap<>();
    DialogueProject project;
    /**
     * locale picks which project language table text reads. revision is the server revision echoed
     * back on write, and receive replaces it after save, apply, load and some errors.
     */
    String pack = "", id = "", node = "", locale = "zh_cn", revision = "";
    List<String> actions = List.of(), parameters = List.of();
    JsonObject conditionSchemas = new JsonObject(), actionSchemas = new JsonObject();
    JsonObject objectiveSchemas = new JsonObject(), rewardSchemas = new JsonObject();
    JsonObject registryTargets = new JsonObject();
    List<String> objectiveTypes = List.of(), rewardTypes = List.of();
    /**
     * Set from the catalog. When true, opening a pack or going back from the dialogue list shows
     * AuthorContentScreen instead of requesting the dialogue list.
     */
    private boolean bookEditor;
    private List<String> packs = List.of(), conditions = List.of(), quests = List.of(), dialogues = List.of();
    private List<JsonObject> entries = List.of();
    /**
     * "packs" and "dialogues" are the catalog pages. "nodes", "settings" and "translations" are
     * editor tabs, and build sends every other page value to exports.
     */
    private String page = "packs";
    private String query = "", worldQuery = "", globalQuery = "";
    /**
     * request only grows, so each request number is unique in this session. revisionCounter is
     * bumped by edits and inspection changes and is reported through inspectionRevision.
     * nodeColumn (0 to 2) marks the highlighted column on the nodes page.
     */
    private int request, revisionCounter, nodeColumn;
    private boolean dirty, waiting;
    /**
     * System.nanoTime of the last send or export chunk. The tick timeout measures from here.
     */
    private long sentAt;
    /**
     * Pack tools screen that sent the last pack_ request. pack_ replies reopen it or pass data to
     * it.
     */
    private AuthorPackToolsScreen packTools;
    private WandList mainList, globalList, messageList, choiceList;
    /**
     * Scroll offsets saved by rememberScroll and restored when lists are rebuilt. Setting one to
     * Double.MAX_VALUE makes the next rebuild show the end of the list after an append.
     */
    private double nodeScroll, messageScroll, choiceScroll;
    /**
     * Buttons disabled while waiting. build replaces this list, and send turns each one off.
     */
    private List<Button> headerButtons = List.of();

    /**
     * Only the static receive builds this screen, when a reply of kind "open" arrives. The catalog
     * in that reply fills the pack list and schemas.
     */
    DialogueAuthorScreen(S2CDialogueAuthorPacket packet, JsonObject catalog) {
        super(null, Component.m_237115_("dialogue.shels_quest_book.author.title"));
        token = packet.token();
        catalog(catalog);
    }

    static Component authorText(String key, Object... args) {
        return Component.m_237110_("dialogue.shels_quest_book.author." + key, args);
    }

    /**
     * Returns "" for a missing key, so callers can test isBlank instead of null.
     */
    static String string(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    /**
     * Creates and attaches an empty array when the key is missing. Callers can then append to the
     * returned array and the change lands in the owning object, even when they only meant to read
     * its size.
     */
    static JsonArray array(JsonObject json, String key) {
        if (!json.has(key)) json.add(key, new JsonArray());
        return json.getAsJsonArray(key);
    }

    /**
     * A missing key gives an empty list. The result is an immutable copy, detached from the JSON.
     */
    static List<String> strings(JsonObject json, String key) {
        ArrayList<String> result = new ArrayList<>();
        if (json.has(key)) json.getAsJsonArray(key).forEach(item -> result.add(item.getAsString()));
        return List.copyOf(result);
    }

    /**
     * Handles export chunks only when the current WandScreen's author has the same token and the
     * request is pending as "export_pack". If AuthorPackDownload.append returns null, the request
     * stays pending and waiting stays set, so later chunks for the same request continue the
     * download.
     */
    public static void receiveExport(S2CPackExportPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof WandScreen screen)) return;
        DialogueAuthorScreen author = screen.author();
        if (author == null || !author.token.equals(packet.token())
                || !"export_pack".equals(author.pending.get(packet.request()))) return;
        // Resetting sentAt on each chunk restarts the 120-second export timeout in the tick, so a
        // long but active download is not cut off.
        author.sentAt = System.nanoTime();
        try {
            Path output = AuthorPackDownload.append(author, packet);
            if (output == null) return;
            AuthorExportFiles.openDirectory(output);
            author.waiting = false;
            author.pending.remove(packet.request());
            author.m_232761_();
            screen.refreshLayout();
            if (mc.f_91074_ != null) mc.f_91074_.m_213846_(QuestAuthorScreen.q("exported", output.toString()));
            mc.m_91152_(new AuthorNoticeScreen(screen, QuestAuthorScreen.q("export_complete").getString(), QuestAuthorScreen.q("exported", output.toString()).getString()));
        } catch (Exception failure) {
            AuthorPackDownload.cancel();
            author.waiting = false;
            author.pending.remove(packet.request());
            author.m_232761_();
            screen.refreshLayout();
            mc.m_91152_(new AuthorNoticeScreen(screen, QuestAuthorScreen.q("failed").getString(), failure.getMessage()));
        }
    }

    /**
     * Routes one server reply. "open" always opens a new editor. A QuestGraphScreen gets every
     * other reply. The quest author screen takes quest_ and expired kinds. Everything else must
     * match this screen's token and a pending request. A reply with unparsable JSON, or any
     * exception inside the handlers, ends in the catch block.
     */
    public static void receive(S2CDialogueAuthorPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        try {
            JsonObject data = JsonParser.parseString(packet.body()).getAsJsonObject();
            // An "open" reply replaces whatever screen is current, before any token or pending
            // check.
            if (packet.kind().equals("open")) {
                mc.m_91152_(new DialogueAuthorScreen(packet, data));
                return;
            }
            // The graph screen receives the packet and parsed data without a token check at this
            // level.
            if (mc.f_91080_ instanceof QuestGraphScreen graph) {
                graph.receive(packet, data);
                return;
            }
            if (!(mc.f_91080_ instanceof WandScreen screen)) return;
            if (screen.questAuthor() != null && (packet.kind().startsWith("quest_") || packet.kind().equals("expired"))) {
                screen.questAuthor().receive(packet, data);
                return;
            }
            // When a quest author screen is open, its book field is the dialogue author that owns
            // the token and pending map. Otherwise the current screen's author is used.
            DialogueAuthorScreen author = screen.questAuthor() != null ? screen.questAuthor().book : screen.author();
            if (author == null || !author.token.equals(packet.token())) return;
            // Removing before handling means a duplicate reply for the same request number finds
            // nothing and is ignored.
            String pending = author.pending.remove(packet.request());
            if (pending == null) return;
            // quest_list opens the quest catalog, or a notice for an expired session or a
            // quest_error with its error text.
            if (pending.equals("quest_list")) {
                author.waiting = false;
                author.m_232761_();
                if (packet.kind().equals("expired")) mc.m_91152_(new AuthorNoticeScreen(author, "作者会话已过期", "请关闭界面并重新使用任务书魔杖。"));
                else if (packet.kind().equals("quest_error")) mc.m_91152_(new AuthorNoticeScreen(author, "任务目录未能打开", string(data, "error")));
                else mc.m_91152_(new QuestAuthorScreen(author, data));
                return;
            }
            if (packet.kind().equals("expired")) {
                author.waiting = false;
                author.m_232761_();
                mc.m_91152_(new AuthorNoticeScreen(screen, "编辑会话已过期", "请先备份草稿，再关闭并重新打开魔杖。"));
                return;
            }
            // Inspection replies never set or clear waiting, because inspect sends without going
            // through send. substring(8) drops the "inspect:" prefix, so
            // "inspect:INSPECT_DIALOGUE:x" becomes "INSPECT_DIALOGUE:x". Bumping revisionCounter
            // lets inspection users notice the new data.
            if (pending.startsWith("inspect:")) {
                String key = pending.substring(8);
                author.inspecting.remove(key);
                author.inspections.put(key, data);
                author.revisionCounter++;
                return;
            }
            // Every reply that gets past here ends the wait, whatever its kind.
            author.waiting = false;
            // Pack tool replies: errors show a notice. Other kinds need a remembered packTools
            // screen and are otherwise dropped. Results and renames reopen that screen with the
            // data, pack_open navigates to the reported issue, and pack_repaired shows a notice on
            // top of it.
            if (pending.startsWith("pack_")) {
                if (screen instanceof AuthorPackToolsScreen tools) author.packTools = tools;
                if (packet.kind().equals("error") || packet.kind().equals("quest_error")) mc.m_91152_(new AuthorNoticeScreen(screen, AuthorPackToolsScreen.t("failed").getString(), string(data, "error")));
                else if (author.packTools == null) return;
                else if (packet.kind().equals("pack_results")) { mc.m_91152_(author.packTools); author.packTools.receive(data); }
                else if (packet.kind().equals("pack_renamed")) { mc.m_91152_(author.packTools); author.packTools.renamed(data); }
                else if (packet.kind().equals("pack_open")) AuthorIssueNavigation.open(author.packTools, author, data);
                else if (packet.kind().equals("pack_repaired")) mc.m_91152_(new AuthorNoticeScreen(author.packTools, AuthorPackToolsScreen.t("repaired").getString(), AuthorPackToolsScreen.t("repaired_detail").getString()));
                return;
            }
            // && binds tighter than ||, so an "error" reply always enters this branch. A
            // "quest_error" reply enters only while a category, shop or encyclopedia author screen
            // is open.
            if (packet.kind().equals("error") || packet.kind().equals("quest_error") && (screen.categoryAuthor() != null || screen.shopAuthor() != null || screen.encyclopediaAuthor() != null)) {
                // A failed export_pack also stops the partial download, so the tick timeout and
                // later chunks have nothing left to continue.
                if (pending.equals("export_pack")) {
                    AuthorPackDownload.cancel();
                    screen.refreshLayout();
                }
                // Some errors carry the server's current revision. Storing it keeps the next write
                // from repeating a stale revision.
                if (data.has("revision")) author.revision = string(data, "revision");
                author.m_232761_();
                mc.m_91152_(new AuthorNoticeScreen(screen, pending.equals("validate") ? "定义检查未通过" : "操作未完成", string(data, "error")));
                return;
            }
            // The encyclopedia_, shop_ and category_ kinds open their author screen when none is
            // current, and otherwise pass the kind and data to the open one.
            if (packet.kind().startsWith("encyclopedia_")) {
                EncyclopediaAuthorScreen encyclopedia = screen.encyclopediaAuthor();
                if (encyclopedia == null) { mc.m_91152_(new EncyclopediaAuthorScreen(author, data)); return; }
                encyclopedia.receive(packet.kind(), data);
                return;
            }
            if (packet.kind().startsWith("shop_")) {
                ShopAuthorScreen shop = screen.shopAuthor();
                if (shop == null) { mc.m_91152_(new ShopAuthorScreen(author, data)); return; }
                shop.receive(packet.kind(), data);
                // The shop screen is shown only if receive left the original screen current and
                // that screen is not the shop itself. This keeps a screen that receive opened in
                // front.
                if (mc.f_91080_ == screen && screen != shop) mc.m_91152_(shop);
                return;
            }
            if (packet.kind().startsWith("category_")) {
                CategoryAuthorScreen category = screen.categoryAuthor();
                if (category == null) { mc.m_91152_(new CategoryAuthorScreen(author, data)); return; }
                category.receive(packet.kind(), data);
                if (mc.f_91080_ == screen && screen != category) mc.m_91152_(category);
                return;
            }
            switch (packet.kind()) {
                // These kinds all return a fresh catalog. Going back to the packs page with no
                // project or pack selected keeps the view consistent with the new pack list.
                case "catalog", "create_pack", "delete_pack", "configure_pack" -> { author.catalog(data); author.page = "packs"; author.project = null; author.pack = ""; author.query = ""; }
                // Opens a form for the pack description. The revision from this reply is captured
                // in the closure, so configure_pack sends the revision the form was built from.
                case "inspect_pack" -> {
                    String key = string(data, "pack");
                    String configRevision = string(data, "revision");
                    author.m_232761_();
                    // The title shows the key after its first '/', so "global/town" shows "town".
                    // A key without '/' gives indexOf -1 and shows in full.
                    mc.m_91152_(new AuthorFormScreen(author, "配置数据包 · " + key.substring(key.indexOf('/') + 1),
                            List.of(new AuthorFormScreen.Field("数据包说明", string(data, "description"))),
                            "标识：" + key + "；修改说明不会改变命名空间。", values -> {
                        JsonObject update = new JsonObject();
                        update.addProperty("pack", key);
                        update.addProperty("revision", configRevision);
                        update.addProperty("description", values.get(0));
                        author.send("configure_pack", update);
                    }));
                    // Returning here skips relayout and the warnings notice, so the form stays on
                    // top.
                    return;
                }
                // A dialogue list, or the list that follows a deletion, resets the selection and
                // clears dirty, because no project is open any more.
                case "list", "delete_dialogue" -> {
                    ArrayList<JsonObject> list = new ArrayList<>();
                    data.getAsJsonArray("entries").forEach(item -> list.add(item.getAsJsonObject()));
                    author.entries = List.copyOf(list);
                    author.page = "dialogues";
                    author.query = "";
                    author.project = null;
                    author.dirty = false;
                    author.id = "";
                }
                // A loaded, new or copied project starts on its entry node with all scrolls and
                // the column highlight reset. revision comes from the reply, so the first save
                // matches the server.
                case "load", "new", "copy" -> {
                    author.project = new DialogueProject(data.getAsJsonObject("project"));
                    author.pack = string(data, "pack");
                    author.id = string(data, "id");
                    author.revision = string(data, "revision");
                    author.node = string(author.project.definition(), "entry_node");
                    author.page = "nodes";
                    author.dirty = false;
                    author.query = "";
                    author.choiceScroll = 0;
                    author.messageScroll = 0;
                    author.nodeScroll = 0;
                    author.nodeColumn = 0;
                }
                case "save", "apply" -> { author.revision = string(data, "revision"); author.dirty = false; }
                // Writes an inline archive under the global packs root in ".exports". The name
                // must be letters, digits, '_' or '-' ending in ".zip", so "intro_v2.zip" passes
                // and "../a.zip" throws. More than 700000 decoded bytes also throws. The output is
                // prefixed with currentTimeMillis, so repeat exports do not collide.
                case "export", "languages" -> {
                    String name = string(data, "filename");
                    if (!name.matches("[a-zA-Z0-9_-]+\\.zip")) throw new IllegalArgumentException("导出文件名无效");
                    Path directory = GlobalPacks.root().resolve(".exports").toAbsolutePath().normalize();
                    Files.createDirectories(directory);
                    byte[] bytes = Base64.getDecoder().decode(string(data, "archive"));
                    if (bytes.length > 700_000) throw new IllegalArgumentException("导出包过大");
                    Path output = directory.resolve(System.currentTimeMillis() + "-" + name);
                    Path temp = Files.createTempFile(directory, ".sqb-", ".tmp");
                    // The bytes go to a temp file first and are then moved into place. After a
                    // successful move, deleteIfExists finds nothing; after a failed write, it
                    // removes the partial temp file.
                    try { Files.write(temp, bytes); Files.move(temp, output, StandardCopyOption.REPLACE_EXISTING); }
                    finally { Files.deleteIfExists(temp); }
                    AuthorExportFiles.openDirectory(output);
                    if (mc.f_91074_ != null) mc.f_91074_.m_213846_(Component.m_237113_("已导出：" + output));
                }
                // Kinds such as "validate" fall through to relayout and the warnings check below.
                default -> {
                }
            }
            // Rebuilds the screen for the updated state before any notice is opened on top of it.
            author.relayout();
            // Any non-empty warnings array becomes one notice, with each warning on its own
            // bullet. The heading differs for delete_ actions, where the files are already gone.
            if (data.has("warnings") && !data.getAsJsonArray("warnings").isEmpty()) {
                StringBuilder warnings = new StringBuilder(pending.startsWith("delete_") ? "文件已移除，但有以下警告：" : "定义检查通过，但有以下警告：");
                for (JsonElement warning : data.getAsJsonArray("warnings")) warnings.append("\n\n• ").append(warning.getAsString());
                mc.m_91152_(new AuthorNoticeScreen(author, pending.startsWith("delete_") ? "资源重载警告" : "定义检查警告", warnings.toString()));
            } else if (packet.kind().equals("validate")) {
                mc.m_91152_(new AuthorNoticeScreen(screen, "定义检查通过", "未发现定义错误或警告。"));
            }
        } catch (Exception e) {
            if (mc.f_91080_ instanceof WandScreen screen && screen.author() != null) {
                screen.author().waiting = false;
                screen.author().m_232761_();
                mc.m_91152_(new AuthorNoticeScreen(screen, "对话编辑响应无效", e.getMessage() == null ? "无法读取服务端响应。" : e.getMessage()));
            }
        }
    }

    @Override protected WandEditorContext context() { return this; }
    @Override protected DialogueAuthorScreen author() { return this; }
    @Override protected boolean isPopup() { return false; }
    @Override protected boolean showsTitle() { return false; }
    @Override protected int windowMargin() { return 32; }
    @Override protected int layoutWindowMargin() { return 32; }
    @Override protected boolean sizesBackgroundToWindow() { return true; }
    @Override protected boolean centeredButtonText() { return true; }
    @Override protected float buttonTextScale(int height) { return 1.25F; }
    @Override protected float bodyTextScale() { return 1.2F; }
    @Override protected int controlHeight() { return 28; }
    @Override protected int quickExitY() { return top + PADDING; }
    /**
     * The quick-exit control shows only inside the project editor, not on the pack or dialogue
     * catalog.
     */
    @Override protected boolean showsQuickExit() { return project != null && !catalogPage(); }
    private boolean catalogPage() { return List.of("packs", "dialogues").contains(page); }
    /**
     * The packs page is 680 wide, with two lists side by side. The dialogue list is 600 wide and
     * the editor 844.
     */
    @Override protected int panelWidth() { return catalogPage() ? page.equals("packs") ? 680 : 600 : 844; }
    @Override protected int panelHeight() { return 429; }

    /**
     * Hands this screen to m_91152_ on f_96541_ again, so the whole layout is rebuilt from the
     * current state.
     */
    private void relayout() {
        f_96541_.m_91152_(this);
    }

    @Override protected int framePadding() { return PADDING; }
    @Override protected int footerTop() { return bottom - 54; }
    private int contentX() { return left + PADDING; }
    private int contentEnd() { return right - PADDING; }
    private int contentTop() { return top + (catalogPage() ? 52 : CONTENT_Y); }
    private int contentBottom() { return bottom - (catalogPage() ? 56 : 68); }
    private int contentHeight() { return contentBottom() - contentTop(); }
    /**
     * The three node-page columns: node list at contentX, messages from messageX to messageEnd,
     * flow at flowX. If the content spans 820 pixels (an 844 panel less 12 padding on each side),
     * messageX is 222 in, flowX is 588 in and the message column is 354 wide.
     */
    private int messageX() { return contentX() + NODE_WIDTH + GAP; }
    private int flowX() { return contentEnd() - FLOW_WIDTH; }
    private int messageEnd() { return flowX() - GAP; }
    private int footerY() { return bottom - 40; }

    private Button explain(Button button, String key) {
        return describe(button, authorText("help." + key));
    }
    /**
     * Every edit path calls this. dirty drives the return and exit confirmations, and
     * revisionCounter lets inspection users notice the change.
     */
    void changed() { dirty = true; revisionCounter++; }
    boolean busy() { return waiting; }
    void rebuild() { m_232761_(); }
    /**
     * Jumps to a node's editor and resets the message and choice scroll, since those offsets
     * belong to the previous node.
     */
    void editNode(String node) { this.node = node; page = "nodes"; choiceScroll = 0; messageScroll = 0; }
    /**
     * Returns the live node object, so edits go straight into the project. It is null when node
     * names no existing node.
     */
    JsonObject currentNode() { return project.nodes().getAsJsonObject(node); }
    /**
     * Looks the key up in the project's language table for locale first, then in the game-wide
     * Language. The second lookup may return raw itself for plain text.
     */
    String text(String raw) {
        JsonObject language = project.language(locale);
        return language.has(raw) ? language.get(raw).getAsString() : Language.m_128107_().m_6834_(raw);
    }

    /**
     * Catalog lists come from data and become empty when their key is missing. Schema objects are
     * kept from before when absent, and stored by reference when present; only registry_targets is
     * deep-copied.
     */
    private void catalog(JsonObject data) {
        if (data.has("registry_targets")) registryTargets = data.getAsJsonObject("registry_targets").deepCopy();
        if (data.has("book_editor")) bookEditor = data.get("book_editor").getAsBoolean();
        objectiveTypes = strings(data, "objective_types");
        rewardTypes = strings(data, "reward_types");
        ArrayList<String> next = new ArrayList<>();
        packInfo.clear();
        if (data.has("packs")) data.getAsJsonArray("packs").forEach(item -> {
            JsonObject info = item.getAsJsonObject();
            String key = string(info, "key");
            next.add(key);
            packInfo.put(key, info);
        });
        packs = List.copyOf(next);
        conditions = strings(data, "conditions");
        actions = strings(data, "actions");
        parameters = strings(data, "parameters");
        quests = strings(data, "quests");
        dialogues = strings(data, "dialogues");
        if (data.has("condition_schemas")) conditionSchemas = data.getAsJsonObject("condition_schemas");
        if (data.has("objective_schemas")) objectiveSchemas = data.getAsJsonObject("objective_schemas");
        if (data.has("reward_schemas")) rewardSchemas = data.getAsJsonObject("reward_schemas");
        if (data.has("action_schemas")) actionSchemas = data.getAsJsonObject("action_schemas");
    }

    /**
     * Sends at most one request at a time. Calls made while waiting are dropped silently. Bodies
     * over 200000 characters show a notice and are never sent. The request counter is incremented
     * before being stored, so pending and the packet use the same new number.
     */
    void send(String action, JsonObject body) {
        if (waiting) return;
        String json = body.toString();
        if (json.length() > 200_000) { notice("编辑内容过大", "请拆分对话或复制源文件备份。"); return; }
        waiting = true;
        sentAt = System.nanoTime();
        pending.put(++request, action);
        QuestNetworkHandler.sendToServer(new C2SDialogueAuthorPacket(token, request, action, json));
        // Disabling the header buttons stops a second action while waiting. build repeats this for
        // buttons it recreates during the wait.
        headerButtons.forEach(button -> button.f_93623_ = false);
    }

    private JsonObject selection() {
        JsonObject data = new JsonObject();
        data.addProperty("pack", pack);
        data.addProperty("id", id);
        return data;
    }

    /**
     * Sends the whole project source with the last known revision. It does nothing without a
     * project, and it checks size here so the oversize notice can tell the author to split the
     * dialogue.
     */
    void write(String action) {
        if (project == null) { return; }
        JsonObject data = selection();
        data.addProperty("revision", revision);
        data.add("project", project.source().deepCopy());
        if (data.toString().length() > 200_000) { notice("编辑内容过大", "请拆分对话。"); return; }
        send(action, data);
    }

    private void notice(String title, String text) {
        f_96541_.m_91152_(new AuthorNoticeScreen(this, title, text));
    }

    void confirm(String title, String description, Runnable run) {
        f_96541_.m_91152_(new AuthorConfirmScreen(this, title, description, run));
    }

    /**
     * Clears the list references first, so catalogRows and rememberScroll do not act on lists from
     * the previous layout when this page does not create them.
     */
    @Override protected void build() {
        choiceList = null; messageList = null; globalList = null; mainList = null;
        ArrayList<Button> buttons = new ArrayList<>();
        if (project != null && !List.of("packs", "dialogues").contains(page)) {
            int x = contentX();
            for (String tab : List.of("nodes", "settings", "translations", "export")) {
                // Each tab saves the current scroll offsets before switching, so returning to
                // nodes or settings restores where the author was.
                buttons.add(tabButton(authorText(tab), x, top + NAV_Y, NAV_WIDTH, NAV_HEIGHT, page.equals(tab), () -> { rememberScroll(); page = tab; m_232761_(); }));
                x += NAV_WIDTH + NAV_GAP;
            }
            if (page.equals("nodes")) nodes();
            else if (page.equals("settings")) settings();
            else if (page.equals("translations")) translations();
            else exports();
            // Four 108-wide footer buttons start 468, 348, 228 and 108 left of contentEnd, leaving
            // a 12-pixel gap between them.
            buttons.add(explain(button(Component.m_237115_("gui.back"), contentEnd() - 468, footerY(), 108,
                    this::returnToDirectory), "return"));
            buttons.add(explain(actionButton(authorText("save"), contentEnd() - 348, footerY(), 108, 28, false,
                    () -> write("save")), "save"));
            buttons.add(explain(actionButton(authorText("validate"), contentEnd() - 228, footerY(), 108, 28, false,
                    () -> write("validate")), "validate"));
            // Apply asks for confirmation first because it overwrites the pack's definition and
            // reloads server resources.
            buttons.add(explain(actionButton(label("author_apply"), contentEnd() - 108, footerY(), 108, 28, true,
                    () -> confirm("应用对话定义", "将覆盖此数据包中的同 ID 定义并重载服务端资源。草稿也将保存。"
                            + "其他数据包有同 ID 时，最终采用资源包优先级最高的内容。", () -> write("apply"))), "apply"));
        } else {
            if (page.equals("dialogues")) {
                input(contentX(), contentTop(), contentEnd() - contentX(), 28, query, "search", value -> { query = value; catalogRows(); });
            } else {
                // The packs page splits the width into two equal search fields, with GAP between
                // them. Each field filters its own list.
                int searchWidth = (contentEnd() - contentX() - GAP) / 2;
                input(contentX(), contentTop(), searchWidth, 28, worldQuery, "search_world_packs", value -> { worldQuery = value; catalogRows(); });
                input(contentX() + searchWidth + GAP, contentTop(), searchWidth, 28, globalQuery, "search_global_packs", value -> { globalQuery = value; catalogRows(); });
            }
            int areaTop = contentTop() + 36;
            int listWidth = page.equals("packs") ? (contentEnd() - contentX() - GAP) / 2 : contentEnd() - contentX();
            // Lists start 24 below the area top, leaving room for the area heading that content
            // draws.
            mainList = list(contentX() + 1, areaTop + 24, listWidth - 2, contentBottom() - areaTop - 25,
                    f_96539_, false);
            if (page.equals("packs")) {
                globalList = list(contentX() + listWidth + GAP + 1, areaTop + 24, listWidth - 2,
                        contentBottom() - areaTop - 25, f_96539_, false);
            }
            catalogRows();
            // Back from the dialogue list goes to the content screen in book mode or requests a
            // fresh catalog. Back from the packs page closes through m_7379_.
            buttons.add(button(Component.m_237115_("gui.back"), contentEnd() - 252, footerY(), 108, () -> {
                if (page.equals("dialogues")) {
                    if (bookEditor) showContents();
                    else send("catalog", new JsonObject());
                }
                else m_7379_();
            }));
            buttons.add(button(authorText(page.equals("packs") ? "new_pack" : "new_dialogue"), contentEnd() - 132, footerY(), 132, this::create));
        }
        headerButtons = List.copyOf(buttons);
        if (waiting) headerButtons.forEach(button -> button.f_93623_ = false);
    }

    /**
     * Leaving the editor reloads the dialogue list, which drops the project. Unsaved edits must be
     * confirmed first.
     */
    private void returnToDirectory() {
        Runnable list = () -> send("list", selection());
        if (dirty) confirm("返回目录", "尚有未保存修改。返回目录会离开当前编辑页面；请先保存草稿。确认仍要返回？", list);
        else list.run();
    }

    /**
     * Rebuilds rows for the current catalog page without a full relayout, so typing in a search
     * field keeps focus. The dialogue search uses query. Pack rows use worldQuery or globalQuery,
     * depending on the "global/" prefix.
     */
    private void catalogRows() {
        if (mainList == null || !List.of("packs", "dialogues").contains(page)) return;
        String search = query.toLowerCase(Locale.ROOT);
        ArrayList<WandList.Row> rows = new ArrayList<>();
        if (page.equals("packs")) {
            ArrayList<WandList.Row> globals = new ArrayList<>();
            for (String key : packs) {
                // The filter matches the key and description joined together. For key "world/town"
                // and description "Quests", the text is "world/townquests", so "townq" matches
                // across the join.
                if ((key + string(packInfo.get(key), "description")).toLowerCase(Locale.ROOT)
                        .contains((key.startsWith("global/") ? globalQuery : worldQuery).toLowerCase(Locale.ROOT))) {
                    // Row callbacks check waiting themselves, because rows are not in
                    // headerButtons and stay clickable during a request.
                    Runnable open = () -> {
                        if (waiting) return;
                        pack = key;
                        if (bookEditor) showContents();
                        else send("list", selection());
                    };
                    WandList.Row row = new WandList.Row(Component.m_237113_(key.substring(key.indexOf('/') + 1)),
                            Component.m_237113_(string(packInfo.get(key), "description")), false, open,
                            Component.m_237113_(key + (bookEditor ? "\n点击选择任务或对话编辑"
                                    : "\n点击打开对话目录")), () -> deletePack(key), null, null, () -> {
                        JsonObject data = new JsonObject();
                        data.addProperty("pack", key);
                        send("inspect_pack", data);
                    });
                    (key.startsWith("global/") ? globals : rows).add(row);
                }
            }
            mainList.emptyText(authorText("no_packs"));
            globalList.emptyText(authorText("no_packs"));
            globalList.rows(globals, 0);
        } else {
            for (JsonObject entry : entries) {
                String id = string(entry, "id");
                String name = string(entry, "name");
                if ((id + name).toLowerCase(Locale.ROOT).contains(search)) {
                    Runnable open = () -> {
                        if (waiting) return;
                        this.id = id;
                        send("load", selection());
                    };
                    // A blank name falls back to the id as the row title.
                    rows.add(new WandList.Row(Component.m_237113_(name.isBlank() ? id : name), Component.m_237113_(id), false,
                            open, Component.m_237113_(name + "\n" + id), () -> confirm("删除对话 · " + id,
                            "将移除此对话的草稿和已应用定义，并重载资源。文件会移至数据包的 .sqb-trash 目录，可手动恢复。", () -> {
                                this.id = id;
                                JsonObject data = selection();
                                data.addProperty("revision", string(entry, "revision"));
                                send("delete_dialogue", data);
                            }), null, null, open));
                }
            }
        }
        mainList.rows(rows, 0);
    }

    private void deletePack(String key) {
        confirm("删除数据包 · " + key.substring(key.indexOf('/') + 1), "将移除整个数据包及其中的对话、任务等资源，并重载资源。"
                + "目录会移至所属根目录的 .sqb-trash，可手动恢复。", () -> {
                    JsonObject data = new JsonObject();
                    data.addProperty("pack", key);
                    send("delete_pack", data);
                });
    }

    /**
     * Drops the open project and returns to the packs page before opening the content screen on
     * top, so backing out of it lands on the catalog.
     */
    void showContents() { project = null; dirty = false; page = "packs"; f_96541_.m_91152_(this); f_96541_.m_91152_(new AuthorContentScreen(this)); }
    /**
     * Opens a project delivered by issue navigation with the same resets as a normal load. pack is
     * left as it was.
     */
    void openIssueProject(JsonObject data) {
        project = new DialogueProject(data.getAsJsonObject("project"));
        id = string(data, "id");
        revision = string(data, "revision");
        node = string(project.definition(), "entry_node");
        page = "nodes"; dirty = false; query = ""; choiceScroll = 0; messageScroll = 0; nodeScroll = 0; nodeColumn = 0;
        f_96541_.m_91152_(this);
    }

    /**
     * On the packs page this opens the pack creation screen. On the dialogue page it asks for a
     * name and sends "new" for the selected pack.
     */
    private void create() {
        if (page.equals("packs")) f_96541_.m_91152_(new AuthorPackScreen(this));
        else f_96541_.m_91152_(new AuthorFormScreen(this, "新增对话",
                List.of(new AuthorFormScreen.Field("对话名称", "intro")),
                "仅填名称或子目录，如 village/elder；系统自动补全路径。",
                values -> {
                    JsonObject data = selection();
                    data.addProperty("name", dialogueNameInput(values.get(0)));
                    send("new", data);
                }));
    }

    /**
     * Trims the input and accepts lowercase letters, digits, '_', '.', '/' and '-' with no "..",
     * "//", ':', or leading or trailing '/'. "village/elder" passes. " Elder " is trimmed to
     * "Elder" and throws for the uppercase letter. The exception reaches the form's callback
     * caller.
     */
    private String dialogueNameInput(String value) {
        String name = value.strip();
        if (name.isBlank() || name.contains(":") || name.contains("..") || name.startsWith("/") || name.endsWith("/")
                || name.contains("//") || !name.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("名称仅使用小写字母、数字、下划线、短横线或子目录");
        }
        return name;
    }

    /**
     * Returns the project's own arguments array when present, so changes to it edit the project.
     * Otherwise it returns a new detached array holding "player.name", which is not stored.
     */
    JsonArray defaultArguments() {
        if (project.definition().has("arguments")) return project.definition().getAsJsonArray("arguments");
        JsonArray defaults = new JsonArray();
        defaults.add("player.name");
        return defaults;
    }

    /**
     * Saves the node list offset on nodes and settings, and the message and choice offsets only on
     * nodes, where those lists exist.
     */
    private void rememberScroll() {
        if (List.of("nodes", "settings").contains(page) && mainList != null) nodeScroll = mainList.scroll();
        if (page.equals("nodes")) {
            if (messageList != null) messageScroll = messageList.scroll();
            if (choiceList != null) choiceScroll = choiceList.scroll();
        }
    }

    /**
     * If node no longer exists, the first node key is selected instead, or "" when there are none.
     */
    private void nodeDirectory() {
        if (!project.nodes().has(node)) node = project.nodes().keySet().stream().findFirst().orElse("");
        icon("add_node", GuiIcons.ADD, contentX() + NODE_WIDTH - 24, contentTop() + 2, () -> {
            rememberScroll();
            f_96541_.m_91152_(new AuthorFormScreen(this, "新增节点",
                    List.of(new AuthorFormScreen.Field("节点名称", "node_" + (project.nodes().size() + 1))),
                    "节点至少需要一条台词。", values -> {
                // Node names are trimmed. A blank or existing name throws, leaving the project
                // unchanged.
                String key = values.get(0).strip();
                if (key.isBlank() || project.nodes().has(key)) throw new IllegalArgumentException("节点名称为空或已存在");
                project.nodes().add(key, DialogueProject.newNode());
                // The new node is appended last in the JSON object's insertion order, so the
                // maximum scroll shows it. The highlight moves to the message column.
                node = key; nodeScroll = Double.MAX_VALUE; choiceScroll = 0; messageScroll = 0; nodeColumn = 1; changed();
            }));
        });
        mainList = list(contentX() + 1, contentTop() + 24, NODE_WIDTH - 2, contentHeight() - 25,
                authorText("nodes"), true);
        // The entry node gets a "◇ " prefix. A plain click selects a node; the last callback opens
        // its settings screen.
        mainList.rows(project.nodes().keySet().stream().map(key -> new WandList.Row(
                Component.m_237113_((key.equals(string(project.definition(), "entry_node")) ? "◇ " : "") + key),
                Component.m_237119_(), key.equals(node), () -> selectNode(key, false), Component.m_237113_(key),
                () -> deleteNode(key), null, null, () -> selectNode(key, true))).toList(), nodeScroll);
    }

    /**
     * Keeps the message and choice scroll when the same node is clicked again, and resets them
     * only for a different node. configure opens AuthorNodeScreen after rebuilding, and leaves
     * nodeColumn unchanged.
     */
    private void selectNode(String key, boolean configure) {
        rememberScroll();
        if (!node.equals(key)) { choiceScroll = 0; messageScroll = 0; }
        node = key;
        if (!configure) nodeColumn = 1;
        m_232761_();
        if (configure) f_96541_.m_91152_(new AuthorNodeScreen(this, key));
    }

    private void deleteNode(String key) {
        rememberScroll();
        // Refuses to remove the last node, so currentNode always has a node to fall back on.
        if (project.nodes().size() <= 1) {
            notice("无法删除节点", "对话至少需要保留一个节点。");
            return;
        }
        confirm("删除节点 · " + key, "删除后需修改仍指向此节点的入口或跳转。", () -> {
            // Also removes the choices parked under "choices_" plus the key by the flow switch.
            // Then both removed elements go to cleanDetachedKeys.
            JsonElement choices = project.source().remove("choices_" + key);
            JsonElement removed = project.nodes().remove(key);
            project.cleanDetachedKeys(choices);
            project.cleanDetachedKeys(removed);
            // If the open node was removed, the first remaining node is shown. This is always
            // possible because at least two nodes existed.
            if (node.equals(key)) {
                node = project.nodes().keySet().iterator().next();
                choiceScroll = 0;
                messageScroll = 0;
            }
            changed();
            m_232761_();
        });
    }

    private void nodes() {
        nodeDirectory();
        int x = messageX(), end = contentEnd(), detailEnd = messageEnd(), flowX = flowX();
        icon("add_message", GuiIcons.ADD, detailEnd - 24, contentTop() + 2, () -> {
            rememberScroll();
            // The text editor's result is appended to the current node's messages, and the message
            // list scrolls to the end on the next rebuild.
            f_96541_.m_91152_(new AuthorTextScreen(this, "添加台词", "", currentNode(), next -> {
                array(currentNode(), "messages").add(next);
                messageScroll = Double.MAX_VALUE;
            }));
        });
        messageList = list(x + 1, contentTop() + 24, detailEnd - x - 2, contentHeight() - 25,
                authorText("messages"), false);
        // messages is the node's live array. Edit, delete and move callbacks change it directly by
        // index.
        JsonArray messages = array(currentNode(), "messages");
        ArrayList<WandList.Row> messageRows = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            int index = i;
            // Each message is a raw string shown through text. A blank one shows a placeholder.
            String raw = messages.get(i).getAsString();
            messageRows.add(new WandList.Row(Component.m_237113_(i + 1 + ". " + (raw.isBlank() ? "点击填写台词" : text(raw))),
                    Component.m_237113_(raw), false, () -> {
                rememberScroll();
                f_96541_.m_91152_(new AuthorTextScreen(this, "编辑台词", raw, currentNode(),
                        next -> messages.set(index, new JsonPrimitive(next))));
            }, Component.m_237113_(text(raw) + "\n" + raw), () -> {
                rememberScroll();
                // After a message is removed, its raw string goes to removeUnusedKey.
                messages.remove(index);
                project.removeUnusedKey(raw);
                changed();
                m_232761_();
            }, i == 0 ? null : () -> move(messages, index, -1), i == messages.size() - 1 ? null : () -> move(messages, index, 1)));
        }
        messageList.rows(messageRows, messageScroll);
        // next_node wins over choices when a node has both. A node with neither ends the dialogue.
        String mode = currentNode().has("next_node") ? "next" : currentNode().has("choices") ? "choices" : "end";
        actionButton(authorText("after_" + mode).m_6881_().m_130946_(" ▾"), flowX + 6, contentTop() + 30, end - flowX - 12, 28, false, () -> {
            rememberScroll();
            f_96541_.m_91152_(new AuthorSelectScreen(this, "台词结束后", List.of(
                    new AuthorSelectScreen.Entry("choices", authorText("after_choices"), Component.m_237119_()),
                    new AuthorSelectScreen.Entry("next", authorText("after_next"), Component.m_237119_()),
                    new AuthorSelectScreen.Entry("end", authorText("after_end"), Component.m_237119_())), selected -> {
                // Choosing the current mode changes nothing. Leaving choices parks the array in
                // the project source under "choices_" plus the node name, so choosing choices
                // again restores it instead of starting empty.
                if (selected.equals(mode)) return;
                JsonObject definition = currentNode();
                if (selected.equals("next")) {
                    if (definition.has("choices")) project.source().add("choices_" + node, definition.remove("choices"));
                    // next_node starts pointing at the node itself until another target is picked
                    // with the button below.
                    definition.addProperty("next_node", node);
                } else if (selected.equals("choices")) {
                    definition.remove("next_node");
                    definition.add("choices", project.source().has("choices_" + node) ? project.source().remove("choices_" + node) : new JsonArray());
                } else {
                    if (definition.has("choices")) project.source().add("choices_" + node, definition.remove("choices"));
                    definition.remove("next_node");
                }
                changed();
            }));
        });
        if (mode.equals("next")) {
            actionButton(Component.m_237113_("下一节点：" + string(currentNode(), "next_node")),
                    flowX + 6, contentTop() + 70, end - flowX - 12, 28, false, () -> selectNodes(this, key -> {
                currentNode().addProperty("next_node", key); changed();
            }));
        }
        if (mode.equals("choices")) {
            JsonArray choices = array(currentNode(), "choices");
            icon("add_choice", GuiIcons.ADD, end - 24, contentTop() + 2, () -> {
                // At most 64 choices per node. Adding beyond that shows a notice instead.
                if (choices.size() >= 64) {
                    notice("无法添加选项", "单节点条件选项最多 64 个。");
                    return;
                }
                rememberScroll();
                // A new choice starts with empty text and no actions, is appended and marked as
                // changed, and opens straight in the choice editor.
                JsonObject newChoice = new JsonObject(); newChoice.addProperty("text", ""); newChoice.add("actions", new JsonArray());
                choices.add(newChoice); choiceScroll = Double.MAX_VALUE; changed();
                f_96541_.m_91152_(new AuthorChoiceScreen(this, newChoice));
            });
            choiceList = list(flowX + 1, contentTop() + 66, end - flowX - 2, contentHeight() - 67,
                    authorText("choices"), false);
            ArrayList<WandList.Row> rows = new ArrayList<>();
            for (int i = 0; i < choices.size(); i++) {
                int index = i;
                JsonObject choice = choices.get(i).getAsJsonObject();
                rows.add(new WandList.Row(Component.m_237113_(i + 1 + ". " + text(string(choice, "text"))),
                        Component.m_237113_("行为 " + array(choice, "actions").size()), false, () -> {
                    rememberScroll();
                    f_96541_.m_91152_(new AuthorChoiceScreen(this, choice));
                }, Component.m_237113_(text(string(choice, "text"))), () -> {
                    rememberScroll();
                    // The removed choice goes to cleanDetachedKeys, then the list is rebuilt.
                    project.cleanDetachedKeys(choices.remove(index)); changed(); m_232761_();
                }, i == 0 ? null : () -> move(choices, index, -1), i == choices.size() - 1 ? null : () -> move(choices, index, 1)));
            }
            choiceList.rows(rows, choiceScroll);
        }
    }

    /**
     * Swaps the element with its neighbour. For index 2 and offset -1, elements 1 and 2 trade
     * places. Callers pass null actions at the ends, so index + offset stays in range.
     */
    private void move(JsonArray values, int index, int offset) { rememberScroll(); JsonElement next = values.get(index + offset); values.set(index + offset, values.get(index)); values.set(index, next); changed(); m_232761_(); }

    /**
     * Three rows at y, y + 80 and y + 160, lining up with the 80-pixel sections that rowSections
     * draws: name and speaker, entry and graph, then callbacks.
     */
    private void settings() {
        int w = rowButtonWidth();
        int x = contentX();
        int y = contentTop() + 32;
        actionButton(Component.m_237113_("对话名称：" + (string(project.definition(), "display_name").isBlank() ? id : text(string(project.definition(), "display_name")))),
                x, y, w, 28, false, () -> f_96541_.m_91152_(new AuthorTextScreen(this, "对话显示名称",
                        string(project.definition(), "display_name"), next -> project.definition().addProperty("display_name", next))));
        actionButton(Component.m_237113_("说话者：" + (project.definition().has("speaker") ? text(string(project.definition(), "speaker")) : "默认名称")),
                x + w + GAP, y, w, 28, false, () -> f_96541_.m_91152_(new AuthorTextScreen(this, "默认说话者",
                        string(project.definition(), "speaker"), project.definition(), next -> project.definition().addProperty("speaker", next))));
        // Removes the speaker override so the entity name is used, and passes the old value to
        // removeUnusedKey.
        explain(button(authorText("use_entity_name"), x + 2 * (w + GAP), y, Math.min(128, w), () -> {
            String old = string(project.definition(), "speaker"); project.definition().remove("speaker"); project.removeUnusedKey(old); changed(); m_232761_();
        }), "use_entity_name");
        actionButton(Component.m_237113_("入口：" + string(project.definition(), "entry_node")),
                x, y + 80, w, 28, false, () -> selectNodes(this,
                nodeKey -> { project.definition().addProperty("entry_node", nodeKey); changed(); }));
        explain(actionButton(authorText("open_graph"), x + w + GAP, y + 80, w, 28, false,
                () -> f_96541_.m_91152_(new AuthorGraphScreen(this))), "open_graph");
        JsonObject definition = project.definition();
        // Creates an empty callbacks object if missing, so each event's action list can be edited
        // in place.
        if (!definition.has("callbacks")) definition.add("callbacks", new JsonObject());
        JsonObject callbacks = definition.getAsJsonObject("callbacks");
        int at = x;
        // Each lifecycle event gets a button showing its action count. It opens an editor on the
        // live array.
        for (String event : List.of("on_start", "on_complete", "on_end")) {
            JsonArray actions = array(callbacks, event);
            explain(actionButton(authorText(event).m_6881_().m_130946_(" · " + actions.size() + " 项"), at, y + 160, w, 28, false,
                    () -> f_96541_.m_91152_(new AuthorActionsScreen(this, actions, false, event))), event);
            at += w + GAP;
        }
    }

    /**
     * Three buttons per row with 24 pixels of gaps, capped at 224. A content width of 820 gives
     * (820 - 24) / 3 = 265, so 224 is used.
     */
    private int rowButtonWidth() {
        return Math.min(224, (contentEnd() - contentX() - 24) / 3);
    }

    /**
     * Lists every node key with its messages JSON as the detail. The chosen key goes to select,
     * and the picker returns to parent.
     */
    void selectNodes(WandScreen parent, Consumer<String> select) {
        f_96541_.m_91152_(new AuthorSelectScreen(parent, "选择节点", project.nodes().keySet().stream().map(key ->
                new AuthorSelectScreen.Entry(key, Component.m_237113_(key),
                        Component.m_237113_(project.nodes().getAsJsonObject(key).getAsJsonArray("messages").toString()))).toList(), select));
    }

    /**
     * Builds the translation list for locale. Locale changes are stored here, and the save action
     * sends a "languages" write.
     */
    private void translations() {
        mainList = AuthorTranslations.build(this, contentX(), contentTop(), contentEnd() - contentX(),
                contentHeight(), locale, next -> locale = next, () -> write("languages"));
    }

    /**
     * Passes export, language and duplicate actions plus a raw JSON editor. The copy name defaults
     * to the id after its ':' plus "_copy", and the copy request carries the current unsaved
     * source.
     */
    private void exports() {
        AuthorProjectTools.build(this, project.source(), contentX(), contentTop(), contentEnd() - contentX(),
                contentHeight(), () -> write("export"), () -> write("languages"), () -> f_96541_.m_91152_(new AuthorFormScreen(this,
                        QuestAuthorScreen.q("duplicate").getString(),
                        List.of(new AuthorFormScreen.Field(QuestAuthorScreen.q("file_name").getString(), id.substring(id.indexOf(':') + 1) + "_copy")),
                        QuestAuthorScreen.q("new_hint").getString(),
                        values -> {
                            JsonObject data = selection();
                            data.addProperty("name", dialogueNameInput(values.get(0)));
                            data.add("project", project.source().deepCopy());
                            send("copy", data);
                        })), () -> f_96541_.m_91152_(new AuthorJsonScreen(this, QuestAuthorScreen.q("advanced").getString(), project.definition(), json -> {
                            project.replaceDefinition(json.getAsJsonObject());
                            changed();
                        })));
    }

    /**
     * Draws only frames, headings and hints. Buttons and lists come from build. Catalog pages get
     * a title bar and one or two bordered areas; the nodes page gets three numbered columns.
     */
    @Override protected void content(GuiGraphics g) {
        if (project == null || List.of("packs", "dialogues").contains(page)) {
            g.m_280509_(contentX(), top + 10, contentEnd(), top + 38, 0xFF354757);
            g.m_280509_(contentX(), top + 10, contentX() + 2, top + 38, 0xFFE7C98B);
            drawText(g, Component.m_237113_(page.equals("packs") ? "数据包目录" : "对话目录 · " + pack.substring(pack.indexOf('/') + 1)),
                    contentX() + 10, top + 18, 0xECE9DF, contentEnd() - contentX() - 20);
            g.m_280509_(contentX(), contentTop() - 10, contentEnd(), contentTop() - 9, 0xFF465563);
            int y = contentTop() + 36;
            int w = page.equals("packs") ? (contentEnd() - contentX() - GAP) / 2 : contentEnd() - contentX();
            area(g, page.equals("packs") ? "世界数据包" : "对话列表", contentX(), y, w, contentBottom() - y);
            if (page.equals("packs")) area(g, "全局数据包", contentX() + w + GAP, y, w, contentBottom() - y);
        } else {
            g.m_280509_(contentX(), contentTop() - 10, contentEnd(), contentTop() - 9, 0xFF465563);
            if (page.equals("nodes")) {
                workflowArea(g, "1 · 选择节点", contentX(), NODE_WIDTH, 0);
                workflowArea(g, "2 · 编写台词", messageX(), messageEnd() - messageX(), 1);
                workflowArea(g, "3 · 设置后续", flowX(), FLOW_WIDTH, 2);
                int arrowY = contentTop() + (24 - GuiIcons.CHEVRON_RIGHT.height()) / 2;
                // The first arrow lights once the message column or the flow column is active, and
                // the second only for the flow column.
                GuiIcons.CHEVRON_RIGHT.draw(g, contentX() + NODE_WIDTH + (GAP - GuiIcons.CHEVRON_RIGHT.width()) / 2, arrowY, nodeColumn >= 1 ? 0xFFE7C98B : 0xFF77818F);
                GuiIcons.CHEVRON_RIGHT.draw(g, messageEnd() + (GAP - GuiIcons.CHEVRON_RIGHT.width()) / 2, arrowY, nodeColumn >= 2 ? 0xFFE7C98B : 0xFF77818F);
                if (currentNode().has("choices")) g.m_280509_(flowX() + 1, contentTop() + 65, contentEnd() - 1, contentTop() + 66, 0xFF465563);
                // A node with no next node and no choices shows a hint that the dialogue ends
                // after its messages.
                if (!currentNode().has("next_node") && !currentNode().has("choices")) drawText(g, Component.m_237113_("读完台词后结束对话。"), flowX() + 12, contentTop() + 76, 0xA5ADB7, FLOW_WIDTH - 24);
            } else if (page.equals("settings")) {
                rowSections(g, "名称与显示", "入口与流程", "生命周期回调");
            } else if (page.equals("translations")) {
                headingBar(g, QuestAuthorScreen.q("dictionary_header", locale), contentX(), contentTop() + 42, contentEnd() - contentX());
            }
        }
    }

    /**
     * Draws one heading every 80 pixels, with a divider 70 below each heading except the last.
     */
    private void rowSections(GuiGraphics g, String... titles) {
        for (int i = 0; i < titles.length; i++) {
            int y = contentTop() + i * 80;
            headingBar(g, Component.m_237113_(titles[i]), contentX(), y, contentEnd() - contentX());
            if (i + 1 < titles.length) g.m_280509_(contentX(), y + 70, contentEnd(), y + 71, 0xFF465563);
        }
    }

    /**
     * The active column's top edge gets the highlight colour, and the others a muted one.
     */
    private void workflowArea(GuiGraphics g, String label, int x, int width, int column) {
        borderedArea(g, label, x, contentTop(), width, contentHeight());
        int accent = column == nodeColumn ? 0xFFE7C98B : 0xFF63798A;
        g.m_280509_(x, contentTop(), x + width, contentTop() + 1, accent);
    }

    /**
     * Tracks which node-page column was last clicked by its x position. Clicks in the gaps, or
     * while waiting, leave the highlight unchanged.
     */
    @Override public boolean m_6375_(double x, double y, int button) {
        if (!waiting && page.equals("nodes") && localY(y) >= contentTop() && localY(y) < contentBottom()) {
            double mx = localX(x);
            if (mx >= contentX() && mx < contentX() + NODE_WIDTH) nodeColumn = 0;
            else if (mx >= messageX() && mx < messageEnd()) nodeColumn = 1;
            else if (mx >= flowX() && mx < contentEnd()) nodeColumn = 2;
        }
        return super.m_6375_(x, y, button);
    }

    /**
     * Times out a stuck request after 120 seconds while an export is pending, or 30 seconds
     * otherwise. Inspection entries stay in pending because expireInspections handles them on its
     * own 10-second clock.
     */
    @Override public void m_86600_() {
        super.m_86600_();
        if (waiting && System.nanoTime() - sentAt > (pending.containsValue("export_pack") ? 120_000_000_000L : 30_000_000_000L)) {
            AuthorPackDownload.cancel();
            waiting = false;
            pending.entrySet().removeIf(entry -> !entry.getValue().startsWith("inspect:"));
            m_232761_();
            // The notice returns to the current screen if it belongs to this author, so a nested
            // editor stays in place. Otherwise it returns to this screen.
            WandScreen current = f_96541_.f_91080_ instanceof WandScreen screen && screen.author() == this ? screen : this;
            f_96541_.m_91152_(new AuthorNoticeScreen(current, "请求超时", "请保留草稿，并刷新目录确认服务端状态。"));
        }
    }

    /**
     * Closing routes through the same unsaved-changes check as the quick-exit button.
     */
    @Override public void m_7379_() { requestQuickExit(this); }

    /**
     * Does nothing while this screen or the quest author is waiting. It closes at once only if
     * nothing is dirty in any open author screen and origin is not a nested sub-screen of an open
     * project. Otherwise it asks for confirmation first.
     */
    void requestQuickExit(WandScreen origin) {
        QuestAuthorScreen quest = origin.questAuthor();
        if (waiting || quest != null && quest.busy()) return;
        boolean hasProject = quest == null ? project != null : quest.project != null;
        boolean nested = origin != (quest == null ? this : quest) && hasProject;
        if (!dirty && (quest == null || !quest.hasUnsavedChanges())
                && (origin.categoryAuthor() == null || !origin.categoryAuthor().hasUnsavedChanges())
                && (origin.shopAuthor() == null || !origin.shopAuthor().hasUnsavedChanges())
                && (origin.encyclopediaAuthor() == null || !origin.encyclopediaAuthor().hasUnsavedChanges())
                && !nested) {
            closeEditor();
            return;
        }
        f_96541_.m_91152_(new AuthorConfirmScreen(origin, authorText("quick_exit").getString(), authorText("help.exit_unsaved").getString(),
                authorText("exit_without_saving"), this::closeEditor));
    }

    /**
     * The close packet uses a new request number that is not added to pending, since no reply is
     * handled for it.
     */
    private void closeEditor() { QuestNetworkHandler.sendToServer(new C2SDialogueAuthorPacket(token, ++request, "close", "")); f_96541_.m_91152_(null); }

    @Override public List<String> conditionTypes() { return conditions; }
    @Override public JsonObject conditionSchemas() { return conditionSchemas; }
    @Override public List<String> quests() { return quests; }
    /**
     * Adds the open dialogue's id when the catalog lacks it, so a newly created dialogue can
     * already be referenced.
     */
    @Override public List<String> dialogues() { ArrayList<String> result = new ArrayList<>(dialogues); if (!id.isBlank() && !result.contains(id)) result.add(id); return List.copyOf(result); }
    @Override public Set<String> knownFlags() { return Set.of(); }
    @Override public Component defaultName() { return Component.m_237115_("dialogue.shels_quest_book.default_speaker"); }
    /**
     * Uses the open project's display name for its own id. Any other id, or a blank name, shows
     * the id itself.
     */
    @Override public Component dialogueName(String id) { return project != null && this.id.equals(id) && !string(project.definition(), "display_name").isBlank() ? Component.m_237113_(text(string(project.definition(), "display_name"))) : Component.m_237113_(id); }

    @Override public JsonObject cachedInspection(EntityDialogueEditor.Action action, String id) { return inspections.get(action.name() + ":" + id); }

    /**
     * The open dialogue is answered from the in-memory project, so unsaved nodes and the entry
     * node appear at once. Any other target is requested from the server once per key and returns
     * null until the reply fills inspections.
     */
    @Override public JsonObject inspect(EntityDialogueEditor.Action action, String id) {
        if (action == EntityDialogueEditor.Action.INSPECT_DIALOGUE && project != null && this.id.equals(id)) {
            JsonObject result = new JsonObject();
            JsonArray nodes = new JsonArray();
            result.addProperty("entry", string(project.definition(), "entry_node"));
            result.addProperty("complete", true);
            result.addProperty("display_name", string(project.definition(), "display_name"));
            project.nodes().entrySet().forEach(entry -> {
                JsonObject nodeData = entry.getValue().deepCopy().getAsJsonObject();
                nodeData.addProperty("id", entry.getKey());
                // Nodes without their own speaker get "", so consumers always find the field.
                if (!nodeData.has("speaker")) nodeData.addProperty("speaker", "");
                nodes.add(nodeData);
            });
            result.add("nodes", nodes);
            return result;
        }
        String key = action.name() + ":" + id;
        if (!inspections.containsKey(key) && !inspecting.containsKey(key)) {
            JsonObject data = new JsonObject();
            data.addProperty("kind", action.name());
            data.addProperty("id", id);
            pending.put(++request, "inspect:" + key);
            inspecting.put(key, System.nanoTime());
            QuestNetworkHandler.sendToServer(new C2SDialogueAuthorPacket(token, request, "inspect", data.toString()));
        }
        return inspections.get(key);
    }
    /**
     * Dropping both the cached result and the in-flight mark lets the next inspect call request
     * fresh data.
     */
    @Override public void invalidateInspection(EntityDialogueEditor.Action action, String id) {
        inspections.remove(action.name() + ":" + id);
        inspecting.remove(action.name() + ":" + id);
        revisionCounter++;
    }
    @Override public int inspectionRevision() { return revisionCounter; }
    /**
     * Entries older than ten seconds become error results, so consumers stop waiting. A late reply
     * still overwrites the error, because its pending entry remains.
     */
    @Override public void expireInspections() {
        inspecting.entrySet().removeIf(entry -> {
            if (System.nanoTime() - entry.getValue() < 10_000_000_000L) return false;
            JsonObject error = new JsonObject();
            error.addProperty("error", "timeout");
            inspections.put(entry.getKey(), error);
            revisionCounter++;
            return true;
        });
    }
}
