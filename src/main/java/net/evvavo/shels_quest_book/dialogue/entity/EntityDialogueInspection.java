/*
 * Builds read-only JSON snapshots for the editor for three inspection actions: a quest looked up
 * by id through QuestApi, a dialogue entry from DialogueRegistry, or the flag names known for a
 * player together with those named in a configuration document. inspect switches on the action and
 * uses node to serialise dialogue nodes, goals to serialise objective lists and collectFlags to
 * walk the configuration recursively. Each result starts with the requested id, and a failure
 * throws an exception instead of returning a partial object.
 */
package net.evvavo.shels_quest_book.dialogue.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.model.DialogueTemplate;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;
import net.evvavo.shels_quest_book.dialogue.text.DialogueMessage;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestStage;

/** 将实例与 Registry 引用投影为编辑器只读快照。 */
public class EntityDialogueInspection {
    static final int MAX_JSON = 200_000;

    private EntityDialogueInspection() {}

    /**
     * player is used only to build provider-backed dialogues and to read flag progress, and
     * configuration is parsed only for INSPECT_FLAGS. Any other action reaches default and is
     * rejected.
     */
    public static JsonObject inspect(ServerPlayer player, EntityDialogueEditor.Action action, String id, String configuration) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        switch (action) {
            case INSPECT_QUEST -> {
                // This scans every quest in turn. An unknown id makes orElseThrow throw
                // NoSuchElementException instead of producing an empty snapshot.
                var quest = QuestApi.quests().stream().filter(q -> q.id().equals(id)).findFirst().orElseThrow();
                json.addProperty("title", quest.textKey("title"));
                json.addProperty("description", quest.textKey("description"));
                json.addProperty("category", quest.categoryId().toString());
                json.addProperty("completion", quest.completion().name().toLowerCase(Locale.ROOT));
                json.add("objectives", goals(quest.objectives()));
                JsonArray stages = new JsonArray();
                for (QuestStage stage : quest.stages()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", stage.id());
                    item.addProperty("title", stage.title());
                    // A stage with a blank description falls back to the quest's description text
                    // key, so every stage entry carries a description value.
                    item.addProperty("description", stage.description().isBlank() ? quest.textKey("description") : stage.description());
                    item.add("objectives", goals(stage.objectives()));
                    stages.add(item);
                }
                json.add("stages", stages);
            }
            case INSPECT_DIALOGUE -> {
                // A null entry means the id is not registered, and that is reported as an error
                // rather than as an empty node list.
                DialogueRegistry.Entry entry = DialogueRegistry.get(id);
                if (entry == null) {
                    throw new IllegalArgumentException("Missing dialogue");
                }
                // The registry name is written first. The provider branch below overwrites it only
                // when the built dialogue has a non-blank name of its own.
                json.addProperty("display_name", DialogueRegistry.displayName(id));
                JsonArray nodes = new JsonArray();
                // Template entries are fixed, so the snapshot is marked complete. Provider entries
                // are built for this player, so their nodes reflect only this player's view and
                // complete is false.
                if (entry.template() != null) {
                    DialogueTemplate template = entry.template();
                    json.addProperty("entry", template.previewEntry());
                    json.addProperty("complete", true);
                    // The 1024-node cap is checked before any node is serialised, so an oversized
                    // dialogue never yields a partial array.
                    if (template.nodes().size() > 1024) {
                        throw new IllegalArgumentException("Too many nodes");
                    }
                    // Nodes are sorted by key so repeated inspections give the same order whatever
                    // the map's iteration order is.
                    template.nodes().entrySet().stream().sorted(Map.Entry.comparingByKey())
                        .forEach(node -> nodes.add(node(node.getKey(), node.getValue().speaker(), node.getValue().messages(), node.getValue().dynamicMessages())));
                } else {
                    // The provider is applied to the inspecting player, and a null dialogue is
                    // rejected.
                    Dialogue dialogue = entry.provider().apply(player);
                    if (dialogue == null) {
                        throw new IllegalArgumentException("Empty dialogue");
                    }
                    if (!dialogue.displayName().isBlank()) {
                        json.addProperty("display_name", dialogue.displayName());
                    }
                    json.addProperty("entry", dialogue.previewEntry());
                    json.addProperty("complete", false);
                    if (dialogue.nodes().size() > 1024) {
                        throw new IllegalArgumentException("Too many nodes");
                    }
                    dialogue.nodes().entrySet().stream().sorted(Map.Entry.comparingByKey())
                        .forEach(node -> nodes.add(node(node.getKey(), node.getValue().speaker(), node.getValue().messages(), node.getValue().dynamicMessages())));
                }
                json.add("nodes", nodes);
            }
            case INSPECT_FLAGS -> {
                // The TreeSet removes duplicates and keeps names sorted, so a flag present both in
                // progress and in the configuration appears once.
                TreeSet<String> flags = new TreeSet<>(QuestApi.progress(player).flags());
                collectFlags(JsonParser.parseString(configuration), flags);
                JsonArray array = new JsonArray();
                // The limit applies after sorting. For example, with 5000 distinct names the 4096
                // alphabetically smallest are kept and the rest are dropped.
                flags.stream().limit(4096).forEach(array::add);
                json.add("flags", array);
            }
            default -> throw new IllegalArgumentException("Not an inspection request");
        }
        return json;
    }

    /**
     * Messages are copied as given. read_keys comes from DialogueMessage.readKeys over both the
     * static messages and the dynamic map.
     */
    private static JsonObject node(String id, String speaker, List<String> messages, Map<Integer, DialogueMessage<?>> dynamic) {
        JsonObject node = new JsonObject();
        node.addProperty("id", id);
        node.addProperty("speaker", speaker);
        JsonArray texts = new JsonArray();
        messages.forEach(texts::add);
        node.add("messages", texts);
        JsonArray readKeys = new JsonArray();
        DialogueMessage.readKeys(messages, dynamic).forEach(readKeys::add);
        node.add("read_keys", readKeys);
        return node;
    }

    /**
     * The optional key is written only when true, so its absence means the objective is required.
     * data is attached as returned by the objective.
     */
    private static JsonArray goals(List<QuestDefinition.Objective> objectives) {
        JsonArray goals = new JsonArray();
        for (QuestDefinition.Objective objective : objectives) {
            JsonObject item = new JsonObject();
            item.addProperty("id", objective.id());
            item.addProperty("target", objective.target());
            item.addProperty("type", objective.type());
            item.addProperty("count", objective.count());
            item.addProperty("label", objective.label());
            if (objective.optional()) {
                item.addProperty("optional", true);
            }
            item.add("data", objective.data());
            goals.add(item);
        }
        return goals;
    }

    /**
     * Depth-first walk over arrays and objects, which ignores primitives and nulls. An object
     * counts as a flag condition when type is a primitive equal to "flag" or
     * "shels_quest_book:flag" and flag is a primitive.
     */
    private static void collectFlags(JsonElement value, Set<String> flags) {
        if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(child -> collectFlags(child, flags));
        } else if (value.isJsonObject()) {
            JsonObject data = value.getAsJsonObject();
            if (data.has("type") && data.has("flag") && data.get("type").isJsonPrimitive()
               && List.of("flag", "shels_quest_book:flag").contains(data.get("type").getAsString())
               && data.get("flag").isJsonPrimitive()) {
                flags.add(data.get("flag").getAsString());
            }
            // Recursion continues into every value, including those of an object that already
            // matched. For example,
            // {"type":"flag","flag":"a","all":[{"type":"shels_quest_book:flag","flag":"b"}]}
            // yields both a and b.
            data.entrySet().forEach(entry -> collectFlags(entry.getValue(), flags));
        }
    }
}
