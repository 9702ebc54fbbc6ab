// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command error: its message and, when known, the input and the position where it failed. */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message and, when the input is known, the column where reading stopped and the input read up to it. */
    @Override
    public String getMessage() {
        String text = message.getString();
        if (input == null || cursor < 0) return text;
        int stop = Math.min(input.length(), cursor);
        return text + " at column " + (stop + 1) + ", after: " + input.substring(0, stop);
    }
}
