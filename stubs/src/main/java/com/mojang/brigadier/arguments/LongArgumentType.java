// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

/** A long argument with a lower bound. */
public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final DynamicCommandExceptionType tooSmall;

    private LongArgumentType(long minimum) {
        this.minimum = minimum;
        this.tooSmall = new DynamicCommandExceptionType(
                found -> new LiteralMessage("The number is " + found + "; the least allowed is " + minimum));
    }

    public static LongArgumentType longArg(long min) {
        return new LongArgumentType(min);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < minimum) {
            reader.setCursor(start);
            throw tooSmall.createWithContext(reader, result);
        }
        return result;
    }
}
