/*
 * Holds a quest authoring project as one JSON object with a "definition" map and a "languages" map
 * (language code to translation key to text). The quest's title, description and active note
 * resolve to translation keys through textKey, either from a "text_keys" override or from
 * "text_prefix" plus the part name. The constructor copies the input and converts legacy fields;
 * create fills a new project with defaults. generateKeys and prepareTextKeys turn literal texts
 * into keys; removeUnusedKey and cleanUnusedKeys drop entries nothing refers to. copyFor moves
 * everything to a new prefix, and validate checks sizes and integers before parsing through
 * QuestDefinition and the type registries.
 */
package net.evvavo.shels_quest_book.quest.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.content.authoring.TranslationKeys;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.registry.QuestObjectiveTypes;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;

public class QuestProject {
    /**
     * Measured on the compact serialization from toString, in characters; both the constructor and
     * validate check it.
     */
    public static final int MAX_JSON = 180_000;
    /**
     * The three quest-level parts resolved by textKey; legacy migration, generateKeys and
     * referenced all walk this list.
     */
    public static final List<String> TEXT_PARTS = List.of("title", "description", "active_note");

    /**
     * Owned copy of the project; definition() and language() return live children of it, so edits
     * made through them change the project.
     */
    private final JsonObject source;

    public QuestProject(JsonObject source) {
        if (source.toString().length() > MAX_JSON) {
            throw new IllegalArgumentException("任务项目超过 180000 字符");
        }
        // The copy keeps later edits from reaching the caller's object; copyFor relies on this
        // when it passes its own source in.
        this.source = source.deepCopy();
        if (!this.source.has("definition")) {
            this.source.add("definition", new JsonObject());
        }
        if (!this.source.has("languages")) {
            this.source.add("languages", new JsonObject());
        }
        // Runs after the defaults are added, so only members that exist but are not objects are
        // rejected.
        if (!this.source.get("definition").isJsonObject() || !this.source.get("languages").isJsonObject()) {
            throw new IllegalArgumentException("项目格式无效");
        }
        validateLanguages();
        JsonObject definition = definition();
        // Text migration runs before the objective conversion below and is the only step
        // replaceDefinition repeats.
        migrateTexts();
        // A legacy single target becomes one kill objective whose id and target are both that
        // string. For example, "minecraft:skeleton" gives id "minecraft:skeleton" and replaces the
        // default zombie target.
        if (definition.has("target_entity") && !definition.has("objectives") && !definition.has("stages")) {
            String target = definition.remove("target_entity").getAsString();
            JsonObject objective = objective("shels_quest_book:kill", target);
            objective.addProperty("target", target);
            JsonArray objectives = new JsonArray();
            objectives.add(objective);
            definition.add("objectives", objectives);
        }
        if (definition.has("prerequisite") && !definition.has("prerequisites")) {
            String prerequisite = definition.remove("prerequisite").getAsString();
            JsonArray prerequisites = new JsonArray();
            // An empty legacy prerequisite yields an empty array rather than a blank entry.
            if (!prerequisite.isEmpty()) {
                prerequisites.add(prerequisite);
            }
            definition.add("prerequisites", prerequisites);
        }
    }

    /**
     * text_prefix must be set before setText, because textKey falls back to the prefix. For
     * example, fileId "shels_quest_book:main/first" stores the title under
     * "quest.shels_quest_book.main.first.title".
     */
    public static QuestProject create(String fileId, String title) {
        QuestProject project = new QuestProject(new JsonObject());
        JsonObject definition = project.definition();
        definition.addProperty("category", "shels_quest_book:main");
        definition.addProperty("confirmation", "auto");
        definition.addProperty("order", 0);
        definition.addProperty("auto_track", false);
        definition.addProperty("text_prefix", prefix(fileId));
        project.setText("title", title.isBlank() ? "新任务" : title);
        project.setText("description", "完成下列任务目标。");
        project.setText("active_note", "");
        JsonArray objectives = new JsonArray();
        objectives.add(objective("shels_quest_book:kill", "goal_1"));
        definition.add("objectives", objectives);
        definition.add("prerequisites", new JsonArray());
        definition.add("rewards", new JsonArray());
        definition.add("first_rewards", new JsonArray());
        return project;
    }

