/*
 * Handles encyclopedia authoring requests from a player. It resolves the pack folder and content
 * kind from the request JSON, then runs one command: list, load, new, delete, save, validate,
 * apply, export or languages. Revision strings returned on load and save must be sent back on
 * save, apply and delete, so a file changed by someone else in the meantime is rejected. Most
 * commands end in DialogueAuthoring.reply, but delete and apply hand the response to
 * DialogueAuthoring.reload, whose callback fills in categories after the reload. The listing and
 * category arrays combine files in the pack with what EncyclopediaRegistry currently holds.
 */
package net.evvavo.shels_quest_book.encyclopedia.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueAuthoring;
import net.evvavo.shels_quest_book.encyclopedia.registry.EncyclopediaRegistry;

public class EncyclopediaAuthoring {

    private EncyclopediaAuthoring() {
    }

    /**
     * Returns "" when the key is absent, so a request without "id" or "revision" passes an empty
     * string on instead of failing here.
     */
    private static String text(JsonObject source, String key) {
        return source.has(key) ? source.get(key).getAsString() : "";
    }

    public static void request(ServerPlayer player, UUID token, int requestId, String command, JsonObject data) throws Exception {
        AuthoringStorage.PackFolder pack = AuthoringStorage.pack(player.f_8924_, text(data, "pack"));
        // A request without "content_kind" is treated as an entry.
        EncyclopediaProject.Kind kind = data.has("content_kind") ? EncyclopediaProject.Kind.parse(text(data, "content_kind")) : EncyclopediaProject.Kind.ENTRY;
        String id = text(data, "id");
        JsonObject response = new JsonObject();
        if (command.equals("list")) response = directory(pack, kind);
        else if (command.equals("load") || command.equals("new")) {
            if (command.equals("new")) {
                // A new id is built from the requested name, and it is rejected if it already
                // exists as either a published or a draft file.
                id = AuthoringStorage.dialogueId(pack, text(data, "name"));
                if (EncyclopediaAuthoringStorage.ids(pack, kind).contains(id)) throw new IllegalArgumentException("\u767e\u79d1 ID \u5df2\u5b58\u5728");
            }
            // A new project is validated and saved as a draft straight away, so a later load or
            // list finds it under the same id.
            EncyclopediaProject project = command.equals("new") ? EncyclopediaProject.create(kind, id, text(data, "title")) : EncyclopediaAuthoringStorage.load(pack, kind, id);
            if (command.equals("new")) {
                project.validate(id);
                EncyclopediaAuthoringStorage.save(pack, id, project);
            }
            response = directory(pack, kind);
            response.add("project", project.source());
            response.addProperty("id", id);
            // The client must echo this revision back on save, apply or delete.
            response.addProperty("revision", EncyclopediaAuthoringStorage.revision(pack, kind, id));
        } else if (command.equals("delete")) {
            // Deleting is refused while a resource reload is still running, because archive moves
            // the files that the reload may be reading.
            if (DialogueAuthoring.reloading()) throw new IllegalArgumentException("\u8d44\u6e90\u91cd\u8f7d\u8fdb\u884c\u4e2d");
            EncyclopediaAuthoringStorage.archive(pack, kind, id, text(data, "revision"));
            JsonObject reloaded = directory(pack, kind);
            // No reply is sent here, because reload is given the response and adds the refreshed
            // categories in its callback. This is why the method returns early.
            DialogueAuthoring.reload(player, token, requestId, "encyclopedia_delete", reloaded, null, () -> reloaded.add("categories", categories(pack)));
            return;
        } else if (List.of("save", "validate", "apply", "export", "languages").contains(command)) {
            // Called only for its checks that the id is well formed and, for global packs, matches
            // the pack folder. The returned path is not used.
            EncyclopediaAuthoringStorage.relative(pack, kind, id, true);
            EncyclopediaProject project = new EncyclopediaProject(kind, data.getAsJsonObject("project"));
            if (command.equals("validate") || command.equals("apply")) project.validate(id);
            if (command.equals("export") || command.equals("languages")) {
                // For "languages" the export contains only the resource pack part, without media
                // files, because export's last argument is false. For "export" the client's "data"
                // and "resources" flags choose the parts, and media files are included.
                boolean media = command.equals("languages") || data.get("resources").getAsBoolean();
                boolean definition = !command.equals("languages") && data.get("data").getAsBoolean();
                response.addProperty("archive", Base64.getEncoder().encodeToString(EncyclopediaAuthoringStorage.export(pack, id, project, definition, media, !command.equals("languages"))));
                // Characters other than letters, digits, '_' and '-' become '_'. For example,
                // "demo:intro/a" gives "demo_intro_a-encyclopedia-" followed by the kind id and
                // ".zip".
                response.addProperty("filename", id.replaceAll("[^a-zA-Z0-9_-]", "_") + "-encyclopedia-" + kind.id() + ".zip");
            } else {
                // "validate" stops after project.validate and replies with only content_kind.
                // Nothing is written to disk.
                if (!command.equals("validate")) {
                    // Optimistic concurrency: the write goes ahead only when the hash of the files
                    // on disk still equals the revision the client loaded.
                    if (!EncyclopediaAuthoringStorage.revision(pack, kind, id).equals(text(data, "revision"))) throw new IllegalArgumentException("\u6587\u4ef6\u5df2\u88ab\u5176\u4ed6\u4f5c\u8005\u4fee\u6539\uff0c\u8bf7\u4fdd\u7559\u5f53\u524d\u5185\u5bb9\u5e76\u91cd\u65b0\u6253\u5f00");
                    if (command.equals("apply")) {
                        if (DialogueAuthoring.reloading()) throw new IllegalArgumentException("\u8d44\u6e90\u91cd\u8f7d\u8fdb\u884c\u4e2d");
                        // Apply writes both the draft and the published definition. Save writes
                        // only the draft.
                        EncyclopediaAuthoringStorage.apply(pack, id, project);
                    } else EncyclopediaAuthoringStorage.save(pack, id, project);
                    response = directory(pack, kind);
                    response.addProperty("revision", EncyclopediaAuthoringStorage.revision(pack, kind, id));
                    if (command.equals("apply")) {
                        // Copied into effectively final locals so the reload callback can capture
                        // them.
                        String applied = id;
                        JsonObject reloaded = response;
                        DialogueAuthoring.reload(player, token, requestId, "encyclopedia_apply", reloaded, pack, () -> {
                            ResourceLocation loaded = ResourceLocation.parse(applied);
                            // After the reload, the id must be visible in the registry: through
                            // get for entries, or by scanning the category list for categories.
                            // Otherwise the callback throws, even though the files were already
                            // written.
                            boolean exists = kind == EncyclopediaProject.Kind.ENTRY
                                    ? EncyclopediaRegistry.get(loaded) != null : EncyclopediaRegistry.categories().stream().anyMatch(category -> category.id().equals(loaded));
                            if (!exists) throw new IllegalArgumentException("\u767e\u79d1\u6587\u4ef6\u5df2\u5199\u5165\u4f46\u672a\u80fd\u8f7d\u5165\uff0c\u8bf7\u68c0\u67e5\u65e5\u5fd7");
                            reloaded.add("categories", categories(pack));
                        });
                        return;
                    }
                }
            }
        } else throw new IllegalArgumentException("\u672a\u77e5\u767e\u79d1\u7f16\u8f91\u64cd\u4f5c");
        // Reached only by list, load, new, save and validate. Delete and apply returned earlier.
        response.addProperty("content_kind", kind.id());
        DialogueAuthoring.reply(player, token, requestId, "encyclopedia_" + command, response);
    }

