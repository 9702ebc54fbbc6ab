/*
 * Holds an immutable snapshot of the text shown for one dialogue node: a key and rendered
 * Component per line, the keys used for read tracking, the speaker name and the format arguments.
 * resolve builds it from a node's static and dynamic lines. The compact constructor copies every
 * list and component, so later changes to the inputs do not reach the page.
 */
package net.evvavo.shels_quest_book.dialogue.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;

public record DialogueMessagePage(
        String nodeId,
        List<String> keys,
        List<Component> texts,
        List<String> readKeys,
        Component speaker,
        List<Object> arguments
) {
    public DialogueMessagePage {
        keys = List.copyOf(keys);
        texts = texts.stream().map(DialogueMessage::copy).toList();
        readKeys = List.copyOf(readKeys);
        speaker = DialogueMessage.copy(speaker);
        arguments = arguments.stream().map(value -> value instanceof Component text
                ? DialogueMessage.copy(text) : value).toList();
    }

    /**
     * Uses keys as readKeys, m_237119_() as speaker and no arguments.
     */
    public DialogueMessagePage(String nodeId, List<String> keys, List<Component> texts) {
        this(nodeId, keys, texts, keys, Component.m_237119_(), List.of());
    }

    public Component translate(String key) {
        // Formats any key with the arguments captured when the page was built.
        return Component.m_237110_(key, arguments.toArray());
    }

    public static DialogueMessagePage resolve(
            Dialogue.Node node,
            DialogueTextContext context,
            Object[] arguments
    ) {
        // Component arguments are copied once, so every line and the speaker are formatted with
        // the same captured values.
        Object[] captured = java.util.Arrays.stream(arguments)
                .map(argument -> argument instanceof Component component ? DialogueMessage.copy(component) : argument)
                .toArray();
        var values = node.resolveMessages(context);
        var keys = new java.util.ArrayList<String>();
        var texts = new java.util.ArrayList<Component>();
        for (int index = 0; index < values.size(); index++) {
            var value = values.get(index);
            if (value instanceof String key) {
                keys.add(key);
                // A String line becomes a translatable component formatted with the captured
                // arguments.
                texts.add(Component.m_237110_(key, captured));
            } else if (value instanceof Component text) {
                // A Component that is a translation keeps the value from m_237508_ as its key; any
                // other text gets the "@dynamic:<index>" key for its position.
                keys.add(text.m_214077_() instanceof TranslatableContents translation
                        ? translation.m_237508_() : DialogueMessage.readKey(index));
                texts.add(text);
            } else {
                throw new IllegalArgumentException("无效的台词内容");
            }
        }
        return new DialogueMessagePage(context.nodeId(), keys, texts,
                DialogueMessage.readKeys(node.messages(), node.dynamicMessages()),
                DialogueSpeakerNames.resolve(node.speaker(), context.speaker(), captured),
                java.util.Arrays.asList(captured));
    }
}
