/*
 * Serves pack-tool requests from an authoring session: opening one file of a pack, saving a
 * repaired project, paging stored results, and running inventory, check, references,
 * rename-preview and rename scans over every editable pack plus loaded resources. Open, repair and
 * results reply inline through DialogueAuthoring.reply. The scan actions gather their inputs on
 * the calling thread, run scan on the Util.m_183992_() executor, then finish inside
 * player.f_8924_.execute. Each player's last report and rename plan sit in STATES with a ticket
 * and expiry, while BUSY marks players whose scan is in flight; a rename commits only after a
 * rename_preview stored a plan and the client echoes that ticket with acknowledge set.
 */
package net.evvavo.shels_quest_book.content.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueAuthoring;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueProject;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueBindings;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueInteraction;
import net.evvavo.shels_quest_book.quest.authoring.CategoryAuthoringStorage;
import net.evvavo.shels_quest_book.quest.authoring.CategoryProject;
import net.evvavo.shels_quest_book.quest.authoring.QuestAuthoringStorage;
import net.evvavo.shels_quest_book.quest.authoring.QuestProject;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;
import net.evvavo.shels_quest_book.shop.stock.ShopSavedData;

/**
 * Subscribed to the event bus only so logout and stopped can drop per-player state; every tool
 * action enters through request.
 */