    public static String prefix(String fileId) {
        // Both ':' and '/' become dots, so "a:b/c" gives "quest.a.b.c".
        return "quest." + fileId.replace(':', '.').replace('/', '.');
    }

    public JsonObject source() {
        return source;
    }

    public JsonObject definition() {
        return source.getAsJsonObject("definition");
    }

    public void replaceDefinition(JsonObject definition) {
        source.add("definition", definition.deepCopy());
        // Only the texts migration runs here; target_entity and prerequisite conversion happen
        // only in the constructor.
        migrateTexts();
    }

    private void migrateTexts() {
        // Legacy "texts" values move into zh_cn under the currently resolved keys. Afterwards, any
        // complete_note key is removed from every language unless the definition still refers to
        // it.
        JsonElement oldTexts = definition().remove("texts");
        if (oldTexts != null && oldTexts.isJsonObject()) {
            for (String key : TEXT_PARTS) {
                // A zh_cn entry that already exists wins over the legacy value.
                if (oldTexts.getAsJsonObject().has(key) && !language("zh_cn").has(textKey(key))) {
                    language("zh_cn").add(textKey(key), oldTexts.getAsJsonObject().get(key).deepCopy());
                }
            }
        }
        HashSet<String> managed = new HashSet<>();
        if (definition().has("text_prefix")) {
            managed.add(definition().get("text_prefix").getAsString() + ".complete_note");
        }
        if (definition().has("text_keys")) {
            // The override is taken out of text_keys first; otherwise references() would find it
            // while walking the definition and keep the key alive.
            JsonElement old = definition().getAsJsonObject("text_keys").remove("complete_note");
            if (old != null) {
                managed.add(old.getAsString());
            }
        }
        // referenced() resolves parts through textKey, which reads text_prefix for any part
        // without an override, so removal waits for a prefix.
        if (definition().has("text_prefix")) {
            managed.forEach(this::removeUnusedKey);
        }
    }

    /**
     * Codes such as "zh_cn" or "en_us" match; "EN_us" does not. A missing language is created
     * empty, so even a lookup adds a map.
     */
    public JsonObject language(String code) {
        if (!code.matches("[a-z]{2,3}_[a-z0-9_]{2,16}")) {
            throw new IllegalArgumentException("语言标识无效");
        }
        JsonObject languages = source.getAsJsonObject("languages");
        if (!languages.has(code)) {
            languages.add(code, new JsonObject());
        }
        return languages.getAsJsonObject(code);
    }

    public void validateLanguages() {
        JsonObject languages = source.getAsJsonObject("languages");
        // At most 32 languages. Each key may be up to 512 characters, and each value must be a
        // string of up to 8192 characters.
        if (languages.size() > 32) {
            throw new IllegalArgumentException("最多 32 种语言");
        }
        for (var entry : languages.entrySet()) {
            // Going through language() also checks the code pattern; the key already exists, so
            // nothing is inserted during iteration.
            JsonObject map = language(entry.getKey());
            for (var translation : map.entrySet()) {
                if (translation.getKey().length() > 512 || !translation.getValue().isJsonPrimitive()
                    || !translation.getValue().getAsJsonPrimitive().isString()
                    || translation.getValue().getAsString().length() > 8192) {
                    throw new IllegalArgumentException("翻译键或原文无效");
                }
            }
        }
    }

    /**
     * Any failure throws. Size, order and counts are checked first, then the parsed definition's
     * objectives and all rewards go to their registries.
     */
    public void validate(String fileId) {
        if (source.toString().length() > MAX_JSON) {
            throw new IllegalArgumentException("任务项目过大");
        }
        validateLanguages();
        if (definition().has("order")) {
            integer(definition().get("order"), "order");
        }
        validateCounts(definition());
        QuestDefinition definition = QuestDefinition.fromJson(fileId, definition());
        definition.objectives().forEach(QuestObjectiveTypes::validate);
        definition.allRewards().forEach(QuestRewardTypes::validate);
    }

