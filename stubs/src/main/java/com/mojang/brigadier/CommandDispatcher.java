// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * The commands the mod registers, and typed lines (without the leading '/') walked down them one
 * word at a time: to run the command where a line ends, or to list completions of its last word.
 */
public class CommandDispatcher<S> {
    private static final Message UNKNOWN_COMMAND = new LiteralMessage("No command starts with that word");
    private static final Message UNKNOWN_ARGUMENT = new LiteralMessage("No part of the command fits this word");
    private static final Message INCOMPLETE_COMMAND = new LiteralMessage("The command needs more words");

    /** Its children are the registered commands. */
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs the command of the node where the line ends; a word that fits nothing there, or a node without a command, is refused. */
    public int execute(String line, S source) throws CommandSyntaxException {
        Walk<S> walk = walk(line, source, false);
        if (walk.refusal != null) {
            throw walk.refusal;
        }
        Command<S> command = walk.node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException(INCOMPLETE_COMMAND).at(line, line.length());
        }
        return command.run(new CommandContext<>(source, walk.arguments));
    }

    /**
     * The completions of the line's last word, as Tab gives them: the words that the node before
     * it offers. Where an earlier word fits nothing, the rest of the line from that word is what
     * its node completes.
     */
    public List<String> complete(String line, S source) {
        // Brigadier's getCompletionSuggestions takes a parse result and returns a future of
        // suggestions; this returns the words at once.
        Walk<S> walk = walk(line, source, true);
        SuggestionsBuilder builder = new SuggestionsBuilder(line.substring(walk.at));
        walk.node.suggest(new CommandContext<>(source, walk.arguments), builder);
        return builder.build();
    }

    /** How far a line fits the tree: the node its words reached, the values they gave, and where the word after it starts. */
    private static final class Walk<S> {
        private ArgumentBuilder<S, ?> node;
        private final Map<String, Object> arguments = new HashMap<>();
        private int at;
        private CommandSyntaxException refusal;
    }

    /** Fits the words separated by single spaces in turn, up to the first that fits nothing (or up to the last one, when it stays open for completion). */
    private Walk<S> walk(String line, S source, boolean lastWordOpen) {
        Walk<S> walk = new Walk<>();
        walk.node = root;
        while (true) {
            // Each node reads exactly one word cut at the next space, unlike brigadier's
            // StringReader parsing, where an argument may read quoted or greedy text across
            // spaces.
            int end = line.indexOf(' ', walk.at);
            if (end < 0) {
                end = line.length();
            }
            if (lastWordOpen && end == line.length()) {
                return walk;
            }
            try {
                ArgumentBuilder<S, ?> next = walk.node.fit(line.substring(walk.at, end), source, walk.arguments);
                if (next == null) {
                    throw new CommandSyntaxException(walk.node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT);
                }
                walk.node = next;
            } catch (CommandSyntaxException refusal) {
                walk.refusal = refusal.at(line, walk.at);
                return walk;
            }
            if (end == line.length()) {
                return walk;
            }
            walk.at = end + 1;
        }
    }
}
