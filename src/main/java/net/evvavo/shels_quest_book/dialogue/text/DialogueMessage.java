/*
 * Defines a hook that produces one node line at display time, plus static helpers that merge these
 * hooks into a node's static message list. Dynamic lines are keyed by their index in that list.
 * snapshot checks the indices against the list size, readKeys puts a synthetic "@dynamic:<index>"
 * key at those positions, and resolve calls each hook with a context for its index, then puts the
 * returned String key or a copied Component in place of the static entry.
 */
package net.evvavo.shels_quest_book.dialogue.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;

@FunctionalInterface
public interface DialogueMessage<T> {
    String PREVIEW = "dialogue.shels_quest_book.dynamic_message";

    T resolve(DialogueTextContext context);

    static String readKey(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("台词索引不能为负数");
        }
        return "@dynamic:" + index;
    }

    static List<String> readKeys(
            List<String> messages,
            Map<Integer, ? extends DialogueMessage<?>> dynamic
    ) {
        var keys = new java.util.ArrayList<>(messages);
        // Every dynamic index must be a position in messages or set throws; snapshot enforces this
        // range earlier.
        for (int index : dynamic.keySet()) {
            keys.set(index, readKey(index));
        }
        return List.copyOf(keys);
    }

    static Map<Integer, DialogueMessage<?>> snapshot(
            Map<Integer, ? extends DialogueMessage<?>> messages,
            int size
    ) {
        // Map.copyOf rejects null keys and values and freezes the copy, so later edits to the
        // caller's map are not seen.
        var copy = Map.<Integer, DialogueMessage<?>>copyOf(messages);
        if (copy.keySet().stream().anyMatch(index -> index < 0 || index >= size)) {
            throw new IllegalArgumentException("动态台词位置超出节点台词列表");
        }
        return copy;
    }

    static List<Object> resolve(
            List<String> messages,
            Map<Integer, ? extends DialogueMessage<?>> dynamic,
            DialogueTextContext context
    ) {
        var resolved = new java.util.ArrayList<Object>(messages);
        for (int index = 0; index < messages.size(); index++) {
            var message = dynamic.get(index);
            if (message == null) {
                continue;
            }

            // Each hook gets a context whose messageIndex is its own position; a null result
            // throws with the given message.
            var value = Objects.requireNonNull(message.resolve(context.forMessage(index)),
                    "动态台词不能返回 null");
            // A String result is used as a key and a Component keeps its text. Both are checked
            // with Dialogue.requireMessage, and any other result type throws.
            if (value instanceof String key) {
                Dialogue.requireMessage(key);
                resolved.set(index, key);
            } else if (value instanceof Component text) {
                Dialogue.requireMessage(text.getString());
                resolved.set(index, copy(text));
            } else {
                throw new IllegalArgumentException("动态台词只能返回 String 翻译键或 Component，实际为 "
                        + value.getClass().getName());
            }
        }
        return List.copyOf(resolved);
    }

    /**
     * Serializes the component and parses it back through Component.Serializer to get a copy; a
     * null input or null result throws.
     */
    static Component copy(Component text) {
        return Objects.requireNonNull(Component.Serializer.m_130701_(
                Component.Serializer.m_130703_(Objects.requireNonNull(text))));
    }
}
