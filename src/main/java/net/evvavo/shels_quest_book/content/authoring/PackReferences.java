/*
 * Indexes where identifiers are declared and referenced inside one pack document's JSON. Each hit
 * is recorded with a slash-separated pointer path so it can later be found and rewritten. index
 * first reads the fields it knows for each document kind, then walk scans the definition
 * recursively for typed objects. For those objects, the schemas snapshotted at construction say
 * which fields hold which kinds of identifier, and draft language maps are added last. refs and
 * declare turn JSON values into Reference records, while at, put, escape and unescape handle the
 * pointer paths that Reference.replace uses to rename a target in place.
 */
package net.evvavo.shels_quest_book.content.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;

public class PackReferences {
    /**
     * One occurrence of an identifier. path points into the document root, and target, kind and
     * scope together say what is named. declaration marks a defining site, and objectKey means the
     * identifier is the JSON property name at path rather than a string value there.
     */
    public record Reference(
            PackWorkspace.Document document,
            String path,
            String kind,
            String target,
            String scope,
            boolean declaration,
            boolean objectKey
    ) {
        /**
         * Scope takes part in the match. Stage ids are scoped by quest id, so stage "s1" in two
         * different quests counts as two targets, while unscoped kinds all use "".
         */
        public boolean matches(String targetKind, String value, String owner) {
            return kind.equals(targetKind) && target.equals(value) && scope.equals(owner);
        }

        /**
         * root must be the JSON of the same document with the same structure as when this
         * reference was indexed. Otherwise path may resolve to a different element or fail.
         */
        public void replace(JsonObject root, String replacement) {
            if (objectKey) {
                // The last segment is the key itself. For "/nodes/start" the parent is found at
                // "/nodes" and the old key is "start".
                int slash = path.lastIndexOf('/');
                JsonObject parent = at(root, path.substring(0, slash)).getAsJsonObject();
                String oldKey = unescape(path.substring(slash + 1));
                // Renaming onto an existing key would merge two entries and drop one value, so the
                // rename is refused instead.
                if (parent.has(replacement)) {
                    throw new IllegalArgumentException("目标键已存在：" + replacement);
                }
                // Rebuild the object so the renamed key keeps its position
                LinkedHashMap<String, JsonElement> values = new LinkedHashMap<>();
                parent.entrySet().forEach(entry -> values.put(entry.getKey().equals(oldKey) ? replacement : entry.getKey(), entry.getValue()));
                // Emptying the object and re-adding every entry in recorded order puts the renamed
                // key back at its old position rather than at the end.
                parent.keySet().clear();
                values.forEach(parent::add);
            } else {
                // String occurrences are overwritten in place. put creates any missing object
                // levels, which matters for default text keys that exist only as derived values.
                put(root, path, new JsonPrimitive(replacement));
            }
        }
    }

    /**
     * Filled once per instance, so walk sees the schemas as they were when this object was built.
     */
    private final Map<AuthoringSchemas.Kind, JsonObject> schemas = new EnumMap<>(AuthoringSchemas.Kind.class);

    public PackReferences() {
        for (AuthoringSchemas.Kind kind : AuthoringSchemas.Kind.values()) {
            schemas.put(kind, AuthoringSchemas.snapshot(kind));
        }
    }

