/*
 * Wraps an editable JSON shop project with two parts: a "definition" object holding products,
 * categories, the title and other fields, and a "languages" object that maps locale codes to
 * dictionaries of translation key to text. The constructor deep-copies its input, adds missing
 * containers and strips description fields, so the accessors can assume that shape. usedKeys
 * gathers every translation key the definition refers to. copyFor, removeUnusedKey,
 * cleanUnusedKeys and generateKeys then edit the language dictionaries against that set. validate
 * checks the dictionaries and hands the definition to ShopDefinition.fromJson for the full
 * structural check.
 */
package net.evvavo.shels_quest_book.shop.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;

public class ShopProject {
    /**
     * Upper bound on the length in characters of the serialized project, checked before anything
     * is copied.
     */
    public static final int MAX_JSON = 180_000;
    private final JsonObject source;
    private final JsonObject schemas;

    public ShopProject(JsonObject source) {
        this(source, AuthoringSchemas.snapshot(AuthoringSchemas.Kind.SHOP_VALUE));
    }

    public ShopProject(JsonObject source, JsonObject schemas) {
        // The size is measured on the caller's object, so an oversized project is rejected before
        // the deep copy is made.
        if (source.toString().length() > MAX_JSON) throw new IllegalArgumentException("商店项目过大，请拆分商店");
        // Because of the deep copies, edits made later through definition() or language() do not
        // change the objects the caller passed in.
        this.source = source.deepCopy();
        this.schemas = schemas.deepCopy();
        if (!this.source.has("definition")) this.source.add("definition", new JsonObject());
        if (!this.source.has("languages")) this.source.add("languages", new JsonObject());
        // This runs after the defaults are inserted, so it only fails when a field is present but
        // is not an object.
        if (!this.source.get("definition").isJsonObject() || !this.source.get("languages").isJsonObject()) throw new IllegalArgumentException("商店项目格式无效");
        if (!definition().has("products")) definition().add("products", new JsonArray());
        if (!definition().has("categories")) definition().add("categories", new JsonArray());
        definition().remove("description");
        // Entries that are not objects are skipped here and keep their fields.
        for (JsonElement product : products()) if (product.isJsonObject()) product.getAsJsonObject().remove("description");
        // Fails early if either field is not an array
        products();
        categories();
        // validateLanguages goes through language(), so a badly formed locale code also makes
        // construction fail.
        validateLanguages();
    }

    public static ShopProject create(String id, String title) {
        ShopProject project = new ShopProject(new JsonObject());
        // Colons and slashes become dots, so id "mod:shops/main" gives the key
        // "shop.mod.shops.main.title".
        String key = "shop." + id.replace(':', '.').replace('/', '.') + ".title";
        project.definition().addProperty("title", key);
        // The title text is stored only under zh_cn; generateKeys can later copy it into other
        // locales.
        project.language("zh_cn").addProperty(key, title);
        return project;
    }

    public JsonObject source() {
        return source;
    }

    public JsonObject definition() {
        return source.getAsJsonObject("definition");
    }

    public JsonArray products() {
        return definition().getAsJsonArray("products");
    }

    public JsonArray categories() {
        return definition().getAsJsonArray("categories");
    }

    public JsonObject language(String locale) {
        // A locale is 2–3 lowercase letters, an underscore, then 2–16 lowercase letters, digits or
        // underscores, so "en_us" passes and "EN_US" fails. A missing dictionary is created, so
        // this call can change the project.
        if (!locale.matches("[a-z]{2,3}_[a-z0-9_]{2,16}")) throw new IllegalArgumentException("语言代码无效");
        JsonObject languages = source.getAsJsonObject("languages");
        if (!languages.has(locale)) languages.add(locale, new JsonObject());
        return languages.getAsJsonObject(locale);
    }

