/*
 * Holds an editable dialogue project as one JSON object with a "definition" tree and a "languages"
 * map of locale to key-to-text dictionaries, plus any other top-level entries. The constructor and
 * replaceDefinition shape-check the definition, and the mutators edit the held tree in place.
 * generateKeys turns literal texts into translation keys, the clean methods drop dictionary keys
 * no string refers to, renameNode rewrites node links, and copyFor re-keys translations for a new
 * id. Call validate before use: it parses the definition through DialogueJson and checks argument
 * counts in every locale.
 */
package net.evvavo.shels_quest_book.dialogue.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.evvavo.shels_quest_book.content.authoring.TranslationKeys;
import net.evvavo.shels_quest_book.dialogue.data.DialogueJson;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.model.DialogueTemplate;
import net.evvavo.shels_quest_book.dialogue.text.DialogueParameters;

public class DialogueProject {
    /**
     * Limit on the compact toString length of the whole project, entries under "languages"
     * included; a 180001-character project is rejected both here and in validate.
     */
    public static final int MAX_JSON = 180000;
    /**
     * Private deep copy of the input, so later edits to the caller's object never reach this
     * project; every getter below hands out live parts of it.
     */
    private final JsonObject source;

    public DialogueProject(JsonObject source) {
        // Measured on the caller's object before copying; a failure leaves that object unchanged.
        if (source.toString().length() > MAX_JSON) throw new IllegalArgumentException("编辑项目超过 " + MAX_JSON + " 字符");
        this.source = source.deepCopy();
        // Both defaults are filled in so the getAsJsonObject calls elsewhere never return null for
        // a missing section.
        if (!this.source.has("definition")) this.source.add("definition", new JsonObject());
        if (!this.source.has("languages")) this.source.add("languages", new JsonObject());
        if (!this.source.get("definition").isJsonObject() || !this.source.get("languages").isJsonObject()) {
            throw new IllegalArgumentException("definition 与 languages 必须为对象");
        }
        // 空画布草稿允许暂存，其他内容沿用完整编辑项目校验。
        if (definition().size() > 0) checkEditable(definition());
        // Also rejects badly formed locale ids, because validateLanguages reaches each dictionary
        // through language().
        validateLanguages();
    }

    public static DialogueProject create() {
        // The empty definition passes the constructor without checkEditable, so the required
        // fields are added afterwards, ending with a single "greeting" node that is also the entry
        // node.
        DialogueProject project = new DialogueProject(new JsonObject());
        project.definition().addProperty("entry_node", "greeting");
        project.definition().addProperty("display_name", "");
        project.definition().add("arguments", new JsonArray());
        JsonObject nodes = new JsonObject();
        nodes.add("greeting", newNode());
        project.definition().add("nodes", nodes);
        return project;
    }

    public static JsonObject newNode() {
        JsonObject node = new JsonObject();
        // One empty message keeps "messages" a non-empty array of strings, which is what
        // checkEditable and generateKeys expect.
        JsonArray messages = new JsonArray(); messages.add(""); node.add("messages", messages);
        return node;
    }

    /**
     * Returns the live tree: writes through it skip every check until validate runs.
     */
    public JsonObject source() { return source; }
    public JsonObject definition() { return source.getAsJsonObject("definition"); }
    /**
     * Checked before storing, then copied so the caller's object stays detached.
     */
    public void replaceDefinition(JsonObject definition) { checkEditable(definition); source.add("definition", definition.deepCopy()); }