    /**
     * Accepts numeric primitives whose exact value fits an int. 3 and 3.0 pass; 3.5, 3000000000
     * and the string "3" fail, and all failures carry the named message.
     */
    private static void integer(JsonElement value, String name) {
        try {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException();
            }
            value.getAsBigDecimal().intValueExact();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(name + " 必须为整数");
        }
    }

    /**
     * Counts are checked on top-level objectives and recursively on each stage's objectives.
     */
    private static void validateCounts(JsonObject node) {
        if (node.has("objectives")) {
            for (JsonElement element : node.getAsJsonArray("objectives")) {
                JsonObject objective = element.getAsJsonObject();
                if (objective.has("count")) {
                    integer(objective.get("count"), "目标数量");
                }
            }
        }
        if (node.has("stages")) {
            node.getAsJsonArray("stages").forEach(element -> validateCounts(element.getAsJsonObject()));
        }
    }

    /**
     * Text always goes into zh_cn, under the key that textKey resolves.
     */
    public void setText(String key, String value) {
        language("zh_cn").addProperty(textKey(key), value);
    }

    /**
     * Requires text_prefix. Language keys starting with the old prefix plus a dot get the new
     * prefix; others are kept. With "quest.a.b" renamed to "quest.a.c", "quest.a.b.title" becomes
     * "quest.a.c.title", while "quest.a.bx" is unchanged.
     */
    public QuestProject copyFor(String newFileId) {
        QuestProject copy = new QuestProject(source);
        String oldPrefix = copy.definition().get("text_prefix").getAsString();
        String newPrefix = prefix(newFileId);
        for (var entry : copy.source.getAsJsonObject("languages").entrySet()) {
            JsonObject renamed = new JsonObject();
            for (var text : entry.getValue().getAsJsonObject().entrySet()) {
                String key = text.getKey().startsWith(oldPrefix + ".")
                    ? newPrefix + text.getKey().substring(oldPrefix.length())
                    : text.getKey();
                renamed.add(key, text.getValue().deepCopy());
            }
            entry.setValue(renamed);
        }
        replacePrefix(copy.definition(), oldPrefix, newPrefix);
        // The new prefix is set after the rename, which would rename it a second time where it is
        // nested under the old one.
        copy.definition().addProperty("text_prefix", newPrefix);
        return copy;
    }

    /**
     * Replaces object members whose string value starts with the old prefix plus a dot, recursing
     * into every other object and array value. The text_prefix value itself lacks the trailing dot
     * and so is never matched here.
     */
    private static void replacePrefix(JsonElement node, String oldPrefix, String newPrefix) {
        if (node.isJsonObject()) {
            for (var entry : node.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    && value.getAsString().startsWith(oldPrefix + ".")) {
                    entry.setValue(new JsonPrimitive(newPrefix + value.getAsString().substring(oldPrefix.length())));
                } else {
                    replacePrefix(value, oldPrefix, newPrefix);
                }
            }
        } else if (node.isJsonArray()) {
            node.getAsJsonArray().forEach(element -> replacePrefix(element, oldPrefix, newPrefix));
        }
    }

    /**
     * For each quest part missing in the active language, copies the text from the first language
     * that has the key (in map order), or stores an empty string. Then nested texts are processed
     * with translations copied over.
     */
    public void generateKeys(String activeLanguage) {
        JsonObject active = language(activeLanguage);
        for (String part : TEXT_PARTS) {
            String key = textKey(part);
            if (active.has(key)) {
                continue;
            }
            Optional<JsonObject> existing = source.getAsJsonObject("languages").entrySet().stream()
                .map(entry -> entry.getValue().getAsJsonObject())
                .filter(language -> language.has(key))
                .findFirst();
            active.addProperty(key, existing.isPresent() ? existing.get().get(key).getAsString() : "");
        }
        generateNestedKeys(definition(), activeLanguage, true);
    }

    /**
     * Turns nested literal texts into keys without copying existing translations into the active
     * language.
     */
    public void prepareTextKeys(String activeLanguage) {
        generateNestedKeys(definition(), activeLanguage, false);
    }

    public String textKey(String part) {
        // A "text_keys" override wins; otherwise the key is text_prefix, a dot and the part name.
        return definition().has("text_keys") && definition().getAsJsonObject("text_keys").has(part)
            ? definition().getAsJsonObject("text_keys").get(part).getAsString()
            : definition().get("text_prefix").getAsString() + "." + part;
    }

    public void setTextReference(String part, String key) {
        // Only the three quest parts can be redirected, and only to a non-blank key.
        if (!TEXT_PARTS.contains(part) || key.isBlank()) {
            throw new IllegalArgumentException("任务文本必须使用翻译键");
        }
        if (!definition().has("text_keys")) {
            definition().add("text_keys", new JsonObject());
        }
        definition().getAsJsonObject("text_keys").addProperty(part, key);
    }

    /**
     * For each title, description or label string, a blank value or a key the active language
     * already has is left alone. A key found in another language is kept; with rewriteSource set,
     * its translation is also copied into the active language. Values starting with "quest." or
     * "dialogue." are kept as keys. Anything else is treated as literal text and replaced by a key
     * from TranslationKeys.
     */
    private void generateNestedKeys(JsonElement node, String language, boolean rewriteSource) {
        if (node.isJsonObject()) {
            JsonObject object = node.getAsJsonObject();
            for (String field : List.of("title", "description", "label")) {
                // Identity comparison skips the text_keys override map itself, so its values are
                // never treated as literal text.
                if (object == definition().get("text_keys")
                    || !object.has(field) || !object.get(field).isJsonPrimitive() || !object.getAsJsonPrimitive(field).isString()) {
                    continue;
                }
                String value = object.get(field).getAsString();
                if (!value.isBlank() && !language(language).has(value)) {
                    Optional<JsonObject> existing = source.getAsJsonObject("languages").entrySet().stream()
                        .map(entry -> entry.getValue().getAsJsonObject())
                        .filter(source -> source.has(value))
                        .findFirst();
                    if (existing.isPresent()) {
                        if (rewriteSource) {
                            language(language).add(value, existing.get().get(value).deepCopy());
                        }
                        continue;
                    }
                    if (value.startsWith("quest.") || value.startsWith("dialogue.")) {
                        continue;
                    }
                    // The returned key replaces the literal in the definition; the active language
                    // map is passed along with the prefix and the text.
                    String key = TranslationKeys.generate(definition().get("text_prefix").getAsString(), value, language(language));
                    object.addProperty(field, key);
                }
            }
            // Children are visited after the fields are rewritten; rewritten strings are
            // primitives, so recursing into them does nothing. Legacy texts and overrides are
            // skipped.
            for (var entry : object.entrySet()) {
                if (!List.of("texts", "text_keys").contains(entry.getKey())) {
                    generateNestedKeys(entry.getValue(), language, rewriteSource);
                }
            }
        } else if (node.isJsonArray()) {
            node.getAsJsonArray().forEach(element -> generateNestedKeys(element, language, rewriteSource));
        }
    }

    public void removeUnusedKey(String key) {
        // A blank key or one still in use is kept; otherwise it is removed from every language.
        if (key.isBlank() || referenced(key)) {
            return;
        }
        source.getAsJsonObject("languages").entrySet()
            .forEach(language -> language.getValue().getAsJsonObject().remove(key));
    }

    private boolean referenced(String key) {
        // A key counts as used if any quest part resolves to it, or if it equals any string
        // anywhere in the definition outside "texts" objects.
        return TEXT_PARTS.stream().anyMatch(part -> textKey(part).equals(key))
            || references(definition(), key);
    }

    public int cleanUnusedKeys() {
        // All keys are gathered first, so language maps are not changed while being iterated. The
        // count is of distinct keys, even when one key is removed from several languages.
        HashSet<String> keys = new HashSet<>();
        source.getAsJsonObject("languages").entrySet()
            .forEach(language -> keys.addAll(language.getValue().getAsJsonObject().keySet()));
        int removed = 0;
        for (String key : keys) {
            if (!referenced(key)) {
                removeUnusedKey(key);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Returns the first non-blank translation in language order, falling back to the key itself.
     */
    public String title() {
        String key = textKey("title");
        return source.getAsJsonObject("languages").entrySet().stream()
            .map(entry -> entry.getValue().getAsJsonObject())
            .filter(language -> language.has(key))
            .map(language -> language.get(key).getAsString())
            .filter(value -> !value.isBlank())
            .findFirst()
            .orElse(key);
    }

    private static boolean references(JsonElement node, String key) {
        // Matches exact string equality; "texts" members are skipped at every depth.
        if (node.isJsonPrimitive()) {
            return node.getAsJsonPrimitive().isString() && node.getAsString().equals(key);
        }
        if (node.isJsonArray()) {
            return node.getAsJsonArray().asList().stream().anyMatch(child -> references(child, key));
        }
        return node.isJsonObject() && node.getAsJsonObject().entrySet().stream()
            .anyMatch(child -> !child.getKey().equals("texts") && references(child.getValue(), key));
    }

    /**
     * Builds an objective with count 1, target zombie, an empty label and empty data, then adjusts
     * them by type. The switch uses the part after the colon, so "break_block" with or without a
     * namespace works, because indexOf gives -1 and the substring starts at 0. Unknown types keep
     * the defaults.
     */
    public static JsonObject objective(String typeId, String id) {
        JsonObject objective = new JsonObject();
        objective.addProperty("id", id);
        objective.addProperty("type", typeId);
        objective.addProperty("count", 1);
        JsonObject data = new JsonObject();
        String target = "minecraft:zombie";
        String label = "";
        switch (typeId.substring(typeId.indexOf(':') + 1)) {
            case "collect_item", "submit_item", "craft_item" -> target = "minecraft:apple";
            case "break_block" -> target = "minecraft:stone";
            case "place_block" -> {
                target = "minecraft:stone";
                label = "放置指定方块";
            }
            case "dialogue" -> {
                target = "my_story:intro";
                label = "完成对话";
            }
            case "visit_area" -> {
                target = "minecraft:overworld";
                label = "抵达指定区域";
                data.addProperty("x", 0);
                data.addProperty("y", 64);
                data.addProperty("z", 0);
                data.addProperty("radius", 16);
            }
            case "visit_dimension" -> {
                target = "minecraft:the_nether";
                label = "前往指定维度";
            }
            case "visit_biome" -> {
                target = "minecraft:plains";
                label = "前往指定生物群系";
            }
            case "visit_structure" -> {
                target = "minecraft:village_plains";
                label = "探索指定结构";
                data.addProperty("dimension", "minecraft:overworld");
            }
            case "advancement" -> {
                target = "minecraft:story/mine_stone";
                label = "达成指定进度";
            }
            case "statistic" -> {
                target = "minecraft:jump";
                label = "累计统计数值";
                data.addProperty("stat_type", "minecraft:custom");
            }
        }
        objective.addProperty("target", target);
        objective.addProperty("label", label);
        objective.add("data", data);
        objective.addProperty("conditions", true);
        return objective;
    }

    public static JsonObject reward(String typeId, String id, JsonObject catalog) {
        JsonObject reward = new JsonObject();
        reward.addProperty("id", id);
        // The type is normalized through QuestDefinition.typeId, and the schema's own "type"
        // member is dropped from data because it already sits on the reward.
        reward.addProperty("type", QuestDefinition.typeId(typeId));
        JsonObject data = AuthoringSchemas.initial(typeId, catalog);
        data.remove("type");
        reward.add("data", data);
        return reward;
    }

    /**
     * Returns the prefix with the smallest positive index not used as any "id" in the tree. With
     * goal_1 and goal_2 taken, it returns goal_3; with only goal_2 taken, it returns goal_1.
     */
    public static String nextId(JsonObject definition, String prefix) {
        HashSet<String> ids = new HashSet<>();
        collectIds(definition, ids);
        int index = 1;
        while (ids.contains(prefix + index)) {
            index++;
        }
        return prefix + index;
    }

    /**
     * Collects "id" from every object at any depth, including stages and rewards, so generated ids
     * are unique across the whole definition.
     */
    private static void collectIds(JsonElement node, Set<String> ids) {
        if (node.isJsonObject()) {
            JsonObject object = node.getAsJsonObject();
            if (object.has("id")) {
                ids.add(object.get("id").getAsString());
            }
            object.entrySet().forEach(child -> collectIds(child.getValue(), ids));
        } else if (node.isJsonArray()) {
            node.getAsJsonArray().forEach(child -> collectIds(child, ids));
        }
    }
}
