/*
 * Keeps an ordered, client-side transcript of spoken dialogue lines and player choices, with a
 * revision counter that increases on every change so a viewer can tell when to rebuild. Spoken
 * messages are deduplicated by page, node and index, while choices are appended every time. Line
 * passes its components through DialogueMessage.copy on construction and on every accessor read.
 */
package net.evvavo.shels_quest_book.client.dialogue.history;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.dialogue.text.DialogueMessage;

public class DialogueLog {
    public record Line(Component speaker, Component text, boolean choice) {
        public Line {
            speaker = DialogueMessage.copy(speaker);
            text = DialogueMessage.copy(text);
        }

        @Override
        public Component speaker() {
            return DialogueMessage.copy(speaker);
        }

        @Override
        public Component text() {
            return DialogueMessage.copy(text);
        }
    }
    private record Message(int page, String node, int index) {
    }

    private final List<Line> lines = new ArrayList<>();
    private final Set<Message> messages = new HashSet<>();
    private long revision;

    public List<Line> lines() {
        return List.copyOf(lines);
    }

    public long revision() {
        return revision;
    }

    public void message(int page, String node, int index, Component speaker, Component text) {
        // Set.add returns false for a page/node/index triple already recorded, so a repeated
        // message adds no line and leaves the revision unchanged.
        if (messages.add(new Message(page, node, index))) {
            lines.add(new Line(speaker, text, false));
            revision++;
        }
    }

    public void choice(Component playerName, Component text) {
        lines.add(new Line(playerName == null ? Component.m_237119_() : playerName, text, true));
        revision++;
    }

    public void clear() {
        lines.clear();
        messages.clear();
        // Clearing also bumps the revision, so a viewer rebuilds its rows even though the list is
        // now empty.
        revision++;
    }
}