    private static void checkEditable(JsonObject definition) {
        // Absent fields pass; a present field must be a JSON string, so a number or null fails.
        for (String field : List.of("entry_node", "display_name", "speaker")) checkString(definition, field);
        checkStrings(definition, "arguments");
        if (definition.has("callbacks")) {
            if (!definition.get("callbacks").isJsonObject()) throw new IllegalArgumentException("callbacks 必须为对象");
            // Each callback entry must hold an array of objects, and each of those may carry only
            // a string "type".
            definition.getAsJsonObject("callbacks").entrySet().forEach(entry -> checkObjects(definition.getAsJsonObject("callbacks"), entry.getKey()));
        }
        // A draft is allowed only through the constructor's empty-definition path; once fields
        // exist, at least one node is required.
        if (!definition.has("nodes") || !definition.get("nodes").isJsonObject() || definition.getAsJsonObject("nodes").size() == 0) throw new IllegalArgumentException("编辑定义需要至少一个 nodes 节点");
        for (var entry : definition.getAsJsonObject("nodes").entrySet()) {
            if (!entry.getValue().isJsonObject()) throw new IllegalArgumentException("节点必须为对象：" + entry.getKey());
            JsonObject node = entry.getValue().getAsJsonObject();
            checkString(node, "speaker");
            checkString(node, "next_node");
            checkStrings(node, "arguments");
            checkObjects(node, "on_enter");
            if (!node.has("messages") || !node.get("messages").isJsonArray()) throw new IllegalArgumentException("节点 messages 必须为数组：" + entry.getKey());
            for (JsonElement message : node.getAsJsonArray("messages")) if (!message.isJsonPrimitive() || !message.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("台词必须为字符串");
            if (!node.has("choices")) continue;
            if (!node.get("choices").isJsonArray()) throw new IllegalArgumentException("choices 必须为数组");
            for (JsonElement choice : node.getAsJsonArray("choices")) {
                if (!choice.isJsonObject()) throw new IllegalArgumentException("选项必须为对象");
                checkString(choice.getAsJsonObject(), "text");
                checkObjects(choice.getAsJsonObject(), "actions");
                // "enabled" is optional, but when present it must be a real JSON boolean; the
                // string "true" fails.
                if (choice.getAsJsonObject().has("enabled") && (!choice.getAsJsonObject().get("enabled").isJsonPrimitive() || !choice.getAsJsonObject().getAsJsonPrimitive("enabled").isBoolean())) throw new IllegalArgumentException("enabled 必须为布尔值");
            }
        }
    }

    private static void checkString(JsonObject object, String field) { if (object.has(field) && (!object.get(field).isJsonPrimitive() || !object.getAsJsonPrimitive(field).isString())) throw new IllegalArgumentException(field + " 必须为字符串"); }
    private static void checkStrings(JsonObject object, String field) {
        if (!object.has(field)) return; if (!object.get(field).isJsonArray()) throw new IllegalArgumentException(field + " 必须为字符串数组");
        for (JsonElement item : object.getAsJsonArray(field)) if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) throw new IllegalArgumentException(field + " 必须为字符串数组");
    }
    /**
     * Only "type" is checked inside each object; all other fields in actions and callbacks pass
     * unchecked.
     */
    private static void checkObjects(JsonObject object, String field) {
        if (!object.has(field)) return; if (!object.get(field).isJsonArray()) throw new IllegalArgumentException(field + " 必须为对象数组");
        for (JsonElement item : object.getAsJsonArray(field)) { if (!item.isJsonObject()) throw new IllegalArgumentException(field + " 必须为对象数组"); checkString(item.getAsJsonObject(), "type"); }
    }
    public JsonObject nodes() { return definition().getAsJsonObject("nodes"); }

    public JsonObject language(String locale) {
        // "en_us" and "zh_cn" pass; "EN_US" fails on case, and "en" or "en_u" fail because the
        // second part needs 2 to 16 characters.
        if (!locale.matches("[a-z]{2,3}_[a-z0-9_]{2,16}")) throw new IllegalArgumentException("语言标识无效");
        JsonObject languages = source.getAsJsonObject("languages");
        // Asking for a locale adds an empty dictionary for it, so even read paths such as
        // original() grow the languages map.
        if (!languages.has(locale)) languages.add(locale, new JsonObject());
        return languages.getAsJsonObject(locale);
    }
    /**
     * Falls back to the value itself, so a message that is not a key in this locale is checked as
     * literal text.
     */
    public String original(String value, String locale) { return language(locale).has(value) ? language(locale).get(value).getAsString() : value; }

