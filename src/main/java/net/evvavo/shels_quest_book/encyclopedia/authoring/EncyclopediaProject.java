/*
 * Holds an editable encyclopedia draft as one JSON object with a "kind" tag, a "definition" object
 * and a "languages" object that maps locale codes to key/text dictionaries. The constructor
 * normalises and size-checks a copy of its input, and create builds a fresh draft with default
 * keys. usedKeys collects the title and text-block keys, and the key removal, cleaning and
 * generation methods work from that set. validate runs the draft limits and then parses the
 * definition as a real entry or category.
 */
package net.evvavo.shels_quest_book.encyclopedia.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaCategory;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;

public class EncyclopediaProject {
    /**
     * Upper bound, in characters, on the draft's serialized JSON string; validateDraft checks it.
     */
    public static final int MAX_JSON = 180_000;
    private final Kind kind;
    private final JsonObject source;

    /**
     * Each kind maps to a folder name and to a lowercase id that is written into the "kind"
     * property. parse ignores case, so "Entry" gives ENTRY, and an unknown name throws from
     * valueOf.
     */
    public enum Kind {
        ENTRY("entries"), CATEGORY("categories");
        private final String folder;
        Kind(String folder) { this.folder = folder; }
        public String folder() { return folder; }
        public String id() { return name().toLowerCase(Locale.ROOT); }
        public static Kind parse(String value) { return valueOf(value.toUpperCase(Locale.ROOT)); }
    }

    public EncyclopediaProject(Kind kind, JsonObject source) {
        this.kind = kind;
        // Works on a deep copy, so the normalisation below and later edits never change the
        // caller's JSON.
        this.source = source.deepCopy();
        // A stored kind that differs from the requested one is rejected rather than overwritten; a
        // missing kind is filled in on the next line.
        if (this.source.has("kind") && !this.source.get("kind").getAsString().equals(kind.id())) throw new IllegalArgumentException("百科草稿类型不匹配");
        this.source.addProperty("kind", kind.id());
        if (!this.source.has("definition")) this.source.add("definition", new JsonObject());
        if (!this.source.has("languages")) this.source.add("languages", new JsonObject());
        // This runs after the defaults are added, so only values that are present but are not
        // objects fail here.
        if (!this.source.get("definition").isJsonObject() || !this.source.get("languages").isJsonObject()) throw new IllegalArgumentException("百科草稿格式无效");
        validateDraft();
    }

    public static EncyclopediaProject create(Kind kind, String id, String title) {
        EncyclopediaProject project = new EncyclopediaProject(kind, new JsonObject());
        // Derives the key prefix from the id. For CATEGORY and "mod:a/b" the prefix is
        // "encyclopedia.mod.a.b.category", which gives the title key
        // "encyclopedia.mod.a.b.category.title". Entries omit the ".category" suffix.
        String base = "encyclopedia." + id.replace(':', '.').replace('/', '.') + (kind == Kind.CATEGORY ? ".category" : "");
        project.definition().addProperty("title", base + ".title");
        project.definition().addProperty("order", 0);
        project.language("zh_cn").addProperty(base + ".title", title);
        // Entries also get the general category and start locked. They get one page holding a
        // single text block, and its body key is added with empty zh_cn text.
        if (kind == Kind.ENTRY) {
            project.definition().addProperty("category", EncyclopediaCategory.GENERAL.toString());
            project.definition().addProperty("initially_unlocked", false);
            JsonArray blocks = new JsonArray();
            JsonObject text = new JsonObject();
            text.addProperty("type", "text");
            text.addProperty("text", base + ".body");
            blocks.add(text);
            JsonObject page = new JsonObject();
            page.add("blocks", blocks);
            JsonArray pages = new JsonArray();
            pages.add(page);
            project.definition().add("pages", pages);
            project.language("zh_cn").addProperty(base + ".body", "");
        }
        return project;
    }

    public Kind kind() { return kind; }
    public JsonObject source() { return source; }
    public JsonObject definition() { return source.getAsJsonObject("definition"); }
    public JsonArray pages() { return definition().getAsJsonArray("pages"); }

    /** 读取或创建一个语言字典；语言代码按 Minecraft 资源包习惯使用 zh_cn / en_us。 */
    public JsonObject language(String locale) {
        // The code must be 2-3 lowercase letters, an underscore, then 2-16 lowercase letters,
        // digits or underscores, e.g. "zh_cn". validateDraft calls this method, so any stored
        // language whose code fails the pattern also fails validation.
        if (!locale.matches("[a-z]{2,3}_[a-z0-9_]{2,16}")) throw new IllegalArgumentException("语言代码无效");
        JsonObject languages = source.getAsJsonObject("languages");
        if (!languages.has(locale)) languages.add(locale, new JsonObject());
        return languages.getAsJsonObject(locale);
    }

