/*
 * Handles shop authoring requests from a player by dispatching on an action string. The actions
 * are list, load/new/copy, delete, preview, and the save/validate/apply/export/languages group,
 * all using files under the pack chosen by the "pack" field. Most actions finish with one
 * DialogueAuthoring.reply tagged "shop_" plus the action. Delete and apply instead hand their
 * response to DialogueAuthoring.reload and return early, filling in loaded shops and products in
 * its callback. Revision strings compared before writes stop an author from overwriting files
 * another author changed since opening them.
 */
package net.evvavo.shels_quest_book.shop.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueAuthoring;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;

/** Authoring packets and load/new/copy/delete workflows for shop projects. */
public class ShopAuthoring {
    private ShopAuthoring() {}

    /**
     * Lists id and title of every shop currently in ShopRegistry, not the files on disk.
     */
    public static JsonArray loadedShops() {
        JsonArray result = new JsonArray();
        ShopRegistry.all().forEach(shop -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", shop.id());
            entry.addProperty("title", shop.title());
            result.add(entry);
        });
        return result;
    }

    /**
     * Maps each loaded shop id to its product ids under a budget of 64000 characters. Each shop
     * costs its id length plus the serialized array length plus 4; for id "a:b" with products
     * ["x"] that is 3 + 5 + 4 = 12. The loop stops at the first shop that does not fit, so later
     * shops are dropped even if smaller.
     */
    public static JsonObject loadedProducts() {
        JsonObject result = new JsonObject();
        int remaining = 64000;
        for (ShopDefinition shop : ShopRegistry.all()) {
            JsonArray products = new JsonArray();
            shop.products().forEach(product -> products.add(product.id()));
            int required = shop.id().length() + products.toString().length() + 4;
            if (required > remaining) break;
            result.add(shop.id(), products);
            remaining -= required;
        }
        return result;
    }

    /**
     * Missing keys read as "", which later id checks and revision comparisons then reject or treat
     * as mismatches.
     */
    private static String text(JsonObject data, String key) {
        return data.has(key) ? data.get(key).getAsString() : "";
    }

    public static void request(ServerPlayer player, UUID token, int request, String action,
                               JsonObject data) throws Exception {
        AuthoringStorage.PackFolder pack = AuthoringStorage.pack(player.f_8924_, text(data, "pack"));
        String id = text(data, "id");
        JsonObject result = new JsonObject();
        // new and copy derive the id from "name" and refuse an id already listed among drafts or
        // published definitions; load uses "id" as given.
        if (action.equals("list")) result = entries(pack);
        else if (action.equals("load") || action.equals("new") || action.equals("copy")) {
            if (!action.equals("load")) {
                id = AuthoringStorage.dialogueId(pack, text(data, "name"));
                if (ShopAuthoringStorage.shops(pack).contains(id))
                    throw new IllegalArgumentException("商店 ID 已存在");
            }
            // new builds a fresh project, copy re-keys the project sent by the client, and load
            // reads draft or published files.
            ShopProject project = action.equals("new")
                    ? ShopProject.create(id, text(data, "title"))
                    : action.equals("copy")
                    ? new ShopProject(data.getAsJsonObject("project")).copyFor(id)
                    : ShopAuthoringStorage.load(pack, id);
            // A created or copied project is saved as a draft right away, so the revision returned
            // below already covers it.
            if (!action.equals("load")) ShopAuthoringStorage.save(pack, id, project);
            result = entries(pack);
            result.add("project", project.source());
            result.addProperty("id", id);
            result.addProperty("revision", ShopAuthoringStorage.revision(pack, id));
        } else if (action.equals("delete")) {
            // Deletion is refused during a reload; archive also rejects a stale revision before
            // moving anything.
            if (DialogueAuthoring.reloading())
                throw new IllegalArgumentException("资源重载进行中");
            ShopAuthoringStorage.archive(pack, id, text(data, "revision"));
            JsonObject response = entries(pack);
            // The reply is sent through reload; the callback adds the refreshed shop and product
            // lists, and the early return prevents a second reply.
            DialogueAuthoring.reload(player, token, request, "shop_delete", response, null, () -> {
                response.add("shops", loadedShops());
                response.add("shop_products", loadedProducts());
            });
            return;
        } else if (action.equals("preview")) {
            // Called only for its id checks; the path it returns is discarded.
            ShopAuthoringStorage.relative(pack, id, true);
            result = ShopAuthorPreview.create(player, id, new ShopProject(
                    data.getAsJsonObject("project")), text(data, "locale"));
        } else if (List.of("save", "validate", "apply", "export", "languages")
                .contains(action)) {
            ShopAuthoringStorage.relative(pack, id, true);
            ShopProject project = new ShopProject(data.getAsJsonObject("project"));
            // save and languages skip full validation, though save still checks languages inside
            // ShopAuthoringStorage.save.
            if (!action.equals("save") && !action.equals("languages"))
                project.validate(id);
            // Only save and apply write to the pack, so only they must match the revision the
            // client last saw.
            if (!action.equals("validate") && !action.equals("export") && !action.equals("languages") &&
                    !ShopAuthoringStorage.revision(pack, id).equals(text(data, "revision")))
                throw new IllegalArgumentException("文件已被其他作者修改，请备份草稿并重新打开");
            if (action.equals("save") || action.equals("validate")) {
                if (!action.equals("validate")) ShopAuthoringStorage.save(pack, id, project);
            } else if (action.equals("apply")) {
                if (DialogueAuthoring.reloading())
                    throw new IllegalArgumentException("资源重载进行中");
                ShopAuthoringStorage.apply(pack, id, project);
            } else {
                // languages forces a resources-only export; export reads both flags from the
                // request.
                boolean resources = action.equals("languages") || data.get("resources").getAsBoolean();
                boolean definitions = !action.equals("languages") && data.get("data").getAsBoolean();
                result.addProperty("archive", Base64.getEncoder().encodeToString(
                        ShopAuthoringStorage.export(id, project, definitions, resources)));
                // Every character outside letters, digits, "_" and "-" becomes "_", so "ns:a/b"
                // yields "ns_a_b-shop.zip".
                result.addProperty("filename", id.replaceAll("[^a-zA-Z0-9_-]", "_") + "-shop.zip");
            }
            // save and apply reply with a freshly listed pack and the new revision, replacing any
            // result built above.
            if (!action.equals("validate") && !action.equals("export") && !action.equals("languages")) {
                result = entries(pack);
                result.addProperty("revision", ShopAuthoringStorage.revision(pack, id));
                if (action.equals("apply")) {
                    String applied = id;
                    JsonObject response = result;
                    // After the reload the callback requires the shop to be present in
                    // ShopRegistry, otherwise it throws even though the files were written.
                    DialogueAuthoring.reload(player, token, request, "shop_apply", response, pack, () -> {
                        if (ShopRegistry.get(applied) == null)
                            throw new IllegalArgumentException("商店文件已写入但未能载入，请检查日志");
                        response.add("shops", loadedShops());
                        response.add("shop_products", loadedProducts());
                    });
                    return;
                }
            }
        } else throw new IllegalArgumentException("未知商店编辑操作");
        // Reached by list, load/new/copy, preview, validate, export, languages and save.
        DialogueAuthoring.reply(player, token, request, "shop_" + action, result);
    }

    /**
     * Builds the listing payload shared by most replies. A shop that fails to load is still
     * listed, with its id as name. Otherwise name is the definition's title key, and display_name
     * comes from zh_cn, then en_us, whichever has that key first.
     */
    private static JsonObject entries(AuthoringStorage.PackFolder pack) throws Exception {
        JsonObject result = new JsonObject();
        JsonArray entries = new JsonArray();
        for (String id : ShopAuthoringStorage.shops(pack)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            try {
                ShopProject project = ShopAuthoringStorage.load(pack, id);
                String key = text(project.definition(), "title");
                item.addProperty("name", key);
                for (String locale : new String[] { "zh_cn", "en_us" })
                    if (project.language(locale).has(key)) {
                        item.addProperty("display_name", project.language(locale).get(key).getAsString());
                        break;
                    }
            } catch (Exception invalid) {
                item.addProperty("name", id);
            }
            entries.add(item);
        }
        result.add("entries", entries);
        result.addProperty("pack", pack.key());
        JsonArray types = new JsonArray();
        ShopValueTypes.ids().forEach(types::add);
        result.add("value_types", types);
        result.add("value_schemas", AuthoringSchemas.snapshot(AuthoringSchemas.Kind.SHOP_VALUE));
        result.add("shops", loadedShops());
        return result;
    }
}