    public Set<String> referencedKeys() {
        HashSet<String> keys = new HashSet<>();
        // Any string outside "languages" counts as a use, including node ids, action types and
        // "choices_" entries, so a key survives if the same text appears anywhere.
        source.entrySet().stream().filter(entry -> !entry.getKey().equals("languages")).forEach(entry -> collectStrings(entry.getValue(), keys));
        return keys;
    }
    private static void collectStrings(JsonElement data, Set<String> keys) {
        if (data.isJsonArray()) data.getAsJsonArray().forEach(child -> collectStrings(child, keys));
        else if (data.isJsonObject()) data.getAsJsonObject().entrySet().forEach(entry -> collectStrings(entry.getValue(), keys));
        else if (data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()) keys.add(data.getAsString());
    }
    public boolean removeUnusedKey(String key) {
        // The reference set is rebuilt on every call, so a key is kept whenever its text appears
        // anywhere outside "languages".
        if (key.isBlank() || referencedKeys().contains(key)) return false;
        boolean removed = false;
        for (var translation : source.getAsJsonObject("languages").entrySet()) if (translation.getValue().getAsJsonObject().remove(key) != null) removed = true;
        return removed;
    }
    public int cleanUnusedKeys() {
        HashSet<String> keys = new HashSet<>();
        // Keys are gathered first, so removing entries does not change the dictionaries while they
        // are iterated.
        source.getAsJsonObject("languages").entrySet().forEach(entry -> keys.addAll(entry.getValue().getAsJsonObject().keySet()));
        int removed = 0;
        for (String key : keys) if (removeUnusedKey(key)) removed++;
        return removed;
    }
    /**
     * Meant for a fragment already taken out of the tree, such as a deleted node: its strings are
     * dropped from every locale only if nothing left still uses them; null does nothing.
     */
    public void cleanDetachedKeys(JsonElement detached) {
        if (detached == null) return;
        HashSet<String> keys = new HashSet<>();
        collectStrings(detached, keys);
        keys.forEach(this::removeUnusedKey);
    }
    public void deleteTranslation(String key, String locale) { language(locale).remove(key); }

    public void generateKeys(String id, String locale) {
        // Literal texts are replaced in place by keys under this prefix; the scope suffixes used
        // here are ".speaker", ".node.<id>.message", ".node.<id>.choice" and the ".hud." forms.
        String prefix = TranslationKeys.prefix("dialogue", id);
        JsonObject language = language(locale);
        convert(definition(), "display_name", prefix, language);
        convert(definition(), "speaker", prefix + ".speaker", language);
        nodes().entrySet().forEach(entry -> {
            JsonObject node = entry.getValue().getAsJsonObject(); String part = prefix + ".node." + entry.getKey();
            convert(node, "speaker", part + ".speaker", language); JsonArray messages = node.getAsJsonArray("messages");
            for (int i = 0; i < messages.size(); i++) messages.set(i, new JsonPrimitive(convert(messages.get(i).getAsString(), part + ".message", language)));
            if (node.has("choices")) node.getAsJsonArray("choices").forEach(item -> convert(item.getAsJsonObject(), "text", part + ".choice", language));
        });
        generateHud(definition(), prefix, language);
        // 用其他语言中已有的文本补全当前语言缺失的引用键，不覆盖已有键。
        JsonObject managed = new JsonObject();
        // The first locale in map order that holds a key supplies its text; later locales never
        // overwrite it.
        source.getAsJsonObject("languages").entrySet().forEach(entry -> entry.getValue().getAsJsonObject().entrySet().forEach(text -> { if (!managed.has(text.getKey())) managed.add(text.getKey(), text.getValue().deepCopy()); }));
        fillManaged(definition(), language, managed);
    }

