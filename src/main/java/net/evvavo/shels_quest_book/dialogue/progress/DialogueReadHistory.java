/*
 * Records which messages of which dialogue nodes have been read, as a set of (dialogue, node,
 * message) records. A record with an empty message is a per-node marker: mark adds it once every
 * listed message of the node is read and removes it otherwise. markNode adds the marker together
 * with all messages, and remove keeps the marker consistent. Each record converts to and from a
 * string key, so the set can be stored as plain strings.
 */
package net.evvavo.shels_quest_book.dialogue.progress;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.evvavo.shels_quest_book.condition.Condition;

public class DialogueReadHistory {

    public record Read(String dialogue, String node, String message) {
        public Read {
            Condition.requireId(dialogue);
            if (node == null || node.isEmpty() || node.length() > 512
                    || message == null || message.length() > 8192) {
                throw new IllegalArgumentException("无效的阅读记录");
            }
        }

        public String key() {
            // Each part is URL-safe Base64 without padding, which never contains a dot, so the
            // dots separate the parts unambiguously. For example, dialogue "a", node "b" and an
            // empty message give "YQ.Yg.".
            return encode(dialogue) + "." + encode(node) + "." + encode(message);
        }

        public static Read parse(String key) {
            // The -1 limit keeps trailing empty parts, so a node marker key like "YQ.Yg." still
            // splits into three parts.
            var parts = key.split("\\.", -1);
            if (parts.length != 3) throw new IllegalArgumentException("无效的阅读记录键");
            return new Read(decode(parts[0]), decode(parts[1]), decode(parts[2]));
        }

        private static String encode(String text) {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }

        private static String decode(String text) {
            // Invalid Base64 makes the decoder throw IllegalArgumentException, so a malformed key
            // fails like a wrong part count.
            return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
        }
    }

    private final Set<Read> records = new HashSet<>();

    public Set<Read> records() {
        // Returns an immutable copy, so callers cannot change the history through it.
        return Set.copyOf(records);
    }

    public boolean hasRead(String dialogue, String node, String message) {
        return records.contains(new Read(dialogue, node, message));
    }

    public boolean mark(String dialogue, String node, String message, List<String> messages) {
        // A message not listed for the node is ignored and reported as no change.
        if (!messages.contains(message)) return false;
        boolean changed = records.add(new Read(dialogue, node, message));
        // A record with an empty message marks the whole node as read
        var nodeMarker = new Read(dialogue, node, "");
        // The marker is recomputed on every call, so it stays correct even if the message list
        // changed since the last mark.
        if (messages.stream().allMatch(text -> hasRead(dialogue, node, text))) {
            records.add(nodeMarker);
        } else {
            records.remove(nodeMarker);
        }
        // Reports only whether the message record was new, not whether the marker changed.
        return changed;
    }

    /**
     * Adds the record as given, with no message-list check and no marker recomputation.
     */
    public void restore(Read read) {
        records.add(read);
    }

    public void markNode(String dialogue, String node, List<String> messages) {
        // Records are collected first, so an empty or null message throws before anything is
        // stored.
        var additions = new HashSet<Read>();
        additions.add(new Read(dialogue, node, ""));
        for (String message : messages) {
            if (message != null && !message.isEmpty()) {
                additions.add(new Read(dialogue, node, message));
            } else {
                throw new IllegalArgumentException("无效台词键");
            }
        }
        records.addAll(additions);
    }

    public void clear() {
        records.clear();
    }

    public boolean remove(Read read) {
        // Removing a node marker clears every record of that node, messages included.
        if (read.message().isEmpty()) {
            return records.removeIf(item -> item.dialogue().equals(read.dialogue()) && item.node().equals(read.node()));
        }
        boolean changed = records.remove(read);
        // The node can no longer be complete, so its marker goes too.
        records.remove(new Read(read.dialogue(), read.node(), ""));
        return changed;
    }
}