    /**
     * First collects the string values of every "title" and "name" field in the definition. It
     * then adds the values found at schema parameters marked TRANSLATION inside each product's
     * costs and outputs. The LinkedHashSet keeps the order of discovery, and copyFor numbers keys
     * in that order.
     */
    public Set<String> usedKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        collect(definition(), keys);
        // Set.of has no fixed iteration order, so whether keys from costs or from outputs come
        // first is not determined. Each product is read as an object.
        for (JsonElement product : products()) for (String list : Set.of("costs", "outputs")) if (product.getAsJsonObject().has(list)) for (JsonElement entry : product.getAsJsonObject().getAsJsonArray(list)) {
            JsonObject value = entry.getAsJsonObject();
            // Entries without both a type and data contribute no keys.
            if (!value.has("type") || !value.has("data")) continue;
            for (AuthoringParameter parameter : AuthoringSchemas.parameters(value.get("type").getAsString(), schemas)) if (parameter.editor() == AuthoringParameter.Editor.TRANSLATION) {
                JsonElement key = AuthoringSchemas.get(value.getAsJsonObject("data"), parameter.path());
                // Blank strings and non-primitive values at the parameter path are ignored.
                if (key.isJsonPrimitive() && !key.getAsString().isBlank()) keys.add(key.getAsString());
            }
        }
        return keys;
    }

    /**
     * The new project is built from this one's source, so it is an independent deep copy. Each
     * used key is mapped to "shop.<id>.text_N", and matching strings in the copy's definition are
     * rewritten. Every language dictionary is then rebuilt so that it holds only the renamed keys.
     */
    public ShopProject copyFor(String id) {
        ShopProject copy = new ShopProject(this.source, this.schemas);
        // Renames every used translation key under the new shop id
        LinkedHashMap<String, String> replacements = new LinkedHashMap<>();
        int i = 0;
        // The pre-increment makes numbering start at 1: for id "a:b" with used keys [x, y], x
        // becomes "shop.a.b.text_1" and y becomes "shop.a.b.text_2".
        for (String key : usedKeys()) replacements.put(key, "shop." + id.replace(':', '.').replace('/', '.') + ".text_" + ++i);
        replace(copy.definition(), replacements);
        for (Map.Entry<String, JsonElement> entry : copy.source.getAsJsonObject("languages").entrySet()) {
            // Dictionary entries whose key is not in use are dropped. A used key that a locale
            // never had stays absent in that locale.
            JsonObject before = entry.getValue().getAsJsonObject().deepCopy();
            JsonObject next = new JsonObject();
            replacements.forEach((key, replacement) -> {
                if (before.has(key)) next.add(replacement, before.get(key).deepCopy());
            });
            entry.setValue(next);
        }
        return copy;
    }

    /**
     * Any string field equal to a used key is swapped, whatever the field is named, not only title
     * or name. A string that is a direct element of an array is neither an object nor an array, so
     * it is left unchanged.
     */
    private static void replace(JsonElement value, Map<String, String> replacements) {
        if (value.isJsonArray()) value.getAsJsonArray().forEach(entry -> replace(entry, replacements));
        else if (value.isJsonObject()) for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
            JsonElement child = entry.getValue();
            if (child.isJsonPrimitive() && child.getAsJsonPrimitive().isString() && replacements.containsKey(child.getAsString())) entry.setValue(new JsonPrimitive(replacements.get(child.getAsString())));
            else replace(child, replacements);
        }
    }

    /**
     * Only values of fields named "title" or "name" count. As in replace, strings held directly in
     * arrays are not collected.
     */
    private static void collect(JsonElement value, Set<String> keys) {
        if (value.isJsonArray()) value.getAsJsonArray().forEach(item -> collect(item, keys));
        else if (value.isJsonObject()) value.getAsJsonObject().entrySet().forEach(entry -> {
            if (Set.of("title", "name").contains(entry.getKey()) && entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) {
                String key = entry.getValue().getAsString();
                if (!key.isBlank()) keys.add(key);
            } else collect(entry.getValue(), keys);
        });
    }

    public void removeUnusedKey(String key) {
        // Does nothing while the key is still referenced. Otherwise the key is removed from every
        // locale.
        if (usedKeys().contains(key)) return;
        source.getAsJsonObject("languages").entrySet().forEach(entry -> entry.getValue().getAsJsonObject().remove(key));
    }

    /**
     * Returns the number of entries removed, summed over all locales, so one stale key present in
     * 3 locales counts as 3.
     */
    public int cleanUnusedKeys() {
        int count = 0;
        Set<String> used = usedKeys();
        for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject("languages").entrySet()) {
            JsonObject dictionary = entry.getValue().getAsJsonObject();
            // The key set is copied first because entries are removed from the dictionary while
            // looping over it.
            for (String key : Set.copyOf(dictionary.keySet())) if (!used.contains(key)) { dictionary.remove(key); count++; }
        }
        return count;
    }

    /**
     * For each used key that the locale lacks, copies the text from the first locale in the
     * languages object that has it, or stores "" if none does. The target dictionary is created
     * first and lacks the key, so it never supplies the text itself.
     */
    public void generateKeys(String locale) {
        JsonObject dictionary = language(locale);
        for (String key : usedKeys()) if (!dictionary.has(key)) {
            String original = "";
            for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject("languages").entrySet())
                if (entry.getValue().getAsJsonObject().has(key)) { original = entry.getValue().getAsJsonObject().get(key).getAsString(); break; }
            dictionary.addProperty(key, original);
        }
    }

    public void validateLanguages() {
        // Projects with more than 64 locales are rejected.
        if (source.getAsJsonObject("languages").size() > 64) throw new IllegalArgumentException("语言数量过多");
        // Each key must be non-blank and at most 512 characters. Each value must be a string of at
        // most 4096 characters.
        source.getAsJsonObject("languages").entrySet().forEach(entry -> language(entry.getKey()).entrySet().forEach(text -> {
            if (text.getKey().isBlank() || text.getKey().length() > 512 || !text.getValue().isJsonPrimitive() || !text.getValue().getAsJsonPrimitive().isString() || text.getValue().getAsString().length() > 4096)
                throw new IllegalArgumentException("商店翻译键或原文无效");
        }));
    }

    /**
     * The definition JSON is only checked; the project keeps its own JSON, not the parsed form.
     */
    public ShopDefinition validate(String id) {
        validateLanguages();
        return ShopDefinition.fromJson(id, definition());
    }
}
