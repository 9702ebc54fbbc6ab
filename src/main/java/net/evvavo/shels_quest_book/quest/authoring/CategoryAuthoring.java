/*
 * Handles one category-authoring request from a player and dispatches on the action string:
 * "list", "load", "new", "delete", "save", "apply", "export" or "languages". Project files are
 * read and written through CategoryAuthoringStorage, and each request resolves its pack folder
 * from the "pack" field first. Each action either sends a reply tagged "category_" plus the
 * action, or, for delete and apply, starts a resource reload that is handed the result instead.
 * Writes are guarded by a revision string that the client must echo back, so a stale editor cannot
 * overwrite or delete a changed file.
 */
package net.evvavo.shels_quest_book.quest.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueAuthoring;
import net.evvavo.shels_quest_book.quest.registry.QuestCategories;

public class CategoryAuthoring {
    private CategoryAuthoring() {
    }

    /**
     * A missing key gives an empty string rather than null, so later checks see "" instead of
     * failing on null.
     */
    private static String text(JsonObject data, String key) {
        return data.has(key) ? data.get(key).getAsString() : "";
    }

    /**
     * Every branch ends in a reply, in a reload that answers later, or in an exception; an unknown
     * action throws before anything is written.
     */
    public static void request(ServerPlayer player, UUID token, int request, String action, JsonObject data)
            throws Exception {
        AuthoringStorage.PackFolder pack =
                AuthoringStorage.pack(player.f_8924_, text(data, "pack"));
        String id = text(data, "id");
        JsonObject result = new JsonObject();
        if (action.equals("list")) {
            result = entries(pack);
        } else if (action.equals("load") || action.equals("new")) {
            if (action.equals("new")) {
                // A new category's id comes from the requested name, and it is checked against the
                // ids already listed so an existing draft or published category is never
                // overwritten.
                id = AuthoringStorage.dialogueId(pack, text(data, "name"));
                if (CategoryAuthoringStorage.categories(pack).contains(id)) {
                    throw new IllegalArgumentException("类别 ID 已存在");
                }
            }
            CategoryProject project = action.equals("new")
                    ? CategoryProject.create(id, text(data, "title"))
                    : CategoryAuthoringStorage.load(pack, id);
            if (action.equals("new")) {
                // The new project is saved as a draft at once, so the revision returned below
                // already covers the file it creates.
                CategoryAuthoringStorage.save(pack, id, project);
            }
            result = entries(pack);
            result.add("project", project.source());
            result.addProperty("id", id);
            result.addProperty("revision", CategoryAuthoringStorage.revision(pack, id));
        } else if (action.equals("delete")) {
            // Deletion is refused while a reload is running; archive then checks the client's
            // revision before moving any file.
            if (DialogueAuthoring.reloading()) {
                throw new IllegalArgumentException("资源重载进行中");
            }
            CategoryAuthoringStorage.archive(pack, id, text(data, "revision"));
            DialogueAuthoring.reload(player, token, request, "category_delete", entries(pack), null);
            return;
        } else if (action.equals("save") || action.equals("apply") || action.equals("export")
                || action.equals("languages")) {
            // These actions take the whole project from the client and validate it against the id
            // before doing anything else.
            CategoryProject project = new CategoryProject(data.getAsJsonObject("project"));
            project.validate(id);
            if (action.equals("export") || action.equals("languages")) {
                // For "languages" the first flag is forced false and the second true, whatever the
                // request holds; for "export" both come from the request's "data" and "resources"
                // booleans.
                result.addProperty("archive", Base64.getEncoder().encodeToString(CategoryAuthoringStorage.export(id, project,
                        !action.equals("languages") && data.get("data").getAsBoolean(),
                        action.equals("languages") || data.get("resources").getAsBoolean())));
                // Characters outside letters, digits, underscore and hyphen become underscores, so
                // "mymod:foo/bar" gives "mymod_foo_bar-category.zip".
                result.addProperty("filename", id.replaceAll("[^a-zA-Z0-9_-]", "_") + "-category.zip");
            } else {
                // Only save and apply need the revision match; export and languages write no pack
                // files.
                if (!CategoryAuthoringStorage.revision(pack, id).equals(text(data, "revision"))) {
                    throw new IllegalArgumentException("文件已被其他作者修改，请备份草稿并重新打开");
                }
                if (action.equals("apply")) {
                    if (DialogueAuthoring.reloading()) {
                        throw new IllegalArgumentException("资源重载进行中");
                    }
                    CategoryAuthoringStorage.apply(pack, id, project);
                } else {
                    CategoryAuthoringStorage.save(pack, id, project);
                }
                result = entries(pack);
                result.addProperty("revision", CategoryAuthoringStorage.revision(pack, id));
                if (action.equals("apply")) {
                    // The id variable is reassigned earlier, so the lambda needs this separate,
                    // effectively final copy.
                    String applied = id;
                    // After the reload, the callback fails the request if the applied category
                    // cannot be found, even though its files were already written.
                    DialogueAuthoring.reload(player, token, request, "category_apply", result, pack, () -> {
                        if (QuestCategories.find(ResourceLocation.parse(applied)) == null) {
                            throw new IllegalArgumentException("类别文件已写入但未能载入，请检查日志");
                        }
                    });
                    return;
                }
            }
        } else {
            throw new IllegalArgumentException("未知类别编辑操作");
        }
        DialogueAuthoring.reply(player, token, request, "category_" + action, result);
    }

    /**
     * Each listed id gets its raw "name" key and, when a dictionary holds that key, a display name
     * taken from zh_cn first and en_us second. A project that fails to load is still listed, with
     * its id used as the name.
     */
    private static JsonObject entries(AuthoringStorage.PackFolder pack) throws Exception {
        JsonObject result = new JsonObject();
        JsonArray entries = new JsonArray();
        for (String id : CategoryAuthoringStorage.categories(pack)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            try {
                CategoryProject project = CategoryAuthoringStorage.load(pack, id);
                String key = project.definition().get("name").getAsString();
                item.addProperty("name", key);
                for (String locale : new String[]{"zh_cn", "en_us"}) {
                    if (project.language(locale).has(key)) {
                        item.addProperty("display_name", project.language(locale).get(key).getAsString());
                        break;
                    }
                }
            } catch (Exception invalid) {
                item.addProperty("name", id);
            }
            entries.add(item);
        }
        result.add("entries", entries);
        result.addProperty("pack", pack.key());
        return result;
    }
}