    /**
     * Returns the document's references with duplicates removed, as an unmodifiable list in
     * discovery order. Kind-specific fields are read first, then walk covers generic typed
     * objects, and draft language keys are added last.
     */
    public List<Reference> index(PackWorkspace.Document document) {
        ArrayList<Reference> result = new ArrayList<>();
        // An error text or a missing JSON tree yields an empty list rather than a partial index.
        if (!document.error().isEmpty() || document.json() == null) {
            return result;
        }
        // Each top-level key of a language file is a translation declaration at its own escaped
        // path. For example, key "a/b" gets path "/a~1b".
        if (document.kind().equals("language")) {
            document.json().keySet().forEach(key -> result.add(new Reference(document, "/" + escape(key), "translation", key, "", true, true)));
            return result;
        }

        JsonObject root = document.json();
        // Drafts keep the definition under "definition", so paths get this prefix to stay valid
        // against the root that replace receives.
        String prefix = document.draft() ? "/definition" : "";
        JsonObject definition = document.definition();
        if (document.kind().equals("quest")) {
            refs(document, result, definition.get("prerequisites"), prefix + "/prerequisites", "quest", "");
            refs(document, result, definition.get("prerequisite"), prefix + "/prerequisite", "quest", "");
            String category = text(definition, "category", "");
            if (!category.isBlank()) {
                // A category without a namespace is qualified, so "main" is matched as
                // "shels_quest_book:main". Renaming then writes the full replacement id into the
                // field.
                JsonPrimitive value = new JsonPrimitive(category.contains(":") ? category : "shels_quest_book:" + category);
                refs(document, result, value, prefix + "/category", "category", "");
            }
            JsonObject text = definition.has("text_keys") && definition.get("text_keys").isJsonObject()
                    ? definition.getAsJsonObject("text_keys") : new JsonObject();
            // Without text_keys entries the key is derived. Id "pack:intro/first" gives the prefix
            // "quest.pack.intro.first", then "quest.pack.intro.first.title" and so on. These three
            // references are added even when the fields are absent.
            String defaultPrefix = text(definition, "text_prefix", "quest." + document.id().replace(':', '.').replace('/', '.'));
            for (String name : List.of("title", "description", "active_note")) {
                result.add(new Reference(document, prefix + "/text_keys/" + name, "translation", text(text, name, defaultPrefix + "." + name), "", false, false));
            }
            objectives(document, result, definition.get("objectives"), prefix + "/objectives");
            if (definition.has("stages") && definition.get("stages").isJsonArray()) {
                JsonArray stages = definition.getAsJsonArray("stages");
                for (int index = 0; index < stages.size(); index++) {
                    if (!stages.get(index).isJsonObject()) {
                        continue;
                    }
                    JsonObject stage = stages.get(index).getAsJsonObject();
                    String path = prefix + "/stages/" + index;
                    // Stage ids are declared with the quest id as scope, matching stage references
                    // that name this quest.
                    declare(document, result, stage, "id", path, "stage", document.id());
                    refs(document, result, stage.get("title"), path + "/title", "translation", "");
                    refs(document, result, stage.get("description"), path + "/description", "translation", "");
                    objectives(document, result, stage.get("objectives"), path + "/objectives");
                }
            }
        } else if (document.kind().equals("category")) {
            refs(document, result, definition.get("name"), prefix + "/name", "translation", "");
        } else if (document.kind().equals("shop")) {
            refs(document, result, definition.get("title"), prefix + "/title", "translation", "");
            if (definition.has("categories") && definition.get("categories").isJsonArray()) {
                JsonArray categories = definition.getAsJsonArray("categories");
                for (int index = 0; index < categories.size(); index++) {
                    if (!categories.get(index).isJsonObject()) {
                        continue;
                    }
                    JsonObject category = categories.get(index).getAsJsonObject();
                    String path = prefix + "/categories/" + index;
                    // Category and product ids are scoped to this shop's id, so product category
                    // references below match only this shop's categories.
                    declare(document, result, category, "id", path, "shop_category", document.id());
                    refs(document, result, category.get("title"), path + "/title", "translation", "");
                }
            }
            if (definition.has("products") && definition.get("products").isJsonArray()) {
                JsonArray products = definition.getAsJsonArray("products");
                for (int index = 0; index < products.size(); index++) {
                    if (!products.get(index).isJsonObject()) {
                        continue;
                    }
                    JsonObject product = products.get(index).getAsJsonObject();
                    String path = prefix + "/products/" + index;
                    declare(document, result, product, "id", path, "shop_product", document.id());
                    refs(document, result, product.get("category"), path + "/category", "shop_category", document.id());
                    refs(document, result, product.get("title"), path + "/title", "translation", "");
                }
            }
        } else if (document.kind().equals("dialogue")) {
            refs(document, result, definition.get("entry_node"), prefix + "/entry_node", "node", document.id());
            refs(document, result, definition.get("display_name"), prefix + "/display_name", "translation", "");
            refs(document, result, definition.get("speaker"), prefix + "/speaker", "translation", "");
            if (definition.has("nodes") && definition.get("nodes").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : definition.getAsJsonObject("nodes").entrySet()) {
                    String path = prefix + "/nodes/" + escape(entry.getKey());
                    // Node names are object keys, so these declarations set objectKey. Renaming
                    // one moves the key in place instead of writing a string value.
                    result.add(new Reference(document, path, "node", entry.getKey(), document.id(), true, true));
                    if (!entry.getValue().isJsonObject()) continue;
                    JsonObject node = entry.getValue().getAsJsonObject();
                    refs(document, result, node.get("speaker"), path + "/speaker", "translation", "");
                    refs(document, result, node.get("messages"), path + "/messages", "translation", "");
                    refs(document, result, node.get("next_node"), path + "/next_node", "node", document.id());
                    if (node.has("choices") && node.get("choices").isJsonArray()) {
                        JsonArray choices = node.getAsJsonArray("choices");
                        for (int choiceIndex = 0; choiceIndex < choices.size(); choiceIndex++) {
                            if (choices.get(choiceIndex).isJsonObject()) {
                                refs(document, result, choices.get(choiceIndex).getAsJsonObject().get("text"), path + "/choices/" + choiceIndex + "/text", "translation", "");
                            }
                        }
                    }
                }
            }
        }
        // The generic pass may revisit paths already handled above. Deduplication below keeps the
        // earlier entries.
        walk(document, result, definition, prefix, 0);
        // Only drafts embed language maps. Every key under every locale object is a translation
        // declaration.
        if (document.draft() && root.has("languages") && root.get("languages").isJsonObject()) {
            for (Map.Entry<String, JsonElement> locale : root.getAsJsonObject("languages").entrySet()) {
                if (locale.getValue().isJsonObject()) {
                    locale.getValue().getAsJsonObject().keySet().forEach(key -> result.add(new Reference(document, "/languages/" + escape(locale.getKey()) + "/" + escape(key), "translation", key, "", true, true)));
                }
            }
        }
        LinkedHashMap<String, Reference> unique = new LinkedHashMap<>();
        // Keyed by path plus kind and keeping the first entry, so kind-specific records with their
        // own scope and declaration flag win over walk's duplicates at the same path.
        result.forEach(reference -> unique.putIfAbsent(reference.path() + ':' + reference.kind(), reference));
        return List.copyOf(unique.values());
    }

    /**
     * Visits element recursively, adding array indices and escaped keys to path. Descent stops
     * past depth 64.
     */
    private void walk(PackWorkspace.Document document, List<Reference> result, JsonElement element, String path, int depth) {
        if (element == null || depth > 64) {
            return;
        }
        if (element.isJsonArray()) {
            for (int index = 0; index < element.getAsJsonArray().size(); index++) {
                walk(document, result, element.getAsJsonArray().get(index), path + "/" + index, depth + 1);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        // An object with a primitive type field is an entry only when its path matches a schema
        // kind. The type's parameters then tell which fields carry which identifier kind.
        if (object.has("type") && object.get("type").isJsonPrimitive()) {
            String type = text(object, "type", "");
            AuthoringSchemas.Kind schemaKind = schemaKind(path);
            if (schemaKind != null) {
                for (AuthoringParameter parameter : AuthoringSchemas.parameters(type, schemas.get(schemaKind))) {
                    // Editors not listed map to "" and are skipped.
                    String kind = switch (parameter.editor()) {
                        case ITEM -> "item";
                        case BLOCK -> "block";
                        case ENTITY -> "entity";
                        case DIMENSION -> "dimension";
                        case BIOME -> "biome";
                        case STRUCTURE -> "structure";
                        case ADVANCEMENT -> "advancement";
                        case QUEST -> "quest";
                        case STAGE -> "stage";
                        case DIALOGUE -> "dialogue";
                        case NODE -> "node";
                        case ITEM_TAG -> "item_tag";
                        case MESSAGE, TRANSLATION -> "translation";
                        default -> "";
                    };
                    if (kind.isEmpty()) continue;
                    // Node and stage references are scoped by a sibling "dialogue" or "quest"
                    // string. They fall back to the document id only when the document is of that
                    // kind, otherwise to "".
                    String scope = kind.equals("node") ? text(object, "dialogue", document.kind().equals("dialogue") ? document.id() : "")
                            : kind.equals("stage") ? text(object, "quest", document.kind().equals("quest") ? document.id() : "") : "";
                    // Reward and shop value entries keep parameters under a "data" object when one
                    // exists, so both the lookup and the path move into it. A dotted parameter
                    // path "a.b" becomes "/a/b".
                    boolean rewardData = (schemaKind == AuthoringSchemas.Kind.REWARD || schemaKind == AuthoringSchemas.Kind.SHOP_VALUE)
                            && object.has("data") && object.get("data").isJsonObject();
                    JsonObject value = rewardData ? object.getAsJsonObject("data") : object;
                    refs(document, result, AuthoringSchemas.get(value, parameter.path()), path + (rewardData ? "/data" : "") + "/" + parameter.path().replace('.', '/'), kind, scope);
                }
            }
            if (AuthoringSchemas.typeId(type).equals("shels_quest_book:accept_quest")) {
                refs(document, result, object.get("quests"), path + "/quests", "quest", "");
            }
            if (AuthoringSchemas.typeId(type).equals("shels_quest_book:open_shop")) {
                refs(document, result, object.get("shop"), path + "/shop", "shop", "");
            }
            // A product id only means something within its shop, so the product is recorded only
            // when the shop field is a non-blank string, scoped to that shop.
            if (schemaKind == AuthoringSchemas.Kind.CONDITION && List.of("shels_quest_book:shop_purchased", "shels_quest_book:shop_spent").contains(AuthoringSchemas.typeId(type))) {
                String shop = text(object, "shop", "");
                refs(document, result, object.get("shop"), path + "/shop", "shop", "");
                if (!shop.isBlank()) {
                    refs(document, result, object.get("product"), path + "/product", "shop_product", shop);
                }
            }
            if (schemaKind == AuthoringSchemas.Kind.OBJECTIVE && AuthoringSchemas.typeId(type).equals("shels_quest_book:shop_purchase")) {
                String shop = text(object, "target", "");
                refs(document, result, object.get("target"), path + "/target", "shop", "");
                if (!shop.isBlank() && object.has("data") && object.get("data").isJsonObject()) {
                    refs(document, result, object.getAsJsonObject("data").get("product"), path + "/data/product", "shop_product", shop);
                }
            }
            if (AuthoringSchemas.typeId(type).equals("shels_quest_book:hud_dialogue")) {
                refs(document, result, object.get("messages"), path + "/messages", "translation", "");
            }
        }
        // Location-like objects name a label and a dimension. For structure, biome, poi and entity
        // types they also name a namespaced target whose reference kind is the type itself.
        if (path.endsWith("/location") || path.endsWith("/submission_location") || path.endsWith("/kill_area")) {
            refs(document, result, object.get("label"), path + "/label", "translation", "");
            refs(document, result, object.get("dimension"), path + "/dimension", "dimension", "");
            String locationType = text(object, "type", "");
            if (List.of("structure", "biome", "poi", "entity").contains(locationType) && text(object, "target", "").contains(":")) {
                refs(document, result, object.get("target"), path + "/target", locationType, "");
            }
        }
        // Subtrees under nbt, tag and components are never descended, so strings inside them are
        // not reported.
        object.entrySet().stream()
                .filter(entry -> !List.of("nbt", "tag", "components").contains(entry.getKey()))
                .forEach(entry -> walk(document, result, entry.getValue(), path + "/" + escape(entry.getKey()), depth + 1));
    }

    /**
     * Classifies a path by its ending, and the first matching pattern wins. For example,
     * "/objectives/2" is OBJECTIVE and "/products/0/costs/1" is SHOP_VALUE. Anything at or below a
     * "conditions" segment, such as "/conditions/0/and/1", is CONDITION. Any other path gives
     * null.
     */
    public static AuthoringSchemas.Kind schemaKind(String path) {
        if (path.matches(".*/objectives/[0-9]+")) {
            return AuthoringSchemas.Kind.OBJECTIVE;
        }
        if (path.matches(".*/(rewards|first_rewards)/[0-9]+") || path.matches(".*/entries/[0-9]+/reward")) {
            return AuthoringSchemas.Kind.REWARD;
        }
        if (path.matches(".*/products/[0-9]+/(costs|outputs)/[0-9]+")) {
            return AuthoringSchemas.Kind.SHOP_VALUE;
        }
        if (path.matches(".*/(actions|on_enter|callbacks/[^/]+)/[0-9]+")) {
            return AuthoringSchemas.Kind.ACTION;
        }
        if (path.matches(".*/(conditions|show_if|enabled_if|accept_if|condition|visible|purchasable)(/.*)?")) {
            return AuthoringSchemas.Kind.CONDITION;
        }
        return null;
    }

    private static void objectives(PackWorkspace.Document document, List<Reference> result, JsonElement value, String path) {
        if (value == null || !value.isJsonArray()) {
            return;
        }
        for (int index = 0; index < value.getAsJsonArray().size(); index++) {
            if (value.getAsJsonArray().get(index).isJsonObject()) {
                JsonObject objective = value.getAsJsonArray().get(index).getAsJsonObject();
                // Objective ids are declared with the quest id as scope, whether they sit at the
                // top level or in a stage.
                declare(document, result, objective, "id", path + "/" + index, "objective", document.id());
                refs(document, result, objective.get("label"), path + "/" + index + "/label", "translation", "");
            }
        }
    }

    /**
     * Declares the string at object[key] as a defining site at path + "/" + key. Blank or
     * non-string values add nothing.
     */
    private static void declare(PackWorkspace.Document document, List<Reference> result, JsonObject object, String key, String path, String kind, String scope) {
        String id = text(object, key, "");
        if (!id.isBlank()) {
            result.add(new Reference(document, path + "/" + key, kind, id, scope, true, false));
        }
    }

    /**
     * Records each non-blank string. Arrays are descended with their index added to the path, so
     * ["a","b"] at "/x" gives "/x/0" and "/x/1", while numbers, booleans and objects are ignored.
     */
    private static void refs(PackWorkspace.Document document, List<Reference> result, JsonElement value, String path, String kind, String scope) {
        if (value == null || value.isJsonNull()) {
            return;
        }
        if (value.isJsonArray()) {
            for (int index = 0; index < value.getAsJsonArray().size(); index++) {
                refs(document, result, value.getAsJsonArray().get(index), path + "/" + index, kind, scope);
            }
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && !value.getAsString().isBlank()) {
            result.add(new Reference(document, path, kind, value.getAsString(), scope, false, false));
        }
    }

    /**
     * Gives fallback unless key holds a JSON string. A numeric or boolean value also falls back.
     */
    public static String text(JsonObject object, String key, String fallback) {
        return object.has(key) && object.get(key).isJsonPrimitive() && object.getAsJsonPrimitive(key).isString()
                ? object.get(key).getAsString() : fallback;
    }

    /** JSON Pointer style escaping of a single path segment. */
    public static String escape(String value) {
        return value.replace("~", "~0").replace("/", "~1");
    }

    /**
     * Decodes "~1" before "~0" so an escaped "~01" comes back as "~1", not "/".
     */
    public static String unescape(String value) {
        return value.replace("~1", "/").replace("~0", "~");
    }

    /**
     * Follows a pointer from root. "" is root itself, and each later segment indexes an array as
     * an integer or an object by its unescaped key. A missing member or a primitive mid-path gives
     * JsonNull.INSTANCE instead of null, while a non-numeric or out-of-range array index throws.
     */
    public static JsonElement at(JsonElement root, String path) {
        if (path.isEmpty()) {
            return root;
        }
        JsonElement current = root;
        for (String raw : path.substring(1).split("/")) {
            if (current == null) return JsonNull.INSTANCE;
            current = current.isJsonArray() ? current.getAsJsonArray().get(Integer.parseInt(raw))
                    : current.isJsonObject() ? current.getAsJsonObject().get(unescape(raw)) : null;
        }
        return current == null ? JsonNull.INSTANCE : current;
    }

    /**
     * Writes value at path, which must start with "/". Missing object members on the way are
     * created as empty objects, but array elements must already exist. On an array the last
     * segment replaces that index.
     */
    private static void put(JsonObject root, String path, JsonElement value) {
        String[] parts = path.substring(1).split("/");
        JsonElement current = root;
        for (int index = 0; index < parts.length - 1; index++) {
            String key = unescape(parts[index]);
            if (current.isJsonObject() && !current.getAsJsonObject().has(key)) {
                current.getAsJsonObject().add(key, new JsonObject());
            }
            current = current.isJsonArray() ? current.getAsJsonArray().get(Integer.parseInt(key))
                    : current.getAsJsonObject().get(key);
        }
        String key = unescape(parts[parts.length - 1]);
        if (current.isJsonArray()) {
            current.getAsJsonArray().set(Integer.parseInt(key), value);
        } else {
            current.getAsJsonObject().add(key, value);
        }
    }
}