@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class PackTools {
    /**
     * Rows per page returned by page; for example a report of 161 filtered rows yields (161 + 79)
     * / 80 = 3 pages.
     */
    private static final int PAGE_SIZE = 80;
    /**
     * Last finished report per player UUID, with its session, pack, rows, optional rename plan,
     * content revision and ticket. Read by results and rename, replaced by each finished scan, and
     * dropped after a commit, on logout or on server stop.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Players with a scan in flight: added just before the async task starts and removed inside
     * the completion task, so one player runs one scan at a time and at most four run together.
     */
    private static final Set<UUID> BUSY = new HashSet<>();

    private PackTools() {
    }

    /**
     * Dispatches on action. Open, repair and results answer at once and return; any other name
     * falls through to the scan path, where an unknown action is rejected only inside the worker.
     * Synchronous failures propagate to the caller, while worker failures are sent back through
     * error.
     */
    public static void request(ServerPlayer player, UUID session, int nonce, String action, JsonObject data)
            throws Exception {
        // Every action, including paging, is refused while DialogueAuthoring reports a reload.
        if (DialogueAuthoring.reloading())
            throw new IllegalArgumentException("资源重载进行中，请稍后再试");
        // Resolves the pack named by data.pack before branching; every branch below works against
        // this folder.
        var pack = AuthoringStorage.pack(player.f_8924_, text(data, "pack"));
        if (action.equals("open")) {
            // Picks the document whose workspace path equals data.file; no match fails with an
            // IOException rather than an empty reply.
            var document = PackWorkspace.read(pack).stream()
                    .filter(item -> item.path().equals(text(data, "file"))).findFirst()
                    .orElseThrow(() -> new IOException("文件不存在"));
            // A document that failed to parse is not opened; its path and error text become the
            // message.
            if (!document.error().isEmpty())
                throw new IOException(document.path() + "\n" + document.error());
            var response = new JsonObject();
            response.addProperty("pack", pack.key());
            response.addProperty("id", document.id());
            response.addProperty("kind", document.kind());
            // Echoes the client's own path value, which is separate from file, the document's path
            // inside the pack.
            response.addProperty("path", text(data, "path"));
            response.addProperty("draft", document.draft());
            response.addProperty("file", document.path());
            // A draft is sent whole, a published shop is reloaded through ShopAuthoringStorage,
            // and other published kinds are wrapped as a definition member; deepCopy keeps the
            // response from sharing JSON nodes with the document.
            var project = new JsonObject();
            if (document.draft())
                project = document.json().deepCopy();
            else if (document.kind().equals("shop"))
                project = net.evvavo.shels_quest_book.shop.authoring.ShopAuthoringStorage
                        .load(pack, document.id()).source();
            else
                project.add("definition", document.json().deepCopy());
            // Draft location for this id by kind; unknown kinds get an empty path, which skips the
            // draft lookup below.
            var editingPath = switch (document.kind()) {
                case "dialogue" -> AuthoringStorage.relative(pack, document.id(), true);
                case "quest" -> QuestAuthoringStorage.relative(pack, document.id(), true);
                case "category" -> CategoryAuthoringStorage.relative(pack, document.id(), true);
                case "shop" ->
                    net.evvavo.shels_quest_book.shop.authoring.ShopAuthoringStorage.relative(pack, document.id(),
                            true);
                default -> "";
            };
            // A saved draft next to a published file takes precedence when opening it
            if (!document.draft() && !editingPath.isEmpty()
                    && java.nio.file.Files.exists(AuthoringStorage.confined(pack.root(), editingPath))) {
                // confined resolves the relative path against the pack root; the draft read here
                // replaces the project built above, and editing_draft tells the client which one
                // it received.
                project = AuthoringStorage.read(AuthoringStorage.confined(pack.root(), editingPath));
                response.addProperty("editing_draft", true);
            }
            response.add("project", project);
            // Shop editors also receive the value schema snapshot and the ids of every registered
            // shop value type.
            if (document.kind().equals("shop")) {
                response.add("value_schemas", AuthoringSchemas.snapshot(AuthoringSchemas.Kind.SHOP_VALUE));
                var values = new JsonArray();
                net.evvavo.shels_quest_book.shop.registry.ShopValueTypes.ids().forEach(values::add);
                response.add("value_types", values);
            }
            // This revision is what repair later compares against, so a save fails if the file
            // changed after it was opened.
            response.addProperty("revision", switch (document.kind()) {
                case "dialogue" -> AuthoringStorage.revision(pack, document.id());
                case "quest" -> QuestAuthoringStorage.revision(pack, document.id());
                case "category" -> CategoryAuthoringStorage.revision(pack, document.id());
                case "shop" ->
                    net.evvavo.shels_quest_book.shop.authoring.ShopAuthoringStorage.revision(pack, document.id());
                default -> "";
            });
            DialogueAuthoring.reply(player, session, nonce, "pack_open", response);
            return;
        }
        // Repair saves a client-edited project in place. Each kind first compares its stored
        // revision with the one sent back, then builds and validates the project; a mismatch or
        // validation failure throws before save is called.
        if (action.equals("repair")) {
            var id = text(data, "id");
            var expected = text(data, "revision");
            var source = data.getAsJsonObject("project");
            switch (text(data, "kind")) {
                case "dialogue" -> {
                    if (!AuthoringStorage.revision(pack, id).equals(expected))
                        throw new IOException("文件已改变，请重新打开");
                    var dialogue = new DialogueProject(source);
                    dialogue.validate();
                    AuthoringStorage.save(pack, id, dialogue);
                }
                case "quest" -> {
                    if (!QuestAuthoringStorage.revision(pack, id).equals(expected))
                        throw new IOException("文件已改变，请重新打开");
                    var quest = new QuestProject(source);
                    quest.validate(id);
                    QuestAuthoringStorage.save(pack, id, quest);
                }
                case "category" -> {
                    if (!CategoryAuthoringStorage.revision(pack, id).equals(expected))
                        throw new IOException("文件已改变，请重新打开");
                    // Category projects get no validate call here; the revision comparison is the
                    // only check this method makes before saving.
                    CategoryAuthoringStorage.save(pack, id, new CategoryProject(source));
                }
                case "shop" -> {
                    if (!net.evvavo.shels_quest_book.shop.authoring.ShopAuthoringStorage
                            .revision(pack, id).equals(expected))
                        throw new IOException("文件已改变，请重新打开");
                    var project = new net.evvavo.shels_quest_book.shop.authoring.ShopProject(source);
                    project.validate(id);
                    net.evvavo.shels_quest_book.shop.authoring.ShopAuthoringStorage.save(pack, id, project);
                }
                // Any kind other than these four, language files included, cannot be repaired.
                default -> throw new IOException("不能修改该文件类型");
            }
            DialogueAuthoring.reply(player, session, nonce, "pack_repaired", new JsonObject());
            return;
        }
        // Re-pages the stored report without rescanning; state throws if it expired or belongs to
        // another session or pack.
        if (action.equals("results")) {
            var active = state(player, session, pack.key());
            DialogueAuthoring.reply(player, session, nonce, "pack_results", page(active.report(), data));
            return;
        }
        // The busy checks come after the inline actions, so paging and repair still work while
        // this player's scan runs.
        if (BUSY.contains(player.m_20148_()))
            throw new IllegalArgumentException("数据包工具正在处理上一个请求");
        // With four UUIDs already in BUSY, a request from a fifth player fails immediately.
        if (BUSY.size() >= 4)
            throw new IllegalArgumentException("服务器正在检查其他数据包，请稍后再试");
        // A rename must follow a preview in the same session and pack: the stored plan must exist,
        // its ticket must equal data.ticket, and acknowledge must be true. For every other action
        // older stays null.
        var older = action.equals("rename") ? state(player, session, pack.key()) : null;
        if (older != null && (older.plan() == null || !older.ticket().toString().equals(text(data, "ticket"))
                || !data.has("acknowledge") || !data.get("acknowledge").getAsBoolean()))
            throw new IllegalArgumentException("请先预览并确认重命名影响范围");
        // Pack list, registry ids, the PackLoadedContent.code documents and resource handles are
        // gathered on the calling thread; the worker only reads files and these lists.
        var packs = AuthoringStorage.packs(player.f_8924_);
        // More than 128 editable packs aborts before any file is read.
        if (packs.size() > 128)
            throw new IOException("可编辑数据包超过 128 个，请缩小检查范围");
        var references = new PackReferences();
        var liveIds = PackRegistryTargets.snapshot(player.f_8924_);
        var code = PackLoadedContent.code(player.f_8924_);
        var resources = resources(player, packs);
        // Marked busy only after every synchronous check has passed, so an early throw never
        // leaves the player stuck in BUSY.
        BUSY.add(player.m_20148_());
        // The worker returns a Result. Any exception is rewrapped in an IllegalStateException
        // carrying the original message, which the completion handler recovers through getCause.
        CompletableFuture.supplyAsync(() -> {
            try {
                var scan = scan(pack, packs, resources, code);
                if (action.equals("rename")) {
                    // Rename rescans and compares the combined revision of own and external
                    // documents with the one recorded at preview, so a change in any pack forces a
                    // new preview. On a match, the preview's report and plan are reused unchanged.
                    if (!PackWorkspace.revision(combined(scan)).equals(older.revision()))
                        throw new IOException("内容或引用已改变，请重新预览重命名");
                    return new Result(scan, older.report(), older.plan(), older.revision());
                }
                var report = new JsonObject();
                report.addProperty("pack", pack.key());
                report.addProperty("mode", action);
                var rows = new JsonArray();
                PackRename.Plan plan = null;
                // Inventory emits one row per non-language document, plus one row for each local
                // declaration PackReferences finds in any document, language files included.
                if (action.equals("inventory")) {
                    for (var document : scan.own()) {
                        if (!document.kind().equals("language")) {
                            var row = row(document, "", "内容定义");
                            row.addProperty("target", document.id());
                            row.addProperty("ref_kind", document.kind());
                            row.addProperty("scope", "");
                            rows.add(row);
                        }
                        for (var reference : references.index(document))
                            if (reference.declaration()) {
                                var row = row(document, reference.path(), "局部定义");
                                row.addProperty("target", reference.target());
                                row.addProperty("ref_kind", reference.kind());
                                row.addProperty("scope", reference.scope());
                                rows.add(row);
                            }
                    }
                } else if (action.equals("check")) {
                    // Only active documents whose id already appears in liveIds under their kind
                    // reach validation as external context; a loaded quest missing from the quest
                    // set is left out.
                    var externalActive = scan.active().stream()
                            .filter(item -> liveIds.getOrDefault(item.kind(), Set.of()).contains(item.id()))
                            .toList();
                    for (var issue : PackValidation.check(scan.own(), externalActive, references, liveIds,
                            scan.sources())) {
                        var row = row(issue.document(), issue.path(), issue.message());
                        row.addProperty("severity", issue.severity());
                        row.addProperty("view", issue.view());
                        rows.add(row);
                    }
                } else if (action.equals("references") || action.equals("rename_preview")) {
                    var kind = text(data, "kind");
                    var id = text(data, "target");
                    var scope = text(data, "scope");
                    // rename_preview asks PackRename for a plan, then lists each file move and
                    // each reference to rewrite. Its blockers are copied into the report, and the
                    // completion handler later appends live-game blockers.
                    if (action.equals("rename_preview")) {
                        plan = PackRename.plan(pack, scan.own(), scan.external(), references, liveIds, kind,
                                id, text(data, "new_id"), scope);
                        for (var change : plan.changes())
                            rows.add(row(change.document(), "", "修改文件 → " + change.destination()));
                        for (var reference : plan.references())
                            rows.add(row(reference.document(), reference.path(),
                                    (reference.declaration() ? "定义" : "引用") + " → " + plan.newId()));
                        var blockers = new JsonArray();
                        plan.blockers().forEach(blockers::add);
                        report.add("blockers", blockers);
                        report.addProperty("new_id", plan.newId());
                    } else {
                        // Searches own and external documents that parsed without error for
                        // references matching kind, id and scope. A document whose own kind and id
                        // match adds a definition row only when no scope was given.
                        for (var document : combined(scan))
                            if (document.error().isEmpty())
                                for (var reference : references.index(document))
                                    if (reference.matches(kind, id, scope))
                                        rows.add(row(document, reference.path(),
                                                reference.declaration() ? "定义" : "引用"));
                        for (var document : combined(scan))
                            if (document.kind().equals(kind) && document.id().equals(id) && scope.isEmpty())
                                rows.add(row(document, "", "内容定义"));
                    }
                    report.addProperty("kind", kind);
                    report.addProperty("target", id);
                    report.addProperty("scope", scope);
                } else
                    throw new IllegalArgumentException("未知数据包工具操作");
                report.add("rows", rows);
                report.addProperty("files", scan.own().size());
                // The cap is checked after the rows are built, so an oversized result still costs
                // a full scan but is never stored.
                if (rows.size() > 30_000)
                    throw new IOException("结果超过 30000 条，请拆分数据包后检查");
                // The stored revision covers own plus external documents, the same value a later
                // rename recomputes at the start of its worker.
                return new Result(scan, report, plan, PackWorkspace.revision(combined(scan)));
            } catch (Exception exception) {
                throw new IllegalStateException(exception.getMessage(), exception);
            }
        }, Util.m_183992_()).whenComplete((result, failure) -> {
            // If m_130010_() is false, the callback returns at once and the player's entry stays
            // in BUSY until logout or stop clears it.
            if (!player.f_8924_.m_130010_())
                return;
            player.f_8924_.execute(() -> {
                // Cleared before any other check, so every outcome below, an invalid session
                // included, frees the player for the next scan.
                BUSY.remove(player.m_20148_());
                if (!DialogueAuthoring.validSession(player, session))
                    return;
                try {
                    // Worker failures arrive wrapped by CompletableFuture; when a cause is
                    // present, its message is reported instead of the wrapper's.
                    if (failure != null)
                        throw new IOException(
                                failure.getCause() == null ? failure.getMessage() : failure.getCause().getMessage());
                    // A reload that began while the worker ran invalidates the result, so nothing
                    // is stored or committed.
                    if (DialogueAuthoring.reloading())
                        throw new IOException("检查期间资源发生重载，请重新操作");
                    // Rename commits only after re-checking on this thread that the state is still
                    // the one seen before scanning, that the pack's files and every other pack's
                    // JSON files still match the scan, and that liveLinks finds no blockers.
                    if (action.equals("rename")) {
                        var active = state(player, session, pack.key());
                        // Identity, not equality: any newer report for this player, even for the
                        // same pack, makes the preview stale.
                        if (active != older)
                            throw new IOException("预览已失效");
                        var own = PackWorkspace.read(pack);
                        if (!PackWorkspace.revision(own)
                                .equals(PackWorkspace.revision(result.scan().own())))
                            throw new IOException("数据包文件已改变，请重新预览");
                        for (var other : packs)
                            if (!other.key().equals(pack.key())) {
                                // Recorded documents are narrowed to that pack's key and to paths
                                // ending in .json before their revision is compared with a fresh
                                // read of the pack.
                                var recorded = result.scan().external().stream()
                                        .filter(item -> item.pack().equals(other.key()) && item.path().endsWith(".json"))
                                        .toList();
                                var current = PackWorkspace.read(other);
                                if (!PackWorkspace.revision(recorded).equals(PackWorkspace.revision(current)))
                                    throw new IOException("外部数据包引用已改变，请重新预览：" + other.key());
                            }
                        var links = liveLinks(player, result.plan());
                        if (!links.isEmpty())
                            throw new IOException(String.join("\n", links));
                        // commit receives the freshly read files together with the scanned
                        // revision, and returns the backup value that is sent to the client and
                        // logged.
                        var backup = PackRename.commit(pack, result.plan(), own,
                                PackWorkspace.revision(result.scan().own()));
                        // The used plan is dropped so the same ticket cannot drive a second
                        // rename.
                        STATES.remove(player.m_20148_());
                        var response = new JsonObject();
                        response.addProperty("backup", backup);
                        ShelsQuestBook.LOGGER.info("作者 {} 重命名 [{}] {} {} -> {}；备份 {}",
                                player.m_36316_().getName(), pack.key(), result.plan().kind(),
                                result.plan().oldId(), result.plan().newId(), backup);
                        // Answers through DialogueAuthoring.reload with the pack, rather than
                        // reply, now that the files have changed.
                        DialogueAuthoring.reload(player, session, nonce, "pack_renamed", response, pack);
                        return;
                    }
                    // Previews gain live-game blockers here, on this thread, because liveLinks
                    // reads players, shop saved data and loaded entities.
                    if (result.plan() != null) {
                        var blockers = result.report().getAsJsonArray("blockers");
                        liveLinks(player, result.plan()).forEach(blockers::add);
                    }
                    // Each finished scan gets a fresh ticket and replaces any earlier state, so
                    // only the latest preview can be confirmed.
                    var ticket = UUID.randomUUID();
                    result.report().addProperty("ticket", ticket.toString());
                    // The expiry is Util.m_137550_() plus 300,000; state rejects the entry once
                    // Util.m_137550_() goes past it.
                    var state = new State(session, pack.key(), result.report(), result.plan(),
                            result.revision(), ticket, Util.m_137550_() + 300_000L);
                    STATES.put(player.m_20148_(), state);
                    // The first page is sent with an empty filter and query.
                    DialogueAuthoring.reply(player, session, nonce, "pack_results",
                            page(state.report(), new JsonObject()));
                } catch (Exception exception) {
                    // Every failure here, stale previews and blockers included, reaches the client
                    // as an error reply rather than a thrown exception.
                    error(player, session, nonce, exception.getMessage());
                }
            });
        });
    }

    /**
     * Worker output: the scan, the report to store, an optional rename plan, and the combined
     * revision of own and external documents.
     */
    private record Result(Scan scan, JsonObject report, PackRename.Plan plan, String revision) {
    }

    /**
     * own is the selected pack. external holds the other packs, loaded resources not already
     * present, and code documents. active holds code documents plus loaded documents from other
     * packs. sources maps each parsed identity to the pack it came from.
     */
    private record Scan(List<PackWorkspace.Document> own, List<PackWorkspace.Document> external,
            List<PackWorkspace.Document> active, Map<String, String> sources) {
    }

    /**
     * New list with own documents first, then external; used for revisions and reference searches.
     */
    private static List<PackWorkspace.Document> combined(Scan scan) {
        var result = new ArrayList<>(scan.own());
        result.addAll(scan.external());
        return result;
    }

    /**
     * Returns the player's stored state only while session and pack match and the expiry has not
     * passed; an entry expiring at exactly the current value still counts. A missing or mismatched
     * entry gives the same error.
     */
    private static State state(ServerPlayer player, UUID session, String pack) throws IOException {
        var state = STATES.get(player.m_20148_());
        if (state == null || !state.session().equals(session) || !state.pack().equals(pack)
                || state.expires() < Util.m_137550_())
            throw new IOException("结果已过期，请重新检查或预览");
        return state;
    }

    /**
     * Reads the selected pack and every other editable pack, then parses each loaded resource,
     * enforcing byte and file caps as it goes.
     */
    private static Scan scan(AuthoringStorage.PackFolder selected, List<AuthoringStorage.PackFolder> packs,
            List<ResourceFile> resources, List<PackWorkspace.Document> code) throws IOException {
        var own = PackWorkspace.read(selected);
        var external = new ArrayList<PackWorkspace.Document>();
        var loaded = new ArrayList<>(code);
        var sources = new HashMap<String, String>();
        // The byte budget starts with the selected pack; each other pack adds its size, and the 96
        // MiB and 16,384-file limits are checked after each one.
        long bytes = own.stream().mapToLong(item -> item.bytes().length).sum();
        for (var pack : packs)
            if (!pack.key().equals(selected.key())) {
                var documents = PackWorkspace.read(pack);
                bytes += documents.stream().mapToLong(item -> item.bytes().length).sum();
                external.addAll(documents);
                if (bytes > 96L * 1024 * 1024 || own.size() + external.size() > 16_384)
                    throw new IOException("引用范围超过 16384 个文件或 96 MiB，请拆分数据包");
            }
        for (var resource : resources) {
            // Unreadable or oversized loaded files are skipped
            try (var reader = resource.resource().m_215508_()) {
                var text = new StringBuilder();
                var buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, read);
                    if (text.length() > 800_000)
                        throw new IOException("外部文件过大");
                }
                // A resource whose root is not a JSON object throws here and is skipped like an
                // unreadable one.
                var root = com.google.gson.JsonParser.parseString(text.toString()).getAsJsonObject();
                var document = PackLoadedContent.document(resource.source(), resource.kind(), resource.id(), root);
                bytes += document.bytes().length;
                // Every parsed resource records its source pack, including resources that come
                // from the selected pack.
                sources.put(document.identity(), document.pack());
                // Resources from other packs join loaded, and join external only if no published
                // document with the same pack and identity is already there, so a pack's own file
                // wins over its loaded copy.
                if (!document.pack().equals(selected.key())) {
                    loaded.add(document);
                    if (external.stream().noneMatch(item -> !item.draft()
                            && item.pack().equals(document.pack()) && item.identity().equals(document.identity())))
                        external.add(document);
                }
            } catch (Exception ignored) {
            }
            // The 128 MiB cap counts editable bytes plus parsed resources and is checked after
            // every resource, skipped ones included.
            if (bytes > 128L * 1024 * 1024)
                throw new IOException("已加载内容与可编辑文件超过 128 MiB，请拆分数据包");
        }
        // Code documents join external after the dedupe above, which therefore never compares
        // against them; the file cap is then checked again.
        external.addAll(code);
        if (own.size() + external.size() > 16_384)
            throw new IOException("引用范围超过 16384 个文件，请拆分数据包");
        return new Scan(own, external, loaded, sources);
    }

    /**
     * A loaded resource tagged with its content kind, derived id, and owning pack key or raw
     * m_215506_() value.
     */
    private record ResourceFile(String kind, String id, String source, Resource resource) {
    }

    /**
     * Lists loaded JSON resources under quests, dialogues, quest_categories and shops. The id
     * drops the folder and .json: quests/main/intro.json with m_135827_() returning demo becomes
     * demo:main/intro.
     */
    private static List<ResourceFile> resources(ServerPlayer player, List<AuthoringStorage.PackFolder> packs) {
        var result = new ArrayList<ResourceFile>();
        for (var entry : Map.of("quest", "quests", "dialogue", "dialogues", "category", "quest_categories",
                "shop", "shops").entrySet())
            player.f_8924_.m_177941_()
                    .m_214159_(entry.getValue(), id -> id.m_135815_().endsWith(".json"))
                    .forEach((file, resource) -> {
                        var id = file.m_135827_() + ":" + file.m_135815_()
                                .substring(entry.getValue().length() + 1, file.m_135815_().length() - 5);
                        // The source is the first editable pack whose repositoryId equals
                        // m_215506_(); a key starting with global/ must also continue with the
                        // file's m_135827_() value. With no match, the raw m_215506_() value is
                        // used as the source.
                        var source = packs.stream().filter(pack -> pack.repositoryId().equals(resource.m_215506_())
                                && (!pack.key().startsWith("global/")
                                        || pack.key().substring(7).equals(file.m_135827_())))
                                .map(AuthoringStorage.PackFolder::key).findFirst()
                                .orElse(resource.m_215506_());
                        result.add(new ResourceFile(entry.getKey(), id, source, resource));
                    });
        return result;
    }

    /**
     * Collects reasons a rename would break live-game data: shop records, each listed player's
     * quest progress and dialogue reading records, and dialogue bindings on entities in every
     * level. An empty list means no blocker was found.
     */
    private static List<String> liveLinks(ServerPlayer owner, PackRename.Plan plan) {
        var blockers = new ArrayList<String>();
        if (plan.kind().equals("shop") || plan.kind().equals("shop_product")) {
            // For a shop rename the shop is the old id; for a product rename the shop is the
            // plan's scope and the product is the old id.
            var shop = plan.kind().equals("shop") ? plan.oldId() : plan.scope();
            var product = plan.kind().equals("shop_product") ? plan.oldId() : "";
            if (ShopSavedData.get(owner.f_8924_).hasRecords(shop, product))
                blockers.add("已有玩家商店库存或购买记录，不能安全重命名：" + shop
                        + (product.isBlank() ? "" : " / " + product));
        }
        for (var player : owner.f_8924_.m_6846_().m_11314_()) {
            var progress = QuestManager.get(player);
            // Quest renames match the old id, stage and objective renames match the plan's scope.
            // A save key blocks when it equals the target, equals it prefixed with *, > or ^,
            // contains target#, or is tracking with the target as its value.
            var target = plan.kind().equals("quest") ? plan.oldId() : plan.scope();
            if (List.of("quest", "stage", "objective").contains(plan.kind())
                    && progress.save().entrySet().stream()
                            .anyMatch(item -> item.getKey().equals(target)
                                    || item.getKey().equals("*" + target) || item.getKey().equals(">" + target)
                                    || item.getKey().contains(target + "#") || item.getKey().equals("^" + target)
                                    || item.getKey().equals("tracking") && item.getValue().equals(target)))
                blockers.add("玩家 " + player.m_36316_().getName() + " 已有该任务记录；请先在管理员界面清理关联记录后重命名。");
            // Reading records block a dialogue rename by dialogue id, a node rename by scope
            // dialogue plus node id, and a translation rename by message key.
            if (progress.reading().records().stream()
                    .anyMatch(record -> plan.kind().equals("dialogue") && record.dialogue().equals(plan.oldId())
                            || plan.kind().equals("node") && record.dialogue().equals(plan.scope())
                                    && record.node().equals(plan.oldId())
                            || plan.kind().equals("translation") && record.message().equals(plan.oldId())))
                blockers.add("玩家 " + player.m_36316_().getName() + " 已有相关对话阅读记录，不能安全重命名。");
        }
        // Entity bindings are consulted only for these five kinds; shop, product, category and
        // objective renames skip the entity scan.
        if (List.of("quest", "dialogue", "node", "stage", "translation").contains(plan.kind())) {
            var references = new PackReferences();
            for (var level : owner.f_8924_.m_129785_())
                for (var entity : level.m_8583_()) {
                    var text = EntityDialogueInteraction.configuration(entity);
                    // A configuration of [] means no bindings and skips parsing.
                    if (text.equals("[]"))
                        continue;
                    try {
                        var bindings = EntityDialogueBindings.parse(text);
                        var linked = plan.kind().equals("dialogue") && bindings.rules().stream()
                                .anyMatch(rule -> rule.dialogue().equals(plan.oldId()));
                        // Binding conditions are wrapped as quest objectives so the reference index can scan them
                        var dummy = new JsonObject();
                        var objectives = new JsonArray();
                        for (var rule : bindings.rules()) {
                            var objective = new JsonObject();
                            objective.add("conditions", rule.when());
                            objectives.add(objective);
                        }
                        dummy.add("objectives", objectives);
                        // The synthetic document uses pack entity, kind quest and id
                        // entity:bindings, so index reads each rule's when clause as objective
                        // conditions; any reference matching the plan's kind, old id and scope
                        // marks the entity as linked.
                        var document = PackLoadedContent.document("entity", "quest", "entity:bindings", dummy);
                        linked |= references.index(document).stream()
                                .anyMatch(reference -> reference.matches(
                                        plan.kind(), plan.oldId(), plan.scope()));
                        if (linked)
                            blockers.add("已加载实体 " + entity.m_5446_().getString() + "（"
                                    + entity.m_20148_() + "）存在相关对话绑定；请先修改绑定。");
                    } catch (RuntimeException exception) {
                        // A binding that cannot be parsed counts as a blocker, so that entity
                        // fails the check instead of being ignored.
                        blockers.add("已加载实体 " + entity.m_20148_() + " 的绑定无法读取，不能完成安全检查。");
                    }
                }
        }
        return blockers;
    }

    /**
     * Shared row shape for every report; path locates the spot inside the file and message is the
     * text the client shows.
     */
    private static JsonObject row(PackWorkspace.Document document, String path, String message) {
        var row = new JsonObject();
        row.addProperty("pack", document.pack());
        row.addProperty("kind", document.kind());
        row.addProperty("id", document.id());
        row.addProperty("draft", document.draft());
        row.addProperty("file", document.path());
        row.addProperty("path", path);
        row.addProperty("message", message);
        return row;
    }

    /**
     * Copies every report field except rows, then filters the rows and slices out one page. The
     * error, warning and info counts come from all rows, not the filtered ones.
     */
    private static JsonObject page(JsonObject report, JsonObject data) {
        var result = new JsonObject();
        report.entrySet().stream().filter(entry -> !entry.getKey().equals("rows"))
                .forEach(entry -> result.add(entry.getKey(), entry.getValue().deepCopy()));
        var source = report.getAsJsonArray("rows");
        var severity = text(data, "filter");
        var query = text(data, "query");
        var search = query.toLowerCase(java.util.Locale.ROOT);
        var filtered = source.asList().stream().filter(value -> {
            var row = value.getAsJsonObject();
            // Rows without a view are classed draft or published by their draft flag, so a
            // published filter can select them.
            var view = text(row, "view");
            if (view.isEmpty())
                view = row.has("draft") && row.get("draft").getAsBoolean() ? "draft" : "published";
            // A blank or all filter keeps every row; otherwise it must equal the row's severity or
            // view. The query is a case-insensitive substring match over pack, id, path and
            // message.
            return (severity.isBlank() || severity.equals("all") || severity.equals(text(row, "severity"))
                    || severity.equals(view))
                    && (text(row, "pack") + " " + text(row, "id") + " " + text(row, "path") + " "
                            + text(row, "message")).toLowerCase(java.util.Locale.ROOT).contains(search);
        }).toList();
        // With 170 filtered rows there are 3 pages; a requested page 5 is clamped to 2 and returns
        // rows 160 to 169. A negative page becomes 0, and an empty result still reports one empty
        // page.
        int requested = data.has("page") ? Math.max(0, data.get("page").getAsInt()) : 0;
        int pages = Math.max(1, (filtered.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int current = Math.min(requested, pages - 1);
        var rows = new JsonArray();
        for (int index = current * PAGE_SIZE; index < Math.min(filtered.size(), (current + 1) * PAGE_SIZE); index++)
            rows.add(filtered.get(index));
        result.add("rows", rows);
        result.addProperty("total", filtered.size());
        result.addProperty("page", current);
        result.addProperty("pages", pages);
        // An unset filter is echoed back as all, so the client sees the value actually applied.
        result.addProperty("filter", severity.isBlank() ? "all" : severity);
        result.addProperty("query", query);
        for (var level : List.of("error", "warning", "info"))
            result.addProperty(level + "_count",
                    source.asList().stream()
                            .filter(value -> level.equals(text(value.getAsJsonObject(), "severity"))).count());
        return result;
    }

    /**
     * Sends an error reply; a null message, as from an exception without one, becomes the generic
     * tool-failure text.
     */
    private static void error(ServerPlayer player, UUID session, int nonce, String message) {
        var data = new JsonObject();
        data.addProperty("error", message == null ? "数据包工具失败" : message);
        DialogueAuthoring.reply(player, session, nonce, "error", data);
    }

    /**
     * Reads a string member through PackReferences.text with an empty default, so absent keys
     * compare as empty strings.
     */
    private static String text(JsonObject data, String key) {
        return PackReferences.text(data, key, "");
    }

    /**
     * Snapshot of one finished scan for one player; ticket must be echoed to confirm a rename, and
     * expires bounds how long results and rename stay usable.
     */
    private static final class State {
        private final UUID session;
        private final String pack;
        private final JsonObject report;
        private final PackRename.Plan plan;
        private final String revision;
        private final UUID ticket;
        private final long expires;

        private State(UUID session, String pack, JsonObject report, PackRename.Plan plan, String revision,
                UUID ticket, long expires) {
            this.session = session;
            this.pack = pack;
            this.report = report;
            this.plan = plan;
            this.revision = revision;
            this.ticket = ticket;
            this.expires = expires;
        }

        private UUID session() {
            return session;
        }

        private String pack() {
            return pack;
        }

        private JsonObject report() {
            return report;
        }

        private PackRename.Plan plan() {
            return plan;
        }

        private String revision() {
            return revision;
        }

        private UUID ticket() {
            return ticket;
        }

        private long expires() {
            return expires;
        }
    }

    /**
     * On logout the player's stored results and busy flag are both dropped.
     */
    @SubscribeEvent
    public static void logout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
        BUSY.remove(event.getEntity().m_20148_());
    }

    /**
     * Clears both static collections, since they would otherwise keep entries across a server stop
     * and restart in the same process.
     */
    @SubscribeEvent
    public static void stopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        STATES.clear();
        BUSY.clear();
    }
}