    /**
     * Walks only the definition, so strings under top-level "choices_" entries are not filled in.
     */
    private static void fillManaged(JsonElement data, JsonObject language, JsonObject managed) {
        if (data.isJsonArray()) data.getAsJsonArray().forEach(child -> fillManaged(child, language, managed));
        else if (data.isJsonObject()) data.getAsJsonObject().entrySet().forEach(entry -> fillManaged(entry.getValue(), language, managed));
        else if (data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()) { String key = data.getAsString(); if (managed.has(key) && !language.has(key)) language.add(key, managed.get(key).deepCopy()); }
    }
    private static void generateHud(JsonElement element, String prefix, JsonObject language) {
        if (element.isJsonArray()) { element.getAsJsonArray().forEach(child -> generateHud(child, prefix, language)); return; }
        if (!element.isJsonObject()) return; JsonObject data = element.getAsJsonObject();
        // Matches both the bare and the namespaced type, at any depth of the definition, such as
        // inside callbacks or on_enter actions.
        if (data.has("type") && List.of("hud_dialogue", "shels_quest_book:hud_dialogue").contains(data.get("type").getAsString())) {
            convert(data, "speaker", prefix + ".hud.speaker", language); if (data.has("messages")) { JsonArray messages = data.getAsJsonArray("messages"); for (int i = 0; i < messages.size(); i++) messages.set(i, new JsonPrimitive(convert(messages.get(i).getAsString(), prefix + ".hud.message", language))); }
        }
        // Recursion continues after a match, so a HUD action nested inside another one is
        // converted as well.
        data.entrySet().forEach(entry -> generateHud(entry.getValue(), prefix, language));
    }
    private static String convert(String value, String prefix, JsonObject language) {
        // "Hello, traveler" has a comma and a space, so it gets a new key; "shop.open" matches the
        // dotted-key pattern and is kept, as is any text already present as a key.
        if (value.isBlank() || language.has(value) || value.matches("[a-zA-Z0-9_:-]+(?:\\.[a-zA-Z0-9_:/-]+)+")) return value;
        return TranslationKeys.generate(prefix, value, language);
    }
    private static void convert(JsonObject data, String field, String prefix, JsonObject language) { if (data.has(field)) data.addProperty(field, convert(data.get(field).getAsString(), prefix, language)); }

    public void renameNode(String before, String after) {
        // Renaming a node to its own id fails here, because the new id already exists.
        if (after.isBlank() || after.length() > 512 || nodes().has(after)) throw new IllegalArgumentException("节点 ID 为空、重复或过长");
        JsonElement value = nodes().remove(before); if (value == null) throw new IllegalArgumentException("节点不存在");
        // The node is removed and added again, so it moves to the end of the node order.
        nodes().add(after, value);
        if (definition().has("entry_node") && definition().get("entry_node").getAsString().equals(before)) definition().addProperty("entry_node", after);
        // A top-level "choices_" entry for the old id moves with the node, and the loop below then
        // also rewrites the links inside it.
        if (source.has("choices_" + before)) source.add("choices_" + after, source.remove("choices_" + before));
        replaceTargets(definition(), before, after);
        source.entrySet().stream().filter(entry -> entry.getKey().startsWith("choices_")).forEach(entry -> replaceTargets(entry.getValue(), before, after));
    }
    public DialogueProject copyFor(String id) {
        // Going through the constructor deep-copies and re-checks the source, so the copy shares
        // no JSON with this project.
        DialogueProject copy = new DialogueProject(source);
        JsonObject languages = copy.source.getAsJsonObject("languages");
        Map<String, String> renamed = new LinkedHashMap<>();
        JsonObject reserved = new JsonObject();
        // computeIfAbsent gives a key that appears in several locales a single new key, so each
        // dictionary below maps it to the same name.
        languages.entrySet().forEach(locale -> locale.getValue().getAsJsonObject().keySet().forEach(key -> renamed.computeIfAbsent(key, ignored -> TranslationKeys.generate(TranslationKeys.prefix("dialogue", id), "", reserved))));
        rewriteTexts(copy.definition(), key -> renamed.getOrDefault(key, key));
        copy.source.entrySet().stream().filter(entry -> entry.getKey().startsWith("choices_")).forEach(entry -> rewriteTexts(entry.getValue(), key -> renamed.getOrDefault(key, key)));
        JsonObject replaced = new JsonObject();
        // Every dictionary key was added to renamed above, so the lookup always finds an entry.
        languages.entrySet().forEach(locale -> { JsonObject dictionary = new JsonObject(); locale.getValue().getAsJsonObject().entrySet().forEach(text -> dictionary.add(renamed.get(text.getKey()), text.getValue().deepCopy())); replaced.add(locale.getKey(), dictionary); });
        copy.source.add("languages", replaced);
        return copy;
    }
    private static void rewriteTexts(JsonElement element, UnaryOperator<String> rename) {
        if (element.isJsonArray()) { element.getAsJsonArray().forEach(child -> rewriteTexts(child, rename)); return; }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        // Only these three fields and "messages" are renamed; other strings keep their old key
        // text.
        for (String field : List.of("display_name", "speaker", "text")) if (object.has(field) && object.get(field).isJsonPrimitive() && object.getAsJsonPrimitive(field).isString()) object.addProperty(field, rename.apply(object.get(field).getAsString()));
        if (object.has("messages") && object.get("messages").isJsonArray()) {
            JsonArray messages = object.getAsJsonArray("messages");
            for (int i = 0; i < messages.size(); i++) messages.set(i, new JsonPrimitive(rename.apply(messages.get(i).getAsString())));
        }
        object.entrySet().forEach(entry -> rewriteTexts(entry.getValue(), rename));
    }
    private static void replaceTargets(JsonElement data, String before, String after) {
        if (data.isJsonArray()) { data.getAsJsonArray().forEach(child -> replaceTargets(child, before, after)); return; }
        if (!data.isJsonObject()) return; JsonObject object = data.getAsJsonObject();
        if (object.has("next_node") && object.get("next_node").getAsString().equals(before)) object.addProperty("next_node", after);
        // Only goto actions are retargeted; a "target" field on any other action type is left
        // alone.
        if (object.has("type") && List.of("goto", "shels_quest_book:goto").contains(object.get("type").getAsString()) && object.has("target") && object.get("target").getAsString().equals(before)) object.addProperty("target", after);
        object.entrySet().forEach(entry -> replaceTargets(entry.getValue(), before, after));
    }
    public List<String> warnings() {
        ArrayList<String> result = new ArrayList<>();
        // A warning only: the raw choice count ignores show conditions, while validate rejects
        // only choices that are always shown.
        nodes().entrySet().forEach(entry -> { if (entry.getValue().getAsJsonObject().has("choices") && entry.getValue().getAsJsonObject().getAsJsonArray("choices").size() > Dialogue.MAX_CHOICES) result.add(entry.getKey() + "：可见选项不能同时超过 6 个，请使用互斥显示条件"); });
        return result;
    }

