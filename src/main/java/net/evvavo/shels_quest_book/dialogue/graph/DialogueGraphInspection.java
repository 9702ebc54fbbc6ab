/*
 * Builds a DialogueGraph for one registered dialogue as a given player would meet it. Registry
 * entries with a template are read directly: every template choice is kept, with its show and
 * enable conditions tested against the player's condition context, and complete is set true.
 * Otherwise the entry's provider is called with the player and the concrete Dialogue it returns is
 * converted, with complete false. Unknown IDs and a null provider result throw
 * IllegalArgumentException.
 */
package net.evvavo.shels_quest_book.dialogue.graph;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.model.DialogueTemplate;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;

public class DialogueGraphInspection {

    private DialogueGraphInspection() {}

    public static DialogueGraph inspect(String id, ServerPlayer player) {
        DialogueRegistry.Entry definition = DialogueRegistry.get(id);
        if (definition == null) throw new IllegalArgumentException("对话不存在");
        DialogueTemplate template = definition.template();
        if (template != null) {
            ConditionContext context = ConditionContext.forPlayer(player);
            List<DialogueGraph.Node> nodes = template.nodes().entrySet().stream().map(entry -> {
                DialogueTemplate.Node node = entry.getValue();
                return new DialogueGraph.Node(entry.getKey(), node.speaker(), node.messages(), node.nextNode(), steps(node.onEnter()),
                        node.choices().stream().map(choice -> new DialogueGraph.Choice(choice.choice().text(), choice.showIf().test(context), choice.choice().enabled() && choice.enabledIf().test(context), steps(choice.choice().actions()))).toList());
            }).toList();
            return new DialogueGraph(template.previewEntry(), true, nodes, DialogueRegistry.displayName(id));
        }
        Dialogue graph = definition.provider().apply(player);
        if (graph == null) throw new IllegalArgumentException("对话 provider 未返回定义");
        // Dialogue stores its nodes via Map.copyOf, whose iteration order is unspecified, so they
        // are sorted by ID here; template nodes keep their insertion order instead.
        var nodes = graph.nodes().entrySet().stream().sorted(Map.Entry.comparingByKey()).map(entry -> {
            Dialogue.Node node = entry.getValue();
            return new DialogueGraph.Node(entry.getKey(), node.speaker(), node.messages(), node.nextNode(), steps(node.onEnter()),
                    node.choices().stream().map(choice -> new DialogueGraph.Choice(choice.text(), true, choice.enabled(), steps(choice.actions()))).toList());
        }).toList();
        // previewEntry is empty when the entry is chosen at runtime; a blank provider display name
        // falls back to the registry's name.
        return new DialogueGraph(graph.previewEntry(), false, nodes, graph.displayName().isBlank() ? DialogueRegistry.displayName(id) : graph.displayName());
    }

    private static List<DialogueGraph.Step> steps(List<DialogueAction> actions) {
        return actions.stream().map(action -> new DialogueGraph.Step(action.type(), action.data().toString(), DialogueActionTypes.targets(action), DialogueActionTypes.terminal(action))).toList();
    }
}
