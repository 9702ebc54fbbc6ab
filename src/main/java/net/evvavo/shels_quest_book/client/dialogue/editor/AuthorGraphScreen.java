/*
 * Turns the dialogue author's JSON project into a DialogueGraph for the generic graph viewer. The
 * snapshot is built inside a supplier, so each call reads the project's current state. Node text
 * is resolved through the author, and node edits are routed back to the author's editNode.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.dialogue.graph.DialogueGraphScreen;
import net.evvavo.shels_quest_book.dialogue.graph.DialogueGraph;

class AuthorGraphScreen extends DialogueGraphScreen {

    AuthorGraphScreen(WandScreen parent) {
        super(parent, parent.author().id, () -> snapshot(parent.author()),
                raw -> Component.m_237113_(parent.author().text(raw)), parent.author()::editNode);
    }

    /**
     * Each project node becomes a graph node with its speaker, messages, next_node, on_enter steps
     * and choices. The entry node and display name come from the project definition. Every choice
     * is created with both boolean flags set to true.
     */
    private static DialogueGraph snapshot(DialogueAuthorScreen author) {
        List<DialogueGraph.Node> nodes = new ArrayList<>();
        author.project.nodes().entrySet().forEach(entry -> {
            JsonObject data = entry.getValue().getAsJsonObject();
            List<DialogueGraph.Choice> choices = new ArrayList<>();
            if (data.has("choices")) data.getAsJsonArray("choices").forEach(item -> {
                JsonObject choice = item.getAsJsonObject();
                choices.add(new DialogueGraph.Choice(DialogueAuthorScreen.string(choice, "text"), true, true,
                        steps(choice.has("actions") ? choice.getAsJsonArray("actions") : new JsonArray())));
            });
            nodes.add(new DialogueGraph.Node(entry.getKey(), DialogueAuthorScreen.string(data, "speaker"), DialogueAuthorScreen.strings(data, "messages"),
                    DialogueAuthorScreen.string(data, "next_node"),
                    steps(data.has("on_enter") ? data.getAsJsonArray("on_enter") : new JsonArray()), choices));
        });
        return new DialogueGraph(DialogueAuthorScreen.string(author.project.definition(), "entry_node"), true, nodes,
                DialogueAuthorScreen.string(author.project.definition(), "display_name"));
    }

    /** 将动作数组转换为图步骤；goto 动作的目标作为连线。 */
    private static List<DialogueGraph.Step> steps(JsonArray actions) {
        List<DialogueGraph.Step> result = new ArrayList<>();
        actions.forEach(item -> {
            JsonObject data = item.getAsJsonObject();
            String type = DialogueAuthorScreen.string(data, "type"); List<String> targets =
                    List.of("goto", "shels_quest_book:goto").contains(type) && data.has("target") ? List.of(data.get("target").getAsString()) : List.of();
            // The whole action JSON string becomes the step detail, and whether the step is
            // terminal is taken from AuthorActionsScreen.terminal.
            result.add(new DialogueGraph.Step(type, data.toString(), targets, AuthorActionsScreen.terminal(item)));
        });
        return result;
    }
}
