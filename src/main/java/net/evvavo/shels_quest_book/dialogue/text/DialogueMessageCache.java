/*
 * Keeps the most recently resolved message page with the session revision it was built for, so
 * requests for the same revision and node reuse it instead of resolving the lines again.
 */
package net.evvavo.shels_quest_book.dialogue.text;

import java.util.Objects;
import java.util.function.Supplier;

public class DialogueMessageCache {
    private DialogueMessagePage current;
    /**
     * Starts at -1, and matches also requires a stored page, so an empty cache never matches.
     */
    private int revision = -1;
    private boolean resolving;

    public DialogueMessagePage current() {
        return current;
    }

    public boolean resolving() {
        return resolving;
    }

    public boolean matches(int pageRevision, String nodeId) {
        return current != null && revision == pageRevision && current.nodeId().equals(nodeId);
    }

    public DialogueMessagePage getOrResolve(
            int pageRevision,
            String nodeId,
            Supplier<DialogueMessagePage> generate
    ) {
        // A call from inside generate throws. The flag is cleared in finally even when generate
        // throws, and a failed generate leaves the previous page cached.
        if (resolving) {
            throw new IllegalStateException("不能在生成台词时再次生成台词");
        }
        if (matches(pageRevision, nodeId)) {
            return current;
        }

        resolving = true;
        try {
            var page = Objects.requireNonNull(generate.get());
            if (!page.nodeId().equals(nodeId)) {
                throw new IllegalArgumentException("台词快照与当前节点不匹配");
            }
            current = page;
            revision = pageRevision;
            return page;
        } finally {
            resolving = false;
        }
    }
}
