/*
 * Handles quest-editor requests from a player, choosing a branch by the action string: list,
 * graph, load/new/copy, delete, and the save/validate/apply/export/languages group. Each branch
 * builds a JSON result, and the final reply is sent as "quest_" plus the action. Delete and apply
 * instead hand their result to DialogueAuthoring.reload and return early. Save, apply and delete
 * compare the client's revision with QuestAuthoringStorage.revision, so a stale editor cannot
 * overwrite or remove newer files.
 */
package net.evvavo.shels_quest_book.quest.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueAuthoring;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.graph.QuestGraphs;
import net.evvavo.shels_quest_book.quest.registry.QuestRegistry;

public class QuestAuthoring {
    private QuestAuthoring() {}

    /**
     * Missing string fields read as "" through string(), so an absent "pack" or "id" is passed on
     * as an empty string.
     */
    public static void request(ServerPlayer player, UUID token, int request, String action, JsonObject data) throws Exception {
        var pack = AuthoringStorage.pack(player.f_8924_, string(data, "pack"));
        String id = string(data, "id"); var result = new JsonObject();
        if (action.equals("list")) result = entries(pack);
        else if (action.equals("graph")) result = QuestGraphs.load(pack, id,
                data.has("project") ? data.getAsJsonObject("project") : new JsonObject()).toJson();
        else if (List.of("load", "new", "copy").contains(action)) {
            // New and copy take the ID from AuthoringStorage.dialogueId on "name", not from "id".
            // An ID already listed by QuestAuthoringStorage.quests is rejected before anything is
            // written.
            if (!action.equals("load")) id = AuthoringStorage.dialogueId(pack, string(data, "name"));
            if (!action.equals("load") && QuestAuthoringStorage.quests(pack).contains(id)) throw new IllegalArgumentException("任务 ID 已存在");
            var project = action.equals("new") ? QuestProject.create(id, string(data, "title")) :
                    action.equals("copy") ? new QuestProject(data.getAsJsonObject("project")).copyFor(id) :
                            QuestAuthoringStorage.load(pack, id);
            // New and copied projects are saved as drafts at once, so the revision returned below
            // hashes the stored file; load writes nothing.
            if (!action.equals("load")) QuestAuthoringStorage.save(pack, id, project);
            result.add("project", project.source()); result.addProperty("id", id);
            result.addProperty("pack", pack.key());
            // The client sends this revision back with later save, apply or delete requests.
            result.addProperty("revision", QuestAuthoringStorage.revision(pack, id));
        } else if (action.equals("delete")) {
            if (DialogueAuthoring.reloading()) throw new IllegalArgumentException("资源重载进行中，请稍后再试");
            QuestAuthoringStorage.archive(pack, id, string(data, "revision"));
            // The refreshed listing goes out through reload, and the early return keeps the reply
            // at the end from running a second time.
            result = entries(pack); DialogueAuthoring.reload(player, token, request, "quest_delete", result, null);
            return;
        } else if (List.of("save", "validate", "apply", "export", "languages").contains(action)) {
            var project = new QuestProject(data.getAsJsonObject("project"));
            // Save and languages skip full validation here; languages is still checked by
            // validateLanguages inside export.
            if (!action.equals("save") && !action.equals("languages")) {
                project.validate(id);
                // Prerequisite chains are checked against the registry only for apply and
                // validate.
                if (action.equals("apply") || action.equals("validate")) validatePrerequisites(id, project);
            }
            if (action.equals("save") || action.equals("apply")) {
                // The revision hashes both the draft and the definition, so a change to either
                // file by another author makes this comparison fail.
                if (!QuestAuthoringStorage.revision(pack, id).equals(string(data, "revision"))) throw new IllegalArgumentException("文件已被其他作者修改，请先备份草稿并重新打开");
                if (action.equals("apply")) {
                    if (DialogueAuthoring.reloading()) throw new IllegalArgumentException("资源重载进行中，请稍后再试");
                    QuestAuthoringStorage.apply(pack, id, project);
                } else QuestAuthoringStorage.save(pack, id, project);
                result.addProperty("revision", QuestAuthoringStorage.revision(pack, id));
                // appliedId exists because id is reassigned earlier and so cannot be captured by
                // the lambda. The callback fails if the quest is not in QuestRegistry after
                // reload.
                if (action.equals("apply")) { String appliedId = id; DialogueAuthoring.reload(player, token, request, "quest_apply", result, pack,
                        () -> { if (QuestRegistry.get(appliedId) == null) throw new IllegalArgumentException(
                                "文件已写入，但任务未成功载入，请检查服务器日志及数据包优先级"); });
                    return; }
            }
            if (action.equals("export") || action.equals("languages")) {
                // The zip bytes are Base64-encoded so they can travel as a JSON string.
                result.addProperty("archive", Base64.getEncoder().encodeToString(
                        QuestAuthoringStorage.export(id, project, action.equals("languages"))));
                // Any character other than letters, digits, '_' or '-' becomes '_', e.g.
                // "foo:intro/start" gives "foo_intro_start-quest-project.zip".
                result.addProperty("filename", id.replaceAll("[^a-zA-Z0-9_-]", "_") +
                        (action.equals("languages") ? "-quest-resources.zip" : "-quest-project.zip"));
            }
        } else throw new IllegalArgumentException("未知任务编辑操作");
        DialogueAuthoring.reply(player, token, request, "quest_" + action, result);
    }

    /**
     * Parses the project's definition and walks its prerequisites depth-first from the candidate
     * itself.
     */
    public static void validatePrerequisites(String id, QuestProject project) {
        QuestDefinition candidate = QuestDefinition.fromJson(id, project.definition());
        visit(candidate, candidate, new HashSet<>());
    }

    /**
     * The path holds only the IDs on the current chain and each is removed on exit, so shared
     * prerequisites pass and true loops fail. Example: candidate A requires B, and B requires A.
     * The path becomes {A, B}, then A is added again and the cycle error is thrown.
     */
    private static void visit(QuestDefinition quest, QuestDefinition candidate, Set<String> path) {
        if (!path.add(quest.id())) throw new IllegalArgumentException("前置任务存在循环：" + quest.id());
        for (String id : quest.prerequisites()) {
            // The candidate's own ID resolves to the unsaved candidate, not the registered copy,
            // so edited prerequisites are checked before they are applied.
            QuestDefinition next = id.equals(candidate.id()) ? candidate : QuestRegistry.get(id);
            if (next == null) throw new IllegalArgumentException("前置任务尚未应用或不存在：" + id);
            visit(next, candidate, path);
        }
        path.remove(quest.id());
    }

    /**
     * A file that fails to load is still listed, with a marked name, so one broken quest does not
     * fail the whole listing; revision errors still propagate.
     */
    private static JsonObject entries(AuthoringStorage.PackFolder pack) throws Exception {
        var result = new JsonObject(); var entries = new JsonArray();
        for (String id : QuestAuthoringStorage.quests(pack)) {
            var entry = new JsonObject(); entry.addProperty("id", id);
            entry.addProperty("revision", QuestAuthoringStorage.revision(pack, id));
            try { var project = QuestAuthoringStorage.load(pack, id); entry.addProperty("name", project.title()); }
            catch (Exception invalid) { entry.addProperty("name", id + " [文件无效]"); }
            entries.add(entry);
        }
        result.addProperty("pack", pack.key()); result.add("entries", entries);
        return result;
    }

    private static String string(JsonObject data, String key) {
        return data.has(key) ? data.get(key).getAsString() : "";
    }
}
