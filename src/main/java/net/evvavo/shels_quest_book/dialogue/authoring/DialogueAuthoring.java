/*
 * Runs the server side of the wand-opened authoring screen. A wand right-click opens a per-player
 * session with a random token and a tick-based expiry, then sends the catalog. Later client
 * packets must carry that token; request either hands prefixed actions to other authoring handlers
 * or handles pack and dialogue actions itself, answering through reply with the packet's request
 * number. Actions that change loaded content start a server reload guarded by the shared reloading
 * flag, and their answer is sent from the completion callback on the server thread. Sessions end
 * on close, expiry, logout and server stop.
 */
package net.evvavo.shels_quest_book.dialogue.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.content.authoring.AuthoringRegistries;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.content.authoring.PackExports;
import net.evvavo.shels_quest_book.content.authoring.PackTools;
import net.evvavo.shels_quest_book.content.item.ModItems;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueEditor;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueInspection;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;
import net.evvavo.shels_quest_book.dialogue.text.DialogueParameters;
import net.evvavo.shels_quest_book.encyclopedia.authoring.EncyclopediaAuthoring;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SDialogueAuthorPacket;
import net.evvavo.shels_quest_book.network.server.S2CDialogueAuthorPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestCategoriesPacket;
import net.evvavo.shels_quest_book.quest.authoring.CategoryAuthoring;
import net.evvavo.shels_quest_book.quest.authoring.QuestAuthoring;
import net.evvavo.shels_quest_book.quest.registry.QuestObjectiveTypes;
import net.evvavo.shels_quest_book.quest.registry.QuestRegistry;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;
import net.evvavo.shels_quest_book.shop.authoring.ShopAuthoring;

public class DialogueAuthoring {
    /**
     * One session per player UUID; putting a new session replaces the old one, so packets carrying
     * the old token are ignored from then on.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Set true just before a reload starts and cleared in its completion callback or when starting
     * fails; export_pack, the delete actions, apply and reload all refuse to run while it is set.
     */
    private static boolean reloading;

    private DialogueAuthoring() {
    }