    public void validate() {
        // Checked again because the mutators can grow the tree after construction.
        if (source.toString().length() > MAX_JSON) throw new IllegalArgumentException("编辑项目超过 " + MAX_JSON + " 字符");
        DialogueTemplate template = DialogueJson.parse(definition());
        template.nodes().values().forEach(node -> {
            // Only choices whose show condition type is "shels_quest_book:always" count toward the
            // limit.
            long always = node.choices().stream().filter(choice -> choice.showIf().type().equals("shels_quest_book:always")).count();
            if (always > Dialogue.MAX_CHOICES) throw new IllegalArgumentException("同一节点始终可见的选项不能超过 6 个");
            node.arguments().forEach(arg -> { if (!DialogueParameters.known(arg)) throw new IllegalArgumentException("未知文本参数：" + arg); });
            node.messages().forEach(message -> {
                JsonObject languages = source.getAsJsonObject("languages");
                // With no locales, the raw message is the only text there is to check against the
                // node's argument count.
                if (languages.size() == 0) TranslationKeys.validateArguments(message, node.arguments().size());
                languages.entrySet().forEach(entry -> TranslationKeys.validateArguments(original(message, entry.getKey()), node.arguments().size()));
            });
            node.choices().forEach(choice -> source.getAsJsonObject("languages").entrySet().forEach(entry -> TranslationKeys.validateArguments(original(choice.choice().text(), entry.getKey()), node.arguments().size())));
        });
        validateLanguages();
    }

    public void validateLanguages() {
        // Going through language() rejects a badly formed locale id; a locale whose value is not
        // an object fails in the cast instead.
        source.getAsJsonObject("languages").entrySet().forEach(entry -> language(entry.getKey()).entrySet().forEach(text -> {
            if (text.getKey().isBlank() || text.getKey().length() > 512 || !text.getValue().isJsonPrimitive() || !text.getValue().getAsJsonPrimitive().isString()) throw new IllegalArgumentException("翻译键或原文无效");
        }));
    }
}
