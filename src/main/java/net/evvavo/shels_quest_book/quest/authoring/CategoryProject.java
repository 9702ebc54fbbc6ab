/*
 * Holds a category authoring project as a JSON object with a "definition" object and a "languages"
 * object that maps locale codes to key-to-text dictionaries. The constructor copies and normalizes
 * the input, and validate() turns the definition into a QuestCategory after size, reserved-id and
 * language checks. Callers read and mutate the project through source(), definition() and
 * language(). language() creates missing dictionaries, so reading a locale can add an empty one.
 * Key helpers keep the definition's "name" key and prune or fill dictionary entries around it.
 */
package net.evvavo.shels_quest_book.quest.authoring;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;

public class CategoryProject {
    /**
     * Measured as the character length of the compact JSON text, not in bytes.
     */
    public static final int MAX_JSON = 100_000;

    private final JsonObject source;

    /**
     * The size check runs on the caller's object before copying. Missing sections are added as
     * empty objects, and non-object sections are rejected.
     */
    public CategoryProject(JsonObject source) {
        if (source.toString().length() > MAX_JSON) {
            throw new IllegalArgumentException("类别项目过大");
        }
        this.source = source.deepCopy();
        if (!this.source.has("definition")) {
            this.source.add("definition", new JsonObject());
        }
        if (!this.source.has("languages")) {
            this.source.add("languages", new JsonObject());
        }
        if (!this.source.get("definition").isJsonObject() || !this.source.get("languages").isJsonObject()) {
            throw new IllegalArgumentException("类别项目格式无效");
        }
        validateLanguages();
    }

    /**
     * For id "mymod:foo/bar" the key is "quest_category.mymod.foo.bar", and both zh_cn and en_us
     * get the title as its text.
     */
    public static CategoryProject create(String id, String title) {
        CategoryProject project = new CategoryProject(new JsonObject());
        String key = "quest_category." + id.replace(':', '.').replace('/', '.');
        project.source.add("definition", new QuestCategory(ResourceLocation.parse(id), key, 0).toJson());
        project.language("zh_cn").addProperty(key, title);
        project.language("en_us").addProperty(key, title);
        return project;
    }

    public JsonObject source() {
        return source;
    }

    public JsonObject definition() {
        return source.getAsJsonObject("definition");
    }

    /**
     * A blank key, or the key currently used as the definition's name, is never removed; any other
     * key is removed from every locale.
     */
    public void removeUnusedKey(String key) {
        if (key.isBlank() || definition().has("name") && definition().get("name").getAsString().equals(key)) {
            return;
        }
        source.getAsJsonObject("languages").entrySet()
                .forEach(entry -> entry.getValue().getAsJsonObject().remove(key));
    }

    /**
     * Returns the number of distinct keys removed. For example, with zh_cn {a, n}, en_us {a, b}
     * and name n, keys a and b are removed and the result is 2.
     */
    public int cleanUnusedKeys() {
        HashSet<String> keys = new HashSet<>();
        source.getAsJsonObject("languages").entrySet().forEach(entry ->
                keys.addAll(entry.getValue().getAsJsonObject().keySet()));
        String used = definition().has("name") ? definition().get("name").getAsString() : "";
        keys.remove(used);
        keys.forEach(this::removeUnusedKey);
        return keys.size();
    }

    /**
     * A blank name is replaced with a key ending in ".name". If the locale lacks that key, it is
     * filled with the first text found in any dictionary, in the object's iteration order, or with
     * "" if none has it.
     */
    public void generateKeys(String id, String locale) {
        String key = definition().has("name") ? definition().get("name").getAsString() : "";
        if (key.isBlank()) {
            key = "quest_category." + id.replace(':', '.').replace('/', '.') + ".name";
            definition().addProperty("name", key);
        }
        if (language(locale).has(key)) {
            return;
        }
        String original = "";
        for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject("languages").entrySet()) {
            JsonObject dictionary = entry.getValue().getAsJsonObject();
            if (dictionary.has(key)) {
                original = dictionary.get(key).getAsString();
                break;
            }
        }
        language(locale).addProperty(key, original);
    }

    /**
     * Invalid locale codes throw before any change, and a valid but missing locale gets an empty
     * dictionary.
     */
    public JsonObject language(String locale) {
        if (!locale.matches("[a-z]{2,3}_[a-z0-9_]{2,16}")) {
            throw new IllegalArgumentException("语言代码无效");
        }
        JsonObject languages = source.getAsJsonObject("languages");
        if (!languages.has(locale)) {
            languages.add(locale, new JsonObject());
        }
        if (!languages.get(locale).isJsonObject()) {
            throw new IllegalArgumentException("语言字典必须为对象");
        }
        return languages.getAsJsonObject(locale);
    }

    /**
     * Each locale code is checked through language(). Every key must be non-blank and at most 512
     * characters, and every value must be a JSON string of at most 4096 characters.
     */
    public void validateLanguages() {
        source.getAsJsonObject("languages").entrySet().forEach(entry -> {
            language(entry.getKey()).entrySet().forEach(text -> {
                if (text.getKey().isBlank() || text.getKey().length() > 512
                        || !text.getValue().isJsonPrimitive()
                        || !text.getValue().getAsJsonPrimitive().isString()
                        || text.getValue().getAsString().length() > 4096) {
                    throw new IllegalArgumentException("类别翻译键或原文无效");
                }
            });
        });
    }

    /**
     * The size is checked again because source() and language() let callers grow the project after
     * construction. The definition is parsed only after the language checks pass.
     */
    public QuestCategory validate(String id) {
        if (source.toString().length() > MAX_JSON) {
            throw new IllegalArgumentException("类别项目过大");
        }
        ResourceLocation location = ResourceLocation.parse(id);
        if (QuestPrimaryCategory.reserved(location)) {
            throw new IllegalArgumentException("不能编辑三大内置主类");
        }
        validateLanguages();
        return QuestCategory.fromJson(location, definition());
    }
}
