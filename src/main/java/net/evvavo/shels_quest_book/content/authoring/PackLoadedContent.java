/*
 * Exports content that exists only in the registries, and not as data-pack JSON, as workspace
 * documents. ids lists every registered ID per kind. code compares each registry against the IDs
 * that dataIds builds from data-pack file paths, and rebuilds JSON only for the rest. Most nested
 * serializers are wrapped in safe, so one part that cannot serialize becomes a marker instead of
 * ending the export. Each result goes through document with the pack name "code".
 */
package net.evvavo.shels_quest_book.content.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.evvavo.shels_quest_book.dialogue.model.DialogueTemplate;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.registry.QuestCategories;
import net.evvavo.shels_quest_book.quest.registry.QuestRegistry;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;

/**
 * 从已注册内容中提取未由数据包 JSON 提供的代码定义，并序列化为工作区文档。
 */
public class PackLoadedContent {
    private PackLoadedContent() {}

    /// 按类型列出当前已注册的全部内容 ID。
    public static Map<String, Set<String>> ids() {
        // Each kind maps to a fresh HashSet, so callers can change the sets even though Map.of
        // itself is immutable. Categories use the string form of their ID.
        return Map.of(
                "quest", new HashSet<>(QuestRegistry.all().stream().map(QuestDefinition::id).toList()),
                "dialogue", new HashSet<>(DialogueRegistry.ids()),
                "category", new HashSet<>(QuestCategories.all().stream()
                        .map(category -> category.id().toString()).toList()),
                "shop", new HashSet<>(ShopRegistry.all().stream().map(shop -> shop.id()).toList()));
    }

    public static List<PackWorkspace.Document> code(MinecraftServer server) {
        // Matching is by exact string, so a registry ID counts as data-defined only when it equals
        // the namespace:path form built by dataIds.
        Set<String> dataQuests = dataIds(server, "quests");
        Set<String> dataDialogues = dataIds(server, "dialogues");
        Set<String> dataCategories = dataIds(server, "quest_categories");
        Set<String> dataShops = dataIds(server, "shops");
        var result = new ArrayList<PackWorkspace.Document>();
        // Quests with no matching data file are rebuilt field by field from the definition.
        for (QuestDefinition quest : QuestRegistry.all()) if (!dataQuests.contains(quest.id())) {
            JsonObject json = new JsonObject();
            var prerequisites = new JsonArray();
            quest.prerequisites().forEach(prerequisites::add);
            json.add("prerequisites", prerequisites);
            json.addProperty("category", quest.categoryId().toString());
            json.addProperty("text_prefix", quest.textPrefix());
            var keys = new JsonObject();
            quest.textKeys().forEach(keys::addProperty);
            json.add("text_keys", keys);
            // safe wraps callbacks, stages, conditions and actions. Location, category, shop and
            // objective-rule output is not wrapped, so a RuntimeException from any of those ends
            // the whole call.
            json.add("callbacks", safe(quest.callbacks()::toJson));
            var stages = new JsonArray();
            quest.stages().forEach(stage -> stages.add(safe(stage::toJson)));
            json.add("stages", stages);
            // The objective rule receives the quest object itself, so whatever it writes lands at
            // the top level rather than under its own key.
            quest.objectiveRule().write(json);
            var objectives = new JsonArray();
            quest.objectives().forEach(objective -> {
                JsonObject goal = new JsonObject();
                goal.add("data", objective.data());
                goal.addProperty("target", objective.target());
                goal.addProperty("id", objective.id());
                goal.addProperty("type", objective.type());
                // optional is written only when true; its absence means false.
                if (objective.optional()) goal.addProperty("optional", true);
                goal.addProperty("label", objective.label());
                goal.add("conditions", safe(objective.conditions()::json));
                objectives.add(goal);
            });
            json.add("objectives", objectives);
            var rewards = new JsonArray();
            quest.allRewards().forEach(reward -> {
                JsonObject value = new JsonObject();
                value.add("data", reward.data());
                value.addProperty("id", reward.id());
                value.addProperty("type", reward.type());
                rewards.add(value);
            });
            json.add("rewards", rewards);
            // Locations are added only when set, so a missing key means none.
            if (quest.location() != null) json.add("location", quest.location().toJson());
            if (quest.submissionLocation() != null) json.add("submission_location", quest.submissionLocation().toJson());
            result.add(document("code", "quest", quest.id(), json));
        }
        for (String id : DialogueRegistry.ids()) if (!dataDialogues.contains(id)) {
            DialogueRegistry.Entry entry = DialogueRegistry.get(id);
            DialogueTemplate template = entry.template();
            // Entries without a template are skipped and produce no document.
            if (template == null) continue;
            JsonObject json = new JsonObject();
            json.addProperty("entry_node", template.previewEntry());
            json.addProperty("display_name", template.displayName());
            json.add("callbacks", safe(template.callbacks()::toJson));
            JsonObject nodes = new JsonObject();
            // Nodes are keyed by node ID, in the order nodes() iterates.
            template.nodes().forEach((nodeId, node) -> {
                JsonObject value = new JsonObject();
                value.addProperty("speaker", node.speaker());
                // Gson stores a null speaker or next node as JSON null.
                value.addProperty("next_node", node.nextNode());
                var messages = new JsonArray();
                node.messages().forEach(messages::add);
                value.add("messages", messages);
                var enter = new JsonArray();
                node.onEnter().forEach(action -> enter.add(safe(action::json)));
                value.add("on_enter", enter);
                var choices = new JsonArray();
                node.choices().forEach(choice -> {
                    JsonObject item = new JsonObject();
                    item.addProperty("text", choice.choice().text());
                    // The visibility and enabled conditions each fall back to the marker on their
                    // own, independently of the choice text and actions.
                    item.add("show_if", safe(choice.showIf()::json));
                    item.add("enabled_if", safe(choice.enabledIf()::json));
                    var actions = new JsonArray();
                    choice.choice().actions().forEach(action -> actions.add(safe(action::json)));
                    item.add("actions", actions);
                    choices.add(item);
                });
                value.add("choices", choices);
                nodes.add(nodeId, value);
            });
            json.add("nodes", nodes);
            result.add(document("code", "dialogue", id, json));
        }
        // Categories and shops already provide their own JSON and are added unchanged.
        for (QuestCategory category : QuestCategories.all()) if (!dataCategories.contains(category.id().toString())) {
            result.add(document("code", "category", category.id().toString(), category.toJson()));
        }
        for (ShopDefinition shop : ShopRegistry.all()) if (!dataShops.contains(shop.id())) {
            result.add(document("code", "shop", shop.id(), shop.json()));
        }
        return result;
    }

