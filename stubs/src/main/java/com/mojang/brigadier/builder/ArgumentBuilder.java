// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * A node of the command tree as the mod builds it: its children (then), the command that runs where
 * a line ends on it (executes) and who may use it (requires). The dispatcher walks these nodes.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    /**
     * Brigadier merges a child whose name is already present into the existing node; this list
     * keeps both, and fit reaches only the first.
     */
    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * The child that a typed word reaches: the literal spelled as the word, if the source may use
     * it; with no such literal, the first argument that the source may use and that reads the word
     * (its value goes into arguments under its name). Null when nothing fits and no argument
     * refused the word; else the first argument's refusal is thrown.
     */
    public ArgumentBuilder<S, ?> fit(String word, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.literal.equals(word)) {
                return child.requirement.test(source) ? child : null;
            }
        }
        CommandSyntaxException refusal = null;
        // Brigadier tries every such argument and keeps the best parse of the whole line; here the
        // first argument that reads this one word wins, with no going back.
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.requirement.test(source)) {
                try {
                    arguments.put(argument.name, argument.type.parse(word));
                    return child;
                } catch (CommandSyntaxException notThisOne) {
                    if (refusal == null) {
                        refusal = notThisOne;
                    }
                }
            }
        }
        if (refusal != null) {
            throw refusal;
        }
        return null;
    }

    /** Offers completions of the typed word from each child that the source may use. */
    public void suggest(CommandContext<S> context, SuggestionsBuilder builder) {
        for (ArgumentBuilder<S, ?> child : children) {
            if (child.requirement.test(context.getSource())) {
                child.offer(context, builder);
            }
        }
    }

    /** This node's own completions of the typed word. */
    abstract void offer(CommandContext<S> context, SuggestionsBuilder builder);
}