    /**
     * Returns the title key plus the text key of every block typed "text", in page order and
     * without duplicates, then drops blank keys. Only entries are scanned for pages, and each page
     * must hold a "blocks" array.
     */
    public Set<String> usedKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (definition().has("title")) keys.add(definition().get("title").getAsString());
        if (kind == Kind.ENTRY && definition().has("pages")) {
            for (JsonElement pageElement : pages()) {
                for (JsonElement blockElement : pageElement.getAsJsonObject().getAsJsonArray("blocks")) {
                    JsonObject block = blockElement.getAsJsonObject();
                    if (block.has("type") && block.get("type").getAsString().equals("text") && block.has("text")) keys.add(block.get("text").getAsString());
                }
            }
        }
        keys.removeIf(String::isBlank);
        return keys;
    }

    /**
     * Lists the "resource" value of every block of any type, in first-seen order; categories
     * always give an empty set.
     */
    public Set<String> media() {
        LinkedHashSet<String> media = new LinkedHashSet<>();
        if (kind == Kind.ENTRY && definition().has("pages")) {
            for (JsonElement pageElement : pages()) {
                for (JsonElement blockElement : pageElement.getAsJsonObject().getAsJsonArray("blocks")) {
                    JsonObject block = blockElement.getAsJsonObject();
                    if (block.has("resource")) media.add(block.get("resource").getAsString());
                }
            }
        }
        return media;
    }

    public void removeUnusedKey(String key) {
        // A key still referenced by the definition is kept in every language.
        if (usedKeys().contains(key)) return;
        source.getAsJsonObject("languages").entrySet().forEach(entry -> entry.getValue().getAsJsonObject().remove(key));
    }

    /** 清理所有语言字典里当前定义未使用的键，返回删除的数量。 */
    public int cleanUnusedKeys() {
        int count = 0;
        Set<String> used = usedKeys();
        for (Map.Entry<String, JsonElement> language : source.getAsJsonObject("languages").entrySet()) {
            JsonObject values = language.getValue().getAsJsonObject();
            // Iterates over a copy of the key set because keys are removed from values inside the
            // loop. Example: zh_cn {a, b} and en_us {b} with used keys {a} lose b twice, so the
            // method returns 2.
            for (String key : Set.copyOf(values.keySet())) {
                if (!used.contains(key)) {
                    values.remove(key);
                    count++;
                }
            }
        }
        return count;
    }

    /** 为目标语言生成缺失键，原文取自第一个含有该键的现有翻译，否则为空。 */
    public void generateKeys(String locale) {
        // Creates the target dictionary if it is absent; existing target values are never
        // overwritten.
        JsonObject target = language(locale);
        for (String key : usedKeys()) {
            if (target.has(key)) continue;
            // This local shadows the field, so the language map below is reached through
            // this.source.
            String source = "";
            // Scans languages in their stored order. The target never supplies the text, because
            // keys it already has were skipped above.
            for (Map.Entry<String, JsonElement> language : this.source.getAsJsonObject("languages").entrySet()) {
                if (language.getValue().getAsJsonObject().has(key)) {
                    source = language.getValue().getAsJsonObject().get(key).getAsString();
                    break;
                }
            }
            target.addProperty(key, source);
        }
    }

    public void validateDraft() {
        // Measures the serialized length of the whole draft, languages included.
        if (source.toString().length() > MAX_JSON) throw new IllegalArgumentException("百科项目过大，请拆分条目或语言");
        if (source.getAsJsonObject("languages").size() > 64) throw new IllegalArgumentException("语言数量过多");
        for (Map.Entry<String, JsonElement> language : source.getAsJsonObject("languages").entrySet()) {
            // Going through language() also rejects any stored locale code that fails its pattern.
            for (Map.Entry<String, JsonElement> entry : language(language.getKey()).entrySet()) {
                // Each key must be non-blank and at most 512 characters long, and each value a
                // JSON string of at most 8192 characters.
                if (entry.getKey().isBlank() || entry.getKey().length() > 512 || !entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString() || entry.getValue().getAsString().length() > 8192) {
                    throw new IllegalArgumentException("百科翻译键或原文无效");
                }
            }
        }
    }

    public void validate(String id) {
        // Runs the draft limits first, then parses the id. The objects built by fromJson are
        // discarded, so only their parsing of the definition matters here.
        validateDraft();
        ResourceLocation location = ResourceLocation.parse(id);
        if (kind == Kind.CATEGORY) {
            // The general category id is refused for authored categories.
            if (location.equals(EncyclopediaCategory.GENERAL)) throw new IllegalArgumentException("通用分类是保留分类");
            EncyclopediaCategory.fromJson(location, definition());
        } else {
            EncyclopediaEntry.fromJson(location, definition());
        }
    }
}