    /// 收集数据包中给定目录下 JSON 文件对应的 "命名空间:路径" ID（去掉目录前缀与 .json 后缀）。
    private static Set<String> dataIds(MinecraftServer server, String folder) {
        var ids = new HashSet<String>();
        // Each key becomes namespace + ":" + path, with the folder and its slash cut from the
        // front and the five characters of .json cut from the end. For example, path
        // "quests/intro/start.json" in namespace "shels_quest_book" with folder "quests" gives
        // substring(7, 18), which is "intro/start", so the ID is "shels_quest_book:intro/start".
        server.m_177941_().m_214159_(folder, id -> id.m_135815_().endsWith(".json")).keySet()
                .forEach(id -> ids.add(id.m_135827_() + ":" + id.m_135815_()
                        .substring(folder.length() + 1, id.m_135815_().length() - 5)));
        return ids;
    }

    /// 序列化失败时返回带 opaque_code 标记的占位对象。
    private static JsonObject safe(Supplier<JsonObject> source) {
        // Only RuntimeException is caught. The marker carries no other fields, so that part's
        // content is absent from the document.
        try { return source.get(); } catch (RuntimeException opaque) {
            JsonObject json = new JsonObject();
            json.addProperty("opaque_code", true);
            return json;
        }
    }
    static PackWorkspace.Document document(String pack, String kind, String id, JsonObject json) {
        // The path is kind/id, for example "quest/shels_quest_book:intro". The stored bytes are
        // the compact UTF-8 JSON text of the same object passed alongside.
        return new PackWorkspace.Document(pack, kind, id, false, kind + "/" + id,
                json.toString().getBytes(StandardCharsets.UTF_8), json, "");
    }

}
