// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A whole number with a lower bound. */
public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;

    private LongArgumentType(long minimum) {
        this.minimum = minimum;
    }

    public static LongArgumentType longArg(long min) {
        return new LongArgumentType(min);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(String word) throws CommandSyntaxException {
        long number;
        try {
            number = Long.parseLong(word);
        } catch (NumberFormatException notWhole) {
            throw new CommandSyntaxException(new LiteralMessage("'" + word + "' is not a whole number"));
        }
        if (number < minimum) {
            throw new CommandSyntaxException(
                    new LiteralMessage("The number is " + number + "; the least allowed is " + minimum));
        }
        return number;
    }
}
