// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds the command tree, parses a command line (without the leading '/') against it for a source,
 * runs the matched node's command and lists completions.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("No command starts with that word"));
    private static final SimpleCommandExceptionType INCOMPLETE_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("The command needs more words"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("No part of the command fits this word"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("A space or the end of the line must follow this word"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getNodes().isEmpty()) {
                throw UNKNOWN_COMMAND.createWithContext(reader);
            }
            throw UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext().build();
        if (context.getCommand() == null) {
            throw INCOMPLETE_COMMAND.createWithContext(reader);
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return readBelow(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    /**
     * Reads the line from the reader's cursor against the children of node that the source may use.
     * A child must read up to a space or the end of the line; when a space and more text follow, its
     * own children read on. Of the results, the first that read the whole line wins, else the first
     * that stopped early without failures. With no child read, the result is what matched before
     * node, the reader where it was, and each child's failure.
     */
    private ParseResults<S> readBelow(CommandNode<S> node, StringReader reader, CommandContextBuilder<S> matched) {
        ParseResults<S> best = null;
        Map<CommandNode<S>, CommandSyntaxException> failures = new LinkedHashMap<>();
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(matched.getSource())) {
                continue;
            }
            StringReader ahead = new StringReader(reader);
            CommandContextBuilder<S> context = matched.copy();
            try {
                child.parse(ahead, context);
                if (ahead.canRead() && ahead.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(ahead);
                }
            } catch (CommandSyntaxException failure) {
                failures.put(child, failure);
                continue;
            }
            context.withCommand(child.getCommand());
            ParseResults<S> result;
            if (ahead.canRead(2)) {
                ahead.skip();
                result = readBelow(child, ahead, context);
            } else {
                result = new ParseResults<>(context, ahead, Map.of());
            }
            if (best == null || rank(result) < rank(best)) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(matched, reader, failures);
    }

    /** Lower is better: whole line read, then stopped early cleanly, then stopped early with failures. */
    private static int rank(ParseResults<?> result) {
        if (!result.getReader().canRead()) return 0;
        return result.getExceptions().isEmpty() ? 1 : 2;
    }

    /**
     * Completions for the last word of {@code input}: the children of the last node that a space
     * follows, as far as the source may use them.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        CommandContextBuilder<S> parsed = parse(input, source).getContext();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedCommandNode<S> matched : parsed.getNodes()) {
            if (matched.end() >= input.length()) {
                break;
            }
            parent = matched.node();
            start = matched.end() + 1;
        }
        CommandContext<S> context = parsed.build();
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            try {
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // A provider that cannot suggest adds nothing.
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