    /**
     * Cancels the event with SUCCESS whenever the held stack matches the wand, even when no
     * session opens. A ServerPlayer opens the editor from the main hand, or from the off hand only
     * when the main-hand stack is not the wand, so holding two wands opens it once.
     */
    public static void rightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getItemStack().m_150930_(ModItems.QUEST_BOOK_WAND.get())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer player
                && (event.getHand() == InteractionHand.MAIN_HAND
                        || !player.m_21205_().m_150930_(ModItems.QUEST_BOOK_WAND.get()))) {
            open(player);
        }
    }

    /**
     * Same hand rule as rightClickItem; if both events fire in one tick, the same-tick check in
     * open keeps the first session.
     */
    public static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getItemStack().m_150930_(ModItems.QUEST_BOOK_WAND.get())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer player
                && (event.getHand() == InteractionHand.MAIN_HAND
                        || !player.m_21205_().m_150930_(ModItems.QUEST_BOOK_WAND.get()))) {
            open(player);
        }
    }

    /**
     * When m_20310_(2) is false, the player gets the denied message and no session is created or
     * changed.
     */
    public static void open(ServerPlayer player) {
        if (!player.m_20310_(2)) {
            player.m_5661_(Component.m_237115_("dialogue.shels_quest_book.wand.denied"), true);
            return;
        }
        long tick = player.m_284548_().m_46467_();
        Session previous = SESSIONS.get(player.m_20148_());
        // A second open in the tick that created the current session returns early, so the token
        // already sent to the client stays valid.
        if (previous != null && previous.opened == tick) {
            return;
        }
        // Expiry is 36000 ticks after the open tick, for example opened at 1000 means usable
        // through 37000; each accepted request pushes it forward again.
        Session session = new Session(UUID.randomUUID(), tick + 36000L, tick);
        SESSIONS.put(player.m_20148_(), session);
        // If syncing or building the catalog throws, the session stays stored but the player only
        // sees the exception message.
        try {
            S2CQuestCategoriesPacket.sync(player);
            reply(player, session.token, 0, "open", catalog(player));
        } catch (Exception error) {
            player.m_5661_(Component.m_237113_(error.getMessage()), true);
        }
    }

    /**
     * Packets with no session or a different token get no reply at all; close is checked before
     * expiry, so it always removes a matching session.
     */
    public static void request(ServerPlayer player, C2SDialogueAuthorPacket packet) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || !session.token.equals(packet.token())) {
            return;
        }
        if (packet.action().equals("close")) {
            SESSIONS.remove(player.m_20148_());
            return;
        }
        // An expired or no longer permitted session is removed and answered with kind expired,
        // echoing the packet's request number.
        if (!player.m_20310_(2) || !player.m_6084_() || session.expires < player.m_284548_().m_46467_()) {
            SESSIONS.remove(player.m_20148_());
            reply(player, session.token, packet.request(), "expired", new JsonObject());
            return;
        }
        // Session is an immutable record, so renewal stores a new record with the same token and
        // open tick and a fresh expiry.
        SESSIONS.put(player.m_20148_(), new Session(session.token, player.m_284548_().m_46467_() + 36000L, session.opened));
        try {
            // A blank body becomes an empty object; a body that is not a JSON object throws and
            // becomes an error reply below.
            JsonObject data = packet.body().isBlank() ? new JsonObject() : JsonParser.parseString(packet.body()).getAsJsonObject();
            String action = packet.action();
            JsonObject result = new JsonObject();
            // Each substring length equals its prefix length, so quest_save reaches QuestAuthoring
            // as save; these handlers send their own replies, hence the returns.
            if (action.startsWith("encyclopedia_")) {
                EncyclopediaAuthoring.request(player, session.token, packet.request(), action.substring(13), data);
                return;
            } else if (action.startsWith("shop_")) {
                ShopAuthoring.request(player, session.token, packet.request(), action.substring(5), data);
                return;
            } else if (action.startsWith("pack_")) {
                PackTools.request(player, session.token, packet.request(), action.substring(5), data);
                return;
            } else if (action.startsWith("category_")) {
                CategoryAuthoring.request(player, session.token, packet.request(), action.substring(9), data);
                return;
            } else if (action.startsWith("quest_")) {
                QuestAuthoring.request(player, session.token, packet.request(), action.substring(6), data);
                return;
            } else if (action.equals("catalog")) {
                result = catalog(player);
            } else if (action.equals("export_pack")) {
                // Both data and resources must be JSON booleans; PackExports.start replies by
                // itself, so no reply is sent here.
                if (reloading) {
                    throw new IllegalArgumentException("资源重载进行中，请稍后再试");
                }
                AuthoringStorage.PackFolder pack = AuthoringStorage.pack(player.f_8924_, string(data, "pack"));
                for (String field : List.of("data", "resources")) {
                    if (!data.has(field) || !data.get(field).isJsonPrimitive()
                            || !data.getAsJsonPrimitive(field).isBoolean()) {
                        throw new IllegalArgumentException("导出选择必须为布尔值");
                    }
                }
                PackExports.start(player, session.token, packet.request(), pack, string(data, "name"),
                        data.get("data").getAsBoolean(), data.get("resources").getAsBoolean());
                return;
            } else if (action.equals("create_pack")) {
                // The reply is the full catalog plus selected_pack, so the client can select the
                // pack it just created.
                AuthoringStorage.PackFolder pack = AuthoringStorage.create(
                        player.f_8924_, string(data, "scope"), string(data, "name"));
                result = catalog(player);
                result.addProperty("selected_pack", pack.key());
            } else if (action.equals("inspect_pack")) {
                result = AuthoringStorage.packConfiguration(
                        AuthoringStorage.pack(player.f_8924_, string(data, "pack")));
            } else if (action.equals("configure_pack")) {
                AuthoringStorage.configurePack(
                        AuthoringStorage.pack(player.f_8924_, string(data, "pack")),
                        string(data, "description"), string(data, "revision"));
                result = catalog(player);
            } else if (action.equals("delete_pack") || action.equals("delete_dialogue")) {
                if (reloading) {
                    throw new IllegalArgumentException("资源重载进行中，请稍后再试");
                }
                AuthoringStorage.PackFolder pack = AuthoringStorage.pack(player.f_8924_, string(data, "pack"));
                if (action.equals("delete_pack")) {
                    AuthoringStorage.archivePack(pack);
                    result = catalog(player);
                } else {
                    AuthoringStorage.archiveDialogue(pack, string(data, "id"), string(data, "revision"));
                    result = entries(pack);
                }
                ShelsQuestBook.LOGGER.info("作者 {} {} [{}] {}", player.m_36316_().getName(), action, pack.key(),
                        string(data, "id"));
                reloading = true;
                // The callback gets a deep copy, so a warning added on failure goes only into the
                // copy that is sent.
                JsonObject completed = result.deepCopy();
                try {
                    var repository = player.f_8924_.m_129891_();
                    repository.m_10506_();
                    // Keys for which m_10507_ returns null are dropped before reloading; apply
                    // below adds the pack's repositoryId instead.
                    List<String> selected = new ArrayList<>(repository.m_10523_());
                    selected.removeIf(key -> repository.m_10507_(key) == null);
                    // The completion is passed to execute so the flag reset and the reply run on
                    // the server thread. The flag is cleared before the player and token checks,
                    // so it resets even when no reply is sent.
                    player.f_8924_.m_129861_(selected).whenComplete((ignored, failure) ->
                            player.f_8924_.execute(() -> {
                                reloading = false;
                                if (player.m_9232_()) {
                                    return;
                                }
                                Session current = SESSIONS.get(player.m_20148_());
                                if (current == null || !current.token.equals(session.token)) {
                                    return;
                                }
                                // A failed reload is still answered with the original action kind,
                                // carrying the result plus a warning that the files were already
                                // moved.
                                if (failure != null) {
                                    JsonArray warnings = new JsonArray();
                                    warnings.add("文件已移至 .sqb-trash，但资源重载失败，请修复数据包后重新加载："
                                            + failure.getMessage());
                                    completed.add("warnings", warnings);
                                }
                                reply(player, session.token, packet.request(), action, completed);
                            }));
                } catch (RuntimeException failure) {
                    reloading = false;
                    JsonArray warnings = new JsonArray();
                    warnings.add("文件已移至 .sqb-trash，但无法启动重载：" + failure.getMessage());
                    completed.add("warnings", warnings);
                    reply(player, session.token, packet.request(), action, completed);
                }
                return;
            } else if (action.equals("list")) {
                result = entries(AuthoringStorage.pack(player.f_8924_, string(data, "pack")));
            } else if (List.of("load", "new", "copy").contains(action)) {
                AuthoringStorage.PackFolder pack = AuthoringStorage.pack(player.f_8924_, string(data, "pack"));
                String id = string(data, "id");
                if (!action.equals("load") && data.has("name")) {
                    id = AuthoringStorage.dialogueId(pack, string(data, "name"));
                }
                String revision = AuthoringStorage.revision(pack, id);
                if (!action.equals("load") && AuthoringStorage.dialogues(pack).contains(id)) {
                    throw new IllegalArgumentException("对话 ID 已存在");
                }
                // copy takes the project sent by the client and re-targets it with copyFor; only
                // load reads from disk.
                DialogueProject project = action.equals("new") ? DialogueProject.create()
                        : action.equals("copy") ? new DialogueProject(data.getAsJsonObject("project")).copyFor(id)
                                : AuthoringStorage.load(pack, id);
                if (!action.equals("load")) {
                    AuthoringStorage.save(pack, id, project);
                }
                result.add("project", project.source());
                result.addProperty("revision", action.equals("load") ? revision
                        : AuthoringStorage.revision(pack, id));
                result.addProperty("pack", pack.key());
                result.addProperty("id", id);
            } else if (action.equals("inspect")) {
                // An unknown kind makes valueOf throw IllegalArgumentException, which the outer
                // catch turns into an error reply.
                EntityDialogueEditor.Action kind = EntityDialogueEditor.Action.valueOf(string(data, "kind"));
                result = EntityDialogueInspection.inspect(player, kind, string(data, "id"), "[]");
            } else if (List.of("save", "validate", "apply", "export", "languages").contains(action)) {
                AuthoringStorage.PackFolder pack = AuthoringStorage.pack(player.f_8924_, string(data, "pack"));
                String id = string(data, "id");
                DialogueProject project = new DialogueProject(data.getAsJsonObject("project"));
                // Only validate, apply and export run project.validate; save and languages accept
                // projects that would fail it.
                if (!action.equals("save") && !action.equals("languages")) {
                    project.validate();
                }
                if (action.equals("save") || action.equals("apply")) {
                    // Write guard: the client's revision must equal the stored one, and a missing
                    // revision reads as an empty string. A changed file therefore rejects save or
                    // apply without writing.
                    String revision = AuthoringStorage.revision(pack, id);
                    if (!revision.equals(string(data, "revision"))) {
                        throw new IllegalArgumentException("文件已被其他作者修改，请保存本地副本后重新打开");
                    }
                    if (action.equals("apply")) {
                        if (reloading) {
                            throw new IllegalArgumentException("资源重载进行中，请稍后再试");
                        }
                        AuthoringStorage.apply(pack, id, project);
                    } else {
                        AuthoringStorage.save(pack, id, project);
                    }
                    result.addProperty("revision", AuthoringStorage.revision(pack, id));
                    ShelsQuestBook.LOGGER.info("作者 {} {} 对话 {} [{}]", player.m_36316_().getName(), action, id, pack.key());
                }
                if (action.equals("export") || action.equals("languages")) {
                    // Zip bytes are Base64 encoded for the JSON reply; the filename keeps only
                    // letters, digits, underscore and hyphen, so ns:intro/a becomes
                    // ns_intro_a-project.zip.
                    result.addProperty("archive", Base64.getEncoder().encodeToString(
                            AuthoringStorage.export(id, project, action.equals("languages"))));
                    result.addProperty("filename", id.replaceAll("[^a-zA-Z0-9_-]", "_")
                            + (action.equals("languages") ? "-resources" : "-project") + ".zip");
                }
                // Warnings are added for every action in this branch, including plain validate.
                JsonArray warnings = new JsonArray();
                project.warnings().forEach(warnings::add);
                result.add("warnings", warnings);
                // Apply adds the pack's repositoryId to the selection if absent and, unlike the
                // delete path, does not filter keys. Reload failure replies with kind error but
                // keeps the new revision and warnings in the body.
                if (action.equals("apply")) {
                    reloading = true;
                    JsonObject completed = result.deepCopy();
                    try {
                        var repository = player.f_8924_.m_129891_();
                        repository.m_10506_();
                        List<String> selected = new ArrayList<>(repository.m_10523_());
                        if (!selected.contains(pack.repositoryId())) {
                            selected.add(pack.repositoryId());
                        }
                        player.f_8924_.m_129861_(selected).whenComplete((ignored, failure) ->
                                player.f_8924_.execute(() -> {
                                    reloading = false;
                                    if (player.m_9232_()) {
                                        return;
                                    }
                                    Session current = SESSIONS.get(player.m_20148_());
                                    if (current == null || !current.token.equals(session.token)) {
                                        return;
                                    }
                                    if (failure != null) {
                                        completed.addProperty("error", "对话文件已写入，但资源重载失败："
                                                + failure.getMessage());
                                        reply(player, session.token, packet.request(), "error", completed);
                                    } else {
                                        reply(player, session.token, packet.request(), "apply", completed);
                                    }
                                }));
                    } catch (RuntimeException failure) {
                        reloading = false;
                        completed.addProperty("error", "文件已写入，但无法启动重载：" + failure.getMessage());
                        reply(player, session.token, packet.request(), "error", completed);
                    }
                    return;
                }
            } else {
                throw new IllegalArgumentException("未知编辑操作");
            }
            // Single reply point for every branch that did not return early.
            reply(player, session.token, packet.request(), action, result);
        } catch (Exception error) {
            JsonObject result = new JsonObject();
            String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            result.addProperty("error", message.substring(0, Math.min(1000, message.length())));
            reply(player, session.token, packet.request(), packet.action().startsWith("quest_") ? "quest_error" : "error", result);
        }
    }

    /**
     * A missing key gives an empty string; a present value goes to getAsString, which can throw,
     * and the caller's catch turns that into an error reply.
     */
    private static String string(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    /**
     * Lists each dialogue with its current revision. A file that fails to load is marked in its
     * name instead of failing the whole list, and a project without display_name falls back to its
     * id.
     */
    private static JsonObject entries(AuthoringStorage.PackFolder pack)
            throws Exception {
        JsonObject result = new JsonObject();
        JsonArray entries = new JsonArray();
        for (String id : AuthoringStorage.dialogues(pack)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("revision", AuthoringStorage.revision(pack, id));
            try {
                DialogueProject project = AuthoringStorage.load(pack, id);
                entry.addProperty("name", project.definition().has("display_name")
                        ? project.original(project.definition().get("display_name").getAsString(), "zh_cn") : id);
            } catch (Exception invalid) {
                entry.addProperty("name", id + " [文件无效]");
            }
            entries.add(entry);
        }
        result.add("entries", entries);
        result.addProperty("namespace", AuthoringStorage.namespace(pack));
        return result;
    }

    /**
     * A pack whose configuration cannot be read gets a placeholder description and stays in the
     * list. The shop and shop_products arrays go inside registry_targets, after the registry
     * snapshot.
     */
    private static JsonObject catalog(ServerPlayer player) throws Exception {
        JsonObject result = new JsonObject();
        JsonArray packs = new JsonArray();
        for (AuthoringStorage.PackFolder pack : AuthoringStorage.packs(player.f_8924_)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("key", pack.key());
            try {
                entry.addProperty("description", string(AuthoringStorage.packConfiguration(pack), "description"));
            } catch (Exception invalid) {
                entry.addProperty("description", "配置文件无效");
            }
            packs.add(entry);
        }
        result.add("packs", packs);
        result.addProperty("book_editor", true);
        result.add("conditions", array(ConditionTypes.ids()));
        result.add("actions", array(DialogueActionTypes.ids()));
        result.add("parameters", array(DialogueParameters.ids()));
        result.add("registry_targets", AuthoringRegistries.snapshot(
                player.m_284548_().m_9598_()));
        result.getAsJsonObject("registry_targets").add("shops",
                ShopAuthoring.loadedShops());
        result.getAsJsonObject("registry_targets").add("shop_products",
                ShopAuthoring.loadedProducts());
        result.add("objective_schemas", AuthoringSchemas.snapshot(
                AuthoringSchemas.Kind.OBJECTIVE));
        result.add("reward_schemas", AuthoringSchemas.snapshot(
                AuthoringSchemas.Kind.REWARD));
        result.add("condition_schemas", AuthoringSchemas.snapshot(true));
        result.add("action_schemas", AuthoringSchemas.snapshot(false));
        result.add("dialogues", array(DialogueRegistry.ids()));
        result.add("quests", array(QuestRegistry.all().stream().map(q -> q.id()).toList()));
        result.add("objective_types", array(QuestObjectiveTypes.ids()));
        result.add("reward_types", array(QuestRewardTypes.ids()));
        return result;
    }

    /**
     * Caps every list at 4096 entries in source order, so 5000 ids send only the first 4096.
     */
    private static JsonArray array(List<String> list) {
        JsonArray result = new JsonArray();
        list.stream().limit(4096).forEach(result::add);
        return result;
    }

    /**
     * Applies the same checks as request plus m_9232_ being false, but neither renews the expiry
     * nor removes a failing session.
     */
    public static boolean validSession(ServerPlayer player, UUID token) {
        Session session = SESSIONS.get(player.m_20148_());
        return session != null && session.token.equals(token) && !player.m_9232_() && player.m_6084_()
                && player.m_20310_(2) && session.expires >= player.m_284548_().m_46467_();
    }

    public static boolean reloading() {
        return reloading;
    }

    /**
     * Convenience overload with a verify step that does nothing.
     */
    public static void reload(ServerPlayer player, UUID token, int request, String kind,
            JsonObject result, AuthoringStorage.PackFolder pack) {
        reload(player, token, request, kind, result, pack, () -> {});
    }

    /**
     * Shared reload for the other authoring handlers: it throws while a reload is running, and the
     * caller must catch that. It combines the null-key filter with adding the pack's repositoryId,
     * and pack may be null. Unlike the local paths, it writes errors into the caller's result
     * object directly, and every failure is answered as quest_error.
     */
    public static void reload(ServerPlayer player, UUID token, int request, String kind,
            JsonObject result, AuthoringStorage.PackFolder pack,
            Runnable verify) {
        if (reloading) {
            throw new IllegalArgumentException("资源重载进行中，请稍后再试");
        }
        reloading = true;
        try {
            var repository = player.f_8924_.m_129891_();
            repository.m_10506_();
            List<String> selected = new ArrayList<>(repository.m_10523_());
            selected.removeIf(key -> repository.m_10507_(key) == null);
            if (pack != null && !selected.contains(pack.repositoryId())) {
                selected.add(pack.repositoryId());
            }
            player.f_8924_.m_129861_(selected).whenComplete((ignored, failure) ->
                    player.f_8924_.execute(() -> {
                        reloading = false;
                        Session current = SESSIONS.get(player.m_20148_());
                        if (player.m_9232_() || current == null || !current.token.equals(token)) {
                            return;
                        }
                        if (failure != null) {
                            result.addProperty("error", "文件已写入，但资源重载失败："
                                    + failure.getMessage());
                            reply(player, token, request, "quest_error", result);
                        } else {
                            // verify runs only after a successful reload; if it throws a
                            // RuntimeException, the reply becomes quest_error with its message
                            // instead of the requested kind.
                            try {
                                verify.run();
                                reply(player, token, request, kind, result);
                            } catch (RuntimeException invalid) {
                                result.addProperty("error", invalid.getMessage());
                                reply(player, token, request, "quest_error", result);
                            }
                        }
                    }));
        } catch (RuntimeException failure) {
            reloading = false;
            result.addProperty("error", "文件已写入，但无法启动资源重载："
                    + failure.getMessage());
            reply(player, token, request, "quest_error", result);
        }
    }

    /**
     * Answers above 1,000,000 characters or 1,800,000 UTF-8 bytes are replaced by an error object.
     * For example, 700,000 CJK characters pass the character limit but take 2,100,000 bytes at
     * three bytes each, so they are rejected. The kind stays in the quest_ family when it started
     * there.
     */
    public static void reply(ServerPlayer player, UUID token, int request, String kind, JsonObject data) {
        if (data.toString().length() > 1_000_000
                || data.toString().getBytes(StandardCharsets.UTF_8).length > 1_800_000) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "响应过大，请拆分数据包");
            data = error;
            kind = kind.startsWith("quest_") ? "quest_error" : "error";
        }
        QuestNetworkHandler.sendToClientPlayer(player,
                new S2CDialogueAuthorPacket(token, request, kind, data.toString()));
    }

    /**
     * After logout a pending reload callback finds no session and sends nothing.
     */
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().m_20148_());
    }

    /**
     * Also clears reloading, because a reload whose callback never ran would otherwise block every
     * reload after a restart.
     */
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.clear();
        reloading = false;
    }

    /**
     * token identifies the client's screen, expires is the last usable tick, and opened is the
     * tick the session was created.
     */
    private record Session(UUID token, long expires, long opened) {
    }
}
