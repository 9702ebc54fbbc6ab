// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.context;

import java.util.Map;

/** A typed line handed to the command that runs: who runs it and the values of its arguments. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("The command read no argument named '" + name + "'");
        }
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("The argument '" + name + "' holds a "
                    + value.getClass().getSimpleName() + ", which is no " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }
}