    /**
     * Builds the listing for one kind: a sorted array of ids with their title keys and display
     * names, plus the pack key, the kind and the merged categories.
     */
    private static JsonObject directory(AuthoringStorage.PackFolder pack, EncyclopediaProject.Kind kind) throws Exception {
        JsonObject response = new JsonObject();
        JsonArray entries = new JsonArray();
        for (String identifier : EncyclopediaAuthoringStorage.ids(pack, kind)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", identifier);
            try {
                EncyclopediaProject project = EncyclopediaAuthoringStorage.load(pack, kind, identifier);
                // "name" holds the project's title key, not display text. "display_name" is looked
                // up from that key, trying zh_cn before en_us.
                String key = text(project.definition(), "title");
                item.addProperty("name", key);
                for (String locale : new String[]{"zh_cn", "en_us"}) if (project.language(locale).has(key)) {
                    item.addProperty("display_name", project.language(locale).get(key).getAsString());
                    break;
                }
            } catch (Exception ignored) {
                item.addProperty("name", identifier);
            }
            entries.add(item);
        }
        response.add("entries", entries);
        response.addProperty("pack", pack.key());
        response.addProperty("content_kind", kind.id());
        response.add("categories", categories(pack));
        return response;
    }

    /**
     * Registry categories come first. Categories stored in the pack then replace any registry item
     * with the same id and are appended at the end. For example, with "demo:tools" in both, one
     * item remains: the pack version, placed last.
     */
    private static JsonArray categories(AuthoringStorage.PackFolder pack) {
        JsonArray categories = new JsonArray();
        EncyclopediaRegistry.categories().forEach(category -> {
            JsonObject item = new JsonObject();
            item.addProperty("id", category.id().toString());
            item.addProperty("title", category.title());
            item.addProperty("display_name", category.titleComponent().getString());
            item.addProperty("order", category.order());
            categories.add(item);
        });
        try {
            for (String identifier : EncyclopediaAuthoringStorage.ids(pack, EncyclopediaProject.Kind.CATEGORY)) {
                EncyclopediaProject project = EncyclopediaAuthoringStorage.load(pack, EncyclopediaProject.Kind.CATEGORY, identifier);
                JsonObject item = project.definition().deepCopy();
                item.addProperty("id", identifier);
                for (String locale : new String[]{"zh_cn", "en_us"}) {
                    String key = text(item, "title");
                    if (project.language(locale).has(key)) {
                        item.addProperty("display_name", project.language(locale).get(key).getAsString());
                        break;
                    }
                }
                // Scanning backwards keeps the indexes valid while items are removed.
                for (int index = categories.size() - 1; index >= 0; index--) if (text(categories.get(index).getAsJsonObject(), "id").equals(identifier)) categories.remove(index);
                categories.add(item);
            }
        } catch (Exception ignored) {
            // Registry categories are still returned if a pack category fails to load.
        }
        return categories;
    }
}
