/*
 * Keeps parameter schemas for each authoring kind, turns them into JSON for form editors, and
 * reads that JSON back to build starting objects. register validates a parameter list and stores
 * it under a namespaced type id. snapshot serializes one kind's map while holding the class lock.
 * parameters, seed and initial work only on such a snapshot object, and get and put walk
 * dot-separated paths inside an edited object.
 */
package net.evvavo.shels_quest_book.content.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.quest.registry.QuestObjectiveTypes;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;

/** Parameter definitions registered per authoring kind for form-based editors. */
public class AuthoringSchemas {
    public enum Kind {
        CONDITION,
        OBJECTIVE,
        ACTION,
        REWARD,
        SHOP_VALUE
    }

    /**
     * Each kind maps to a LinkedHashMap, so a snapshot lists types in registration order. Both
     * register and snapshot use the class monitor when touching these maps.
     */
    private static final Map<Kind, Map<String, List<AuthoringParameter>>> SCHEMAS = new EnumMap<>(Kind.class);
    static { for (Kind kind : Kind.values()) SCHEMAS.put(kind, new LinkedHashMap<>()); }

    private AuthoringSchemas() {}

    /**
     * Ids without a colon get the mod namespace, so "kill" becomes "shels_quest_book:kill", while
     * "other:kill" passes through unchanged.
     */
    public static String typeId(String type) {
        return type.contains(":") ? type : "shels_quest_book:" + type;
    }

    public static synchronized void register(Kind kind, String type, List<AuthoringParameter> parameters) {
        TreeSet<String> paths = new TreeSet<>();
        for (AuthoringParameter parameter : parameters) {
            String path = parameter.path();
            if (path.equals("type") || path.startsWith("type."))
                throw new IllegalArgumentException("type is not editable");
            // Rejects a repeated path, and any path that is a dotted prefix of another, such as
            // "a" together with "a.b", because put would then need "a" to be both a value and an
            // object. "ab" together with "a.b" is allowed.
            if (!paths.add(path) || paths.stream()
                    .anyMatch(other -> !other.equals(path) && (other.startsWith(path + ".") || path.startsWith(other + ".")))) {
                throw new IllegalArgumentException("Duplicate or overlapping parameter: " + path);
            }
        }
        // Stores an immutable copy keyed by the namespaced id, so registering "x" and then
        // "shels_quest_book:x" for the same kind counts as a duplicate.
        if (SCHEMAS.get(kind).putIfAbsent(typeId(type), List.copyOf(parameters)) != null)
            throw new IllegalArgumentException("Duplicate parameter schema: " + type);
    }

    public static JsonObject snapshot(boolean conditions) { return snapshot(conditions ? Kind.CONDITION : Kind.ACTION); }

    public static JsonObject snapshot(Kind kind) {
        switch (kind) {
            case CONDITION -> ConditionTypes.ids();
            case ACTION -> DialogueActionTypes.ids();
            case OBJECTIVE -> QuestObjectiveTypes.ids();
            case REWARD -> QuestRewardTypes.ids();
            case SHOP_VALUE -> ShopValueTypes.ids();
        }
        JsonObject result = new JsonObject();
        synchronized (AuthoringSchemas.class) {
            SCHEMAS.get(kind).forEach((type, parameters) -> {
                JsonArray array = new JsonArray();
                parameters.forEach(parameter -> array.add(parameter.json()));
                result.add(type, array);
            });
        }
        return result;
    }

    public static List<AuthoringParameter> parameters(String type, JsonObject schemas) {
        JsonElement value = schemas.get(typeId(type));
        // A type missing from the snapshot, or mapped to something other than an array, yields no
        // parameters, so seeding produces only the type field.
        if (value == null || !value.isJsonArray()) return List.of();
        return value.getAsJsonArray().asList().stream()
                .map(element -> AuthoringParameter.fromJson(element.getAsJsonObject())).toList();
    }

    public static JsonObject seed(String type, JsonObject schemas) { return seed(type, schemas, false); }

    public static JsonObject initial(String type, JsonObject schemas) { return seed(type, schemas, true); }

    /**
     * With requiredOnly false (seed), every parameter's default is written. With true (initial),
     * only required parameters are written.
     */
    private static JsonObject seed(String type, JsonObject schemas, boolean requiredOnly) {
        JsonObject object = new JsonObject();
        object.addProperty("type", typeId(type));
        parameters(type, schemas).stream()
                .filter(parameter -> !requiredOnly || parameter.required())
                .forEach(parameter -> put(object, parameter.path(), parameter.defaultValue()));
        return object;
    }

    public static JsonElement get(JsonObject object, String path) {
        JsonElement value = object;
        // Returns JsonNull as soon as a segment is missing or the walk reaches a non-object, so
        // "a.b" on {"a":1} gives JsonNull.
        for (String key : path.split("\\.")) {
            if (!value.isJsonObject() || !value.getAsJsonObject().has(key)) return JsonNull.INSTANCE;
            value = value.getAsJsonObject().get(key);
        }
        return value;
    }

    public static void put(JsonObject object, String path, JsonElement value) {
        String[] keys = path.split("\\.");
        JsonObject owner = object;
        for (int i = 0; i < keys.length - 1; i++) {
            // Missing intermediate keys become new empty objects, but an existing intermediate
            // that holds a non-object makes the call throw.
            if (!owner.has(keys[i])) owner.add(keys[i], new JsonObject());
            if (!owner.get(keys[i]).isJsonObject())
                throw new IllegalArgumentException("Parameter parent is not an object: " + path);
            owner = owner.getAsJsonObject(keys[i]);
        }
        // Stores a deep copy so that later edits to the object cannot change the caller's value,
        // such as a schema default.
        owner.add(keys[keys.length - 1], value.deepCopy());
    }
}
